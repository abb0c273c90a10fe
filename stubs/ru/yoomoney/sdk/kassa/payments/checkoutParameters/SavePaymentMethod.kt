// Stand-in for the YooKassa payments SDK (not served): whether a payment method is kept for later.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

enum class SavePaymentMethod {
    OFF
}
