// Stand-in for the YooKassa payments SDK (not served): the ways to pay (ordinals are what the code reports).
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

enum class PaymentMethodType {
    YOO_MONEY,
    OTHER,
    BANK_CARD,
    SBERBANK,
    SBP
}
