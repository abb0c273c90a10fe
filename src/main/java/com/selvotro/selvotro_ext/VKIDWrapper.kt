/*
 * Bridges VK ID sign-in to native code. initSdk initialises the library, and attachActivity and
 * detachActivity keep the single activity that authorize, logout and refreshToken need; each of
 * those three logs an error and returns without any callback when no activity is attached. Results
 * arrive asynchronously through library callbacks and are forwarded to native functions, with
 * tokens and failure descriptions passed as UTF-8 byte arrays and failures tagged with an Error
 * code. A refreshed token goes through the same onLoginSuccess path as a new login.
 */
package com.selvotro.selvotro_ext

import android.content.Context
import android.util.Log

import androidx.activity.ComponentActivity

import com.selvotro.common.VKIDInterface
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutFail
import com.vk.id.refresh.VKIDRefreshTokenCallback
import com.vk.id.refresh.VKIDRefreshTokenFail

class VKIDWrapper : VKIDInterface {

    /**
     * Only the code reaches native code, as the int_error argument of onLoginFailed; Undefined
     * covers auth failure kinds not matched below, and FailedRefreshToken is sent only by
     * refreshToken.
     */
    enum class Error(val code: Int) {
        Undefined(-1),
        Canceled(0),
        FailedApiCall(1),
        FailedOAuth(2),
        FailedOAuthState(3),
        FailedRedirectActivity(4),
        NoBrowserAvailable(5),
        FailedRefreshToken(6),
    }

    private var activity : ComponentActivity? = null

    override fun initSdk(context: Context) {
        // The application context is used whatever Context is passed in, including an activity.
        VKID.init(context.applicationContext)
    }

    override fun attachActivity(activity: ComponentActivity) {
        this.activity = activity
    }

    override fun detachActivity(activity: ComponentActivity) {
        // Clears the field only when the detaching activity is the one attached, so a late detach
        // from an old activity does not drop a newer one.
        if (this.activity == activity) {
            this.activity = null
        }
    }

    override fun authorize() {
        val act = this.activity ?: run {
            Log.e(TAG, "authorize() with no attached activity")
            return
        }
        VKID.instance.authorize(act, object : VKIDAuthCallback {
            override fun onAuth(accessToken: AccessToken) {
                // The token string reaches native code as UTF-8 bytes, not as a String.
                onLoginSuccess(accessToken.token.toByteArray())
            }

            override fun onFail(fail: VKIDAuthFail) {
                when(fail){
                    is VKIDAuthFail.Canceled ->
                        onLoginFailed(fail.description.toByteArray(), Error.Canceled.code)
                    is VKIDAuthFail.FailedApiCall ->
                        onLoginFailed(fail.description.toByteArray(), Error.FailedApiCall.code)
                    is VKIDAuthFail.FailedOAuth ->
                        onLoginFailed(fail.description.toByteArray(), Error.FailedOAuth.code)
                    is VKIDAuthFail.FailedOAuthState ->
                        onLoginFailed(fail.description.toByteArray(), Error.FailedOAuthState.code)
                    is VKIDAuthFail.FailedRedirectActivity ->
                        onLoginFailed(fail.description.toByteArray(), Error.FailedRedirectActivity.code)
                    is VKIDAuthFail.NoBrowserAvailable ->
                        onLoginFailed(fail.description.toByteArray(), Error.NoBrowserAvailable.code)
                    else ->
                        onLoginFailed(fail.description.toByteArray(), Error.Undefined.code)
                }
            }
        })
    }

    override fun logout() {
        val act = this.activity ?: run {
            Log.e(TAG, "logout() with no attached activity")
            return
        }
        // This call takes the callback first and the activity last, the reverse of authorize and
        // refreshToken.
        VKID.instance.logout(object : VKIDLogoutCallback {
            override fun onSuccess() {
                onLogoutSuccess()
            }

            override fun onFail(fail: VKIDLogoutFail) {
                onLogoutFail(fail.description.toByteArray())
            }
        }, act)
    }

    override fun refreshToken() {
        val act = this.activity ?: run {
            Log.e(TAG, "refreshToken() with no attached activity")
            return
        }
        VKID.instance.refreshToken(act, object : VKIDRefreshTokenCallback {
            override fun onSuccess(token: AccessToken) {
                // A refreshed token is reported exactly like a fresh login, so native code cannot
                // tell the two apart.
                onLoginSuccess(token.token.toByteArray())
            }

            override fun onFail(fail: VKIDRefreshTokenFail) {
                onLoginFailed(fail.description.toByteArray(), Error.FailedRefreshToken.code)
            }
        })
    }

    companion object {
        private const val TAG = "VK_ID"
    }

    // Implemented in native code
    external fun onLoginSuccess(accessToken: ByteArray)

    external fun onLoginFailed(error: ByteArray, int_error: Int)

    external fun onLogoutSuccess()

    external fun onLogoutFail(error: ByteArray)
}
