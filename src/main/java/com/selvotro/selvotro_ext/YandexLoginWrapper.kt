/*
 * Bridges the Yandex auth SDK to native code. init stores the activity, builds the SDK with a
 * false flag in its options and registers an activity-result launcher for the SDK's contract;
 * login then launches that launcher with default options. Results come back through handleResult,
 * which sends UTF-8 token bytes to onLoginSuccess or UTF-8 error text plus an integer code to
 * onLoginFailed. All three fields are lateinit, so init must run before login.
 */
package com.selvotro.selvotro_ext

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.selvotro.common.YandexLoginInterface
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import kotlin.text.Charsets.UTF_8

class YandexLoginWrapper : YandexLoginInterface
{
	private lateinit var activity: ComponentActivity
	private lateinit var sdk: YandexAuthSdk
	private lateinit var launcher: ActivityResultLauncher<YandexAuthLoginOptions>

	override fun init(activity: ComponentActivity, context: Context)
	{
		this.activity = activity
		this.sdk = YandexAuthSdk.create(YandexAuthOptions(context, false))
		// registerForActivityResult throws once the activity is past STARTED, so init has to run
		// early in the activity's setup, such as in onCreate.
		this.launcher = this.activity.registerForActivityResult(this.sdk.contract) { result -> this.handleResult(result) }
	}

	override fun login()
	{
		// Calling this before init throws UninitializedPropertyAccessException on launcher.
		this.launcher.launch(YandexAuthLoginOptions())
	}

	private fun handleResult(result: YandexAuthResult)
	{
		when (result)
		{
			is YandexAuthResult.Success -> {
				// The token crosses to native code as UTF-8 bytes, not as a String.
				val token = result.token.value.toByteArray(UTF_8)
				this.onLoginSuccess(token)
			}
			is YandexAuthResult.Failure ->
			{
				// Handle error.
				// Checks run in order, so the first listed code found wins. access_denied reports
				// 0, the same code as cancellation below, and anything unmatched reports -1.
				val int_error = when
				{
					// For errors [security.error, connection.error] this first check matches, so
					// the code is 1, not 2.
					result.exception.errors.contains("connection.error") ->
						1
					result.exception.errors.contains("security.error") ->
						2
					result.exception.errors.contains("jwt.authorization.error") ->
						3
					result.exception.errors.contains("access_denied") ->
						0
					else ->
						-1 // Unknown error
				}
				// The full exception text travels alongside the numeric code.
				val error = result.exception.toString().toByteArray(UTF_8)
				this.onLoginFailed(error, int_error)
			}
			YandexAuthResult.Cancelled ->
			{
				// Handle cancellation.
				val error = "Cancelled".toByteArray(UTF_8)
				// Only the message bytes, "Cancelled" here versus the exception text, tell this
				// case apart from access_denied.
				this.onLoginFailed(error, 0)
			}
		}
	}

	// Both are native functions; calling either before their library is loaded throws
	// UnsatisfiedLinkError.
	external fun onLoginSuccess(token: ByteArray)
	external fun onLoginFailed(error: ByteArray, int_error: Int)

	companion object
	{
		private const val TAG: String = "YandexLoginWrapper"

	}
}
