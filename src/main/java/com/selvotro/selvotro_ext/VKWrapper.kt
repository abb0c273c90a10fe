/*
 * Bridges VK SDK login to native code. init stores the activity, registers this object as the
 * token-expired handler and creates the login launcher, whose callback forwards a token or a
 * failure to native functions. login only launches that launcher, so init must run first.
 * onDestroy unregisters the handler, and expired tokens reach native code through
 * onTokenExpiredNative.
 */
package com.selvotro.selvotro_ext

import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import com.selvotro.common.VKInterface
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKTokenExpiredHandler
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException

class VKWrapper : VKInterface, VKTokenExpiredHandler {

    companion object {
        private const val TAG = "VKWrapper"
    }

    private var activity : ComponentActivity? = null
    /**
     * Set only in init; calling login before init throws UninitializedPropertyAccessException.
     */
    private lateinit var authLauncher: ActivityResultLauncher<Collection<VKScope>>

    override fun init(activity: ComponentActivity?) {
        this.activity = activity
        VK.addTokenExpiredHandler(this)
        // activity!! throws on null before the launcher is created, leaving authLauncher
        // uninitialised even though the handler was already added.
        authLauncher = VK.login(activity!!) { result ->
            when (result) {
                // Пользователь успешно вошёл, получаем токен
                is VKAuthenticationResult.Success -> { onLogin(result.token) }
                // Пользователь не смог войти или отменил вход
                is VKAuthenticationResult.Failed -> { onLoginFailed(result.exception) }
            }
        }
    }

    override fun onDestroy() {
        VK.removeTokenExpiredHandler(this)
        activity = null
    }

    override fun login() {
        // An empty scope list requests no extra permissions.
        authLauncher.launch(arrayListOf())
    }

    override fun logout() {
        VK.logout()
    }

    override fun isLoggedIn(): Boolean {
        return VK.isLoggedIn()
    }

    // Implemented in native code
    external fun onLoginSuccess(accessToken: ByteArray)
    external fun onLoginFailed(error: ByteArray, int_error: Int)
    external fun onTokenExpiredNative()

    private fun onLogin(token: VKAccessToken){
        onLoginSuccess(token.accessToken.toByteArray())
    }

    private fun onLoginFailed(authException: VKAuthException){
        // A null or empty authError gives an empty message. A message containing the phrase
        // checked below is also sent as empty, and any other message is passed unchanged.
        val errorMsg = authException.authError?.takeIf { it.isNotEmpty() } ?: ""
        // A cancelled login is reported with an empty message
        val err = if (errorMsg.indexOf("Authentication cancelled") < 0) errorMsg else ""
        Log.i(TAG, "err=$err webErr=${authException.webViewError}")
        // webViewError is forwarded as the integer error code alongside the message bytes.
        onLoginFailed(err.toByteArray(), authException.webViewError)
    }

    override fun onTokenExpired() {
        onTokenExpiredNative()
    }
}
