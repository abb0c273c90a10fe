// Stand-in for the Yandex auth SDK (not served): login through a sign-in screen started for a result.
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Sends a fixed-action login intent and maps the reply: a non-OK code or no extras gives
 * Cancelled, and a token outranks errors.
 */
class YandexAuthSdk private constructor() {
    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent = Intent(ACTION_LOGIN)

            override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult {
                val token = intent?.getStringExtra(EXTRA_TOKEN)
                val errors = intent?.getStringArrayExtra(EXTRA_ERRORS)
                return when {
                    resultCode != Activity.RESULT_OK -> YandexAuthResult.Cancelled
                    token != null -> YandexAuthResult.Success(YandexAuthToken(token))
                    errors != null -> YandexAuthResult.Failure(YandexAuthException(errors))
                    else -> YandexAuthResult.Cancelled
                }
            }
        }

    companion object {
        private const val ACTION_LOGIN = "com.yandex.authsdk.LOGIN"
        private const val EXTRA_TOKEN = "com.yandex.authsdk.extra.TOKEN"
        private const val EXTRA_ERRORS = "com.yandex.authsdk.extra.ERRORS"

        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk()
    }
}
