/*
 * Bridges native code to the AppMetrica analytics library. init activates the library with the app
 * key and native crash reporting turned off. initListener asks for startup identifiers; when a
 * device-id hash arrives it is stored in the shared companion field and the native
 * AppMetricaIdReceived is called, after which native code can read the hash through
 * getAppMetricaId. The other methods turn plain arguments into AppMetrica events, revenue records
 * or user-profile updates, and each profile setter builds a one-attribute UserProfile and reports
 * it at once. flush asks the library to send its event buffer now.
 */
package com.selvotro.selvotro_ext

import android.app.Activity
import android.os.Bundle

import com.selvotro.common.AppMetricaInterface

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.Revenue
import io.appmetrica.analytics.StartupParamsCallback
import io.appmetrica.analytics.profile.Attribute
import io.appmetrica.analytics.profile.UserProfile

import java.math.BigDecimal
import java.util.Currency

class AppMetricaWrapper : AppMetricaInterface {

    companion object {
        /**
         * Held in the companion, so it is shared by all instances. It stays empty until the
         * startup-params callback has delivered a hash.
         */
        private var deviceIdHash: String = ""
        private const val APP_ID = "00000000-0000-0000-0000-000000000000"

        // Keeps only values of supported types; Int and Float are widened to Long and Double
        private fun Bundle.toCustom(): Map<String, Any> =
            keySet().mapNotNull { k -> get(k)?.let { v ->
                when (v) {
                    is Boolean -> k to v
                    is String  -> k to v
                    is Int     -> k to v.toLong()
                    is Long    -> k to v
                    is Float   -> k to v.toDouble()
                    is Double  -> k to v
                    else       -> null
                }
            }
            }.toMap()
    }

    // Implemented in native code
    external fun AppMetricaIdReceived()

    /**
     * activity!! throws NullPointerException when a null activity is passed, so the library is
     * never activated in that case.
     */
    override fun init(activity: Activity?) {
        // Инициализация AppMetrica
        val config = AppMetricaConfig.newConfigBuilder(APP_ID)
            .withNativeCrashReporting(false)
            .build()
        AppMetrica.activate(activity!!, config)
    }

    override fun initListener(activity: Activity?) {
        // listener для получения идентификаторов устройства
        AppMetrica.requestStartupParams(
            activity!!,
            object : StartupParamsCallback {
                override fun onReceive(result: StartupParamsCallback.Result?) {
                    // When the result or its hash is null the callback returns early: the field
                    // keeps its previous value and native code is not notified.
                    deviceIdHash = result?.deviceIdHash ?: return

                    // The field is set before this native call, so a getAppMetricaId call made
                    // from inside it already sees the new hash.
                    AppMetricaIdReceived()
                }
                override fun onRequestError(
                    reason: StartupParamsCallback.Reason,
                    result: StartupParamsCallback.Result?
                ) {
                }
            },
            listOf("appmetrica_uuid", "appmetrica_device_id", "appmetrica_device_id_hash") // каких идентификаторов ждём
        )
    }

    fun setUserId(userId : String?){
        // A null id is passed straight through; clearUserData relies on this to drop the profile
        // id.
        AppMetrica.setUserProfileID(userId)
    }

    fun currencyAccrual(currencyName : String?, currencyAmount : Int, purchased : Boolean){
        // For example currencyAccrual("gems", 50, true) reports currency_transaction with
        // currency_name=gems, amount=50, type=bought.
        AppMetrica.reportEvent("currency_transaction", mapOf(
            "currency_name" to currencyName,
            "amount" to currencyAmount,
            "type" to if (purchased) "bought" else "earned"
        ))
    }

    fun realPayment(paymentId : String?, inAppPrice : Float, inAppName : String?, inAppCurrencyISOCode : String?) {
        // The price is turned into millionths of a unit: 1.99f widens to 1.9900000095367432,
        // movePointRight(6) gives 1990000.0095…, and toLong truncates that to 1990000.
        // Currency.getInstance throws when the ISO code is null or not a known currency.
        val paymentAmount = Revenue.newBuilder(
            BigDecimal.valueOf(inAppPrice.toDouble()).movePointRight(6).toLong(),
            Currency.getInstance(inAppCurrencyISOCode)
        ).withQuantity(1)
            .withProductID(inAppName)
            .withPayload(paymentId)
            .build()
        AppMetrica.reportRevenue(paymentAmount)
    }

    fun inAppPurchase(purchaseId: String?, purchaseType : String?, purchaseAmount: Int, purchasePrice: Int, purchaseCurrency : String?) {
        AppMetrica.reportEvent("in_app_purchase", mapOf(
            "purchase_id" to purchaseId,
            "purchaseType" to purchaseType,
            "amount" to purchaseAmount,
            "price" to purchasePrice,
            "currency" to purchaseCurrency
        ))
    }

    fun customEvent(eventName: String?, params: Bundle) {
        val custom = params.toCustom()
        // eventName!! throws NullPointerException for a null name, as in the overload without
        // parameters.
        AppMetrica.reportEvent(eventName!!, custom)
    }

    fun customEvent(eventName: String?){
        AppMetrica.reportEvent(eventName!!)
    }

    fun flush() {
        AppMetrica.sendEventsBuffer()
    }

    fun setPushNotificationStatus(isEnabled: Boolean) {
        val profile = UserProfile.newBuilder().apply {
            // Inside the scope function, this one-argument apply resolves to the builder's own
            // apply(update) method, which adds the attribute update to the profile.
            apply(Attribute.notificationsEnabled().withValue(isEnabled))
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun resetPushNotificationStatus() {
        val profile = UserProfile.newBuilder().apply {
            apply(Attribute.notificationsEnabled().withValueReset())
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun setUserDataInt(key: String, value: Int) {
        val profile = UserProfile.newBuilder().apply {
            apply(Attribute.customNumber(key).withValue(value.toDouble()))
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun setUserDataFloat(key: String, value: Float) {
        val profile = UserProfile.newBuilder().apply {
            apply(Attribute.customNumber(key).withValue(value.toDouble()))
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun setUserDataDouble(key: String, value: Double) {
        val profile = UserProfile.newBuilder().apply {
            apply(Attribute.customNumber(key).withValue(value))
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun setUserDataString(key: String, value: String) {
        val profile = UserProfile.newBuilder().apply {
            apply(Attribute.customString(key).withValue(value))
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun unsetUserData(key: String) {
        val profile = UserProfile.newBuilder().apply {
            apply(Attribute.customString(key).withValueReset())
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun clearUserData() {
        AppMetrica.setUserProfileID(null)
        val profile = UserProfile.newBuilder().build()
        AppMetrica.reportUserProfile(profile)
    }

    fun incrementInt(key: String, value: Int) {
        val profile = UserProfile.newBuilder().apply {
            // A counter attribute adds the delta to its stored total, so a negative value
            // decrements it; the Int is widened to Double first.
            apply(Attribute.customCounter(key).withDelta(value.toDouble()))
        }.build()
        AppMetrica.reportUserProfile(profile)
    }

    fun getAppMetricaId(): String {
        // Returns whatever hash was last stored, so it is only meaningful once
        // AppMetricaIdReceived has fired.
        return deviceIdHash
    }
}
