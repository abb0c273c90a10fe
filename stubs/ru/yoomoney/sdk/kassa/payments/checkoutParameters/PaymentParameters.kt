// Stand-in for the YooKassa payments SDK (not served): what the checkout screen asks to pay.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

class PaymentParameters(
    val amount: Amount,
    val title: String,
    val subtitle: String,
    clientApplicationKey: String,
    shopId: String,
    savePaymentMethod: SavePaymentMethod,
    val paymentMethodTypes: Set<PaymentMethodType>,
    authCenterClientId: String
)
