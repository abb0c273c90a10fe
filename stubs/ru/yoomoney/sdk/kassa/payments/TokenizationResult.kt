// Stand-in for the YooKassa payments SDK (not served): the payment token the checkout screen returned.
package ru.yoomoney.sdk.kassa.payments

import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType

class TokenizationResult(val paymentToken: String, val paymentMethodType: PaymentMethodType)
