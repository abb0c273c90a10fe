/*
 * Connects native code to the YooKassa mobile checkout. buy builds a tokenization screen from a
 * bit mask of payment methods and an amount, and confirmation opens the 3-D Secure screen for a
 * URL; both launch through the stored Activity. init must run first, because the Activity is a
 * lateinit field and buy or confirmation would otherwise throw. The host must forward its
 * onActivityResult here, where the two request codes route each result to the external callbacks
 * that report a token, a cancel or a 3-D Secure outcome.
 */
package com.selvotro.yoomoney

import android.app.Activity
import android.content.Intent
import com.selvotro.common.YooKassaInterface
import java.math.BigDecimal
import java.util.Currency
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.TestParameters

class YooKassaBilling : YooKassaInterface {
    /**
     * Set only by init, and every intent and launch in this class uses it.
     */
    private lateinit var activity: Activity

    /**
     * @param activity - объект приложения
     */
    override fun init(
        activity: Activity
    ) {
        this.activity = activity
    }

    /**
     * Обработка результата
     *
     * @param requestCode - код запроса
     * @param resultCode - результат
     * @param data - данные
     *
     * @return true если Intent соответствует YooKassaBilling
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // The request code shows which of the two launched screens returned; any other code gives
        // false so the host can handle it itself.
        if (requestCode == REQUEST_CODE_TOKENIZE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // OK without data is reported as a cancel, since no tokenization result can be
                    // built from it.
                    if (data != null) {
                        val result = Checkout.createTokenizationResult(data)
                        // The method type is passed as its ordinal, its position in the
                        // PaymentMethodType enum.
                        onBuySuccess(result.paymentToken, result.paymentMethodType.ordinal)
                    }
                    else {
                        onBuyCancel()
                    }
                }
                Activity.RESULT_CANCELED -> {
                    onBuyCancel()
                }
            }
            // Returns true even for result codes other than OK and canceled, which trigger no
            // callback.
            return true
        }

        if (requestCode == REQUEST_CODE_CONFIRM) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    on3DSecureSuccess(false)
                }
                // Result code 1 carries the failure; without data the callback gets code 0 and an
                // empty description.
                1 -> {
                    var error_description = ""
                    var error_code = 0

                    if (data != null) {
                        error_description = data.getStringExtra("ru.yoomoney.sdk.kassa.payments.extra.ERROR_DESCRIPTION") ?: ""
                        error_code = data.getIntExtra("ru.yoomoney.sdk.kassa.payments.extra.ERROR_CODE", 0)
                    }

                    on3DSecureFail(error_code, error_description)
                }
                Activity.RESULT_CANCELED -> {
                    // A cancel is reported through the success callback with cancel set to true,
                    // so native code must check the flag.
                    on3DSecureSuccess(true)
                }
            }
            return true
        }

        return false

    }

    /**
     * Отправка запроса на покупку
     *
     * @param payment_mask - маска методов оплаты
     * @param amount_value - сумма оплаты
     * @param amount_currency - валюта оплаты
     * @param title - описание покупки
     * @param subtitle - уточнение покупки
     */
    override fun buy(
        payment_mask: Int,
        amount_value: Double,
        amount_currency: String,
        title: String,
        subtitle: String
    ) {
        // Each set bit adds one method: mask 5 (1 + 4) gives YOO_MONEY and BANK_CARD, and bit 2
        // adds nothing here.
        val payment_method_types: MutableSet<PaymentMethodType> = mutableSetOf()

        // ЮMoney

        if ((payment_mask and 1) != 0)
            payment_method_types.add(PaymentMethodType.YOO_MONEY)

        // Банковская карта

        if ((payment_mask and 4) != 0)
            payment_method_types.add(PaymentMethodType.BANK_CARD)

        // Сбербанк инвойс

        if ((payment_mask and 8) != 0)
            payment_method_types.add(PaymentMethodType.SBERBANK)

        // СБП (Система быстрых платежей)

        if ((payment_mask and 16) != 0)
            payment_method_types.add(PaymentMethodType.SBP)

        // BigDecimal.valueOf goes through the Double's string form, so 99.9 stays 99.9.
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency.
        val moneyAmount = Amount(
            BigDecimal.valueOf(amount_value), Currency.getInstance(amount_currency)
        )

        val paymentParameters = PaymentParameters(
            amount = moneyAmount,
            title = title,
            subtitle = subtitle,
            clientApplicationKey = "YOUR_CLIENT_APPLICATION_KEY",
            shopId = "YOUR_SHOP_ID",
            savePaymentMethod = SavePaymentMethod.OFF,
            paymentMethodTypes = payment_method_types,
            authCenterClientId = "YOUR_AUTH_CENTER_CLIENT_ID",
        )

        // SDK logging follows the companion flag debug.
        val testParameters = TestParameters(
            showLogs = debug,
        )

        val checkoutIntent =
            Checkout.createTokenizeIntent(activity, paymentParameters, testParameters)

        activity.startActivityForResult(
            checkoutIntent,
            REQUEST_CODE_TOKENIZE
        )
    }

    /**
     * 3ds авторизация
     *
     * @param confirmation_url - url с 3ds авторизацией
     * @param payment_type - вид авторизации
     */
    override fun confirmation(
        confirmation_url: String,
        payment_type: Int
    ) {
        // Codes 0, 2, 3 and 4 are the bit positions of the same methods in the buy mask; any other
        // code returns without opening a screen or calling back.
        val payment_method_type = when (payment_type) {
            //  ЮMoney
            0 -> PaymentMethodType.YOO_MONEY
            // Банковская карта
            2 -> PaymentMethodType.BANK_CARD
            // Сбербанк инвойс
            3 -> PaymentMethodType.SBERBANK
            // (Система быстрых платежей)
            4 -> PaymentMethodType.SBP
            else -> {
                return
            }
        }

        val intent = Checkout.createConfirmationIntent(
            context = activity,
            confirmationUrl = confirmation_url,
            paymentMethodType = payment_method_type,
            clientApplicationKey = "YOUR_CLIENT_APPLICATION_KEY",
            shopId = "YOUR_SHOP_ID"
        )

        activity.startActivityForResult(intent, REQUEST_CODE_CONFIRM)
    }

    /**
     * The four external functions are implemented in native code through JNI; calling one without
     * its native implementation throws UnsatisfiedLinkError.
     */
    private external fun onBuySuccess(
        token: String,
        paymentMethodType: Int
    )

    private external fun onBuyCancel()

    private external fun on3DSecureFail(
        error_code: Int,
        error_description: String
    )

    private external fun on3DSecureSuccess(cancel: Boolean)

    companion object {
        private const val TAG = "YoomoneyBilling"
        private const val debug: Boolean = false

        // Distinct values let onActivityResult tell the tokenization result from the confirmation
        // result.
        private const val REQUEST_CODE_TOKENIZE = 826814405
        private const val REQUEST_CODE_CONFIRM = 166156998
    }
}
