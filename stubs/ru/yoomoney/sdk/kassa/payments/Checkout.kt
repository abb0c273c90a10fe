// Stand-in for the YooKassa payments SDK (not served): intents for the checkout and confirmation screens; never pays itself.
package ru.yoomoney.sdk.kassa.payments

import android.content.Context
import android.content.Intent
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.TestParameters

/**
 * Packs amount, currency, titles and method names into a fixed-action tokenize intent, puts only
 * the URL and method name into a confirm intent, and reads the token and method name back from a
 * reply intent.
 */
object Checkout {
    private const val ACTION_TOKENIZE = "ru.yoomoney.sdk.kassa.payments.TOKENIZE"
    private const val ACTION_CONFIRM = "ru.yoomoney.sdk.kassa.payments.CONFIRM"
    private const val EXTRA_AMOUNT = "ru.yoomoney.sdk.kassa.payments.extra.AMOUNT"
    private const val EXTRA_CURRENCY = "ru.yoomoney.sdk.kassa.payments.extra.CURRENCY"
    private const val EXTRA_TITLE = "ru.yoomoney.sdk.kassa.payments.extra.TITLE"
    private const val EXTRA_SUBTITLE = "ru.yoomoney.sdk.kassa.payments.extra.SUBTITLE"
    private const val EXTRA_PAYMENT_METHOD_TYPES = "ru.yoomoney.sdk.kassa.payments.extra.PAYMENT_METHOD_TYPES"
    private const val EXTRA_PAYMENT_TOKEN = "ru.yoomoney.sdk.kassa.payments.extra.PAYMENT_TOKEN"
    private const val EXTRA_PAYMENT_METHOD_TYPE = "ru.yoomoney.sdk.kassa.payments.extra.PAYMENT_METHOD_TYPE"
    private const val EXTRA_CONFIRMATION_URL = "ru.yoomoney.sdk.kassa.payments.extra.CONFIRMATION_URL"

    fun createTokenizeIntent(context: Context, paymentParameters: PaymentParameters, testParameters: TestParameters): Intent =
        Intent(ACTION_TOKENIZE)
            .putExtra(EXTRA_AMOUNT, paymentParameters.amount.value.toPlainString())
            .putExtra(EXTRA_CURRENCY, paymentParameters.amount.currency.currencyCode)
            .putExtra(EXTRA_TITLE, paymentParameters.title)
            .putExtra(EXTRA_SUBTITLE, paymentParameters.subtitle)
            .putExtra(EXTRA_PAYMENT_METHOD_TYPES, paymentParameters.paymentMethodTypes.map { it.name }.toTypedArray())

    fun createTokenizationResult(data: Intent): TokenizationResult = TokenizationResult(
        data.getStringExtra(EXTRA_PAYMENT_TOKEN)!!,
        PaymentMethodType.valueOf(data.getStringExtra(EXTRA_PAYMENT_METHOD_TYPE)!!)
    )

    fun createConfirmationIntent(
        context: Context,
        confirmationUrl: String,
        paymentMethodType: PaymentMethodType,
        clientApplicationKey: String,
        shopId: String
    ): Intent = Intent(ACTION_CONFIRM)
        .putExtra(EXTRA_CONFIRMATION_URL, confirmationUrl)
        .putExtra(EXTRA_PAYMENT_METHOD_TYPE, paymentMethodType.name)
}
