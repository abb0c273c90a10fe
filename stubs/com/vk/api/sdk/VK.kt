// Stand-in for the VK Android SDK (not served): login through a sign-in screen started for a result; keeps the token in process.
package com.vk.api.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException

object VK {
    private const val ACTION_LOGIN = "com.vk.api.sdk.LOGIN"
    private const val EXTRA_ACCESS_TOKEN = "com.vk.api.sdk.extra.ACCESS_TOKEN"
    private const val EXTRA_AUTH_ERROR = "com.vk.api.sdk.extra.AUTH_ERROR"
    private const val EXTRA_WEB_VIEW_ERROR = "com.vk.api.sdk.extra.WEB_VIEW_ERROR"

    private var token: VKAccessToken? = null
    private val tokenExpiredHandlers = mutableListOf<VKTokenExpiredHandler>()

    private object LoginContract : ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
        // Ignores the requested scopes, which the VK SDK passes on to its login.
        override fun createIntent(context: Context, input: Collection<VKScope>): Intent = Intent(ACTION_LOGIN)

        override fun parseResult(resultCode: Int, intent: Intent?): VKAuthenticationResult {
            val accessToken = intent?.getStringExtra(EXTRA_ACCESS_TOKEN)
            if (resultCode == Activity.RESULT_OK && accessToken != null) {
                return VKAuthenticationResult.Success(VKAccessToken(accessToken))
            }
            return VKAuthenticationResult.Failed(VKAuthException(
                intent?.getIntExtra(EXTRA_WEB_VIEW_ERROR, 0) ?: 0,
                intent?.getStringExtra(EXTRA_AUTH_ERROR) ?: "Authentication cancelled"
            ))
        }
    }

    fun login(activity: ComponentActivity, callback: (VKAuthenticationResult) -> Unit): ActivityResultLauncher<Collection<VKScope>> =
        activity.registerForActivityResult(LoginContract) { result ->
            if (result is VKAuthenticationResult.Success) {
                token = result.token
            }
            callback(result)
        }

    /**
     * Handlers are only stored and onTokenExpired is never called, while the VK SDK calls them
     * when a request finds the token expired.
     */
    fun addTokenExpiredHandler(handler: VKTokenExpiredHandler) {
        tokenExpiredHandlers.add(handler)
    }

    fun removeTokenExpiredHandler(handler: VKTokenExpiredHandler) {
        tokenExpiredHandlers.remove(handler)
    }

    fun logout() {
        token = null
    }

    fun isLoggedIn(): Boolean = token != null
}
