// Stand-in for the VK ID SDK (not served): authorization through a sign-in screen started for a result; keeps the token.
package com.vk.id

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutFail
import com.vk.id.refresh.VKIDRefreshTokenCallback
import com.vk.id.refresh.VKIDRefreshTokenFail
import java.util.UUID

class VKID private constructor() {
    private var token: AccessToken? = null

    fun authorize(activity: ComponentActivity, callback: VKIDAuthCallback) {
        lateinit var launcher: ActivityResultLauncher<Intent>
        // Starts an activity for a custom action, instead of the browser or app authorization that
        // VK ID performs.
        launcher = activity.activityResultRegistry.register(ACTION_AUTH, ActivityResultContracts.StartActivityForResult()) { result ->
            launcher.unregister()
            val value = result.data?.getStringExtra(EXTRA_TOKEN)
            if (result.resultCode == Activity.RESULT_OK && value != null) {
                val accessToken = AccessToken(value)
                token = accessToken
                callback.onAuth(accessToken)
            } else {
                val description = result.data?.getStringExtra(EXTRA_DESCRIPTION) ?: ""
                callback.onFail(when (result.data?.getStringExtra(EXTRA_FAIL)) {
                    "FailedApiCall" -> VKIDAuthFail.FailedApiCall(description)
                    "FailedOAuth" -> VKIDAuthFail.FailedOAuth(description)
                    "FailedOAuthState" -> VKIDAuthFail.FailedOAuthState(description)
                    "FailedRedirectActivity" -> VKIDAuthFail.FailedRedirectActivity(description)
                    "NoBrowserAvailable" -> VKIDAuthFail.NoBrowserAvailable(description)
                    else -> VKIDAuthFail.Canceled(description)
                })
            }
        }
        launcher.launch(Intent(ACTION_AUTH))
    }

    fun refreshToken(activity: ComponentActivity, callback: VKIDRefreshTokenCallback) {
        if (token == null) {
            callback.onFail(VKIDRefreshTokenFail("Not authorized"))
            return
        }
        // Makes a random token without any request, unlike VK ID, which asks its server for a new
        // one.
        val accessToken = AccessToken(UUID.randomUUID().toString())
        token = accessToken
        callback.onSuccess(accessToken)
    }

    fun logout(callback: VKIDLogoutCallback, activity: ComponentActivity) {
        if (token == null) {
            callback.onFail(VKIDLogoutFail("Not authorized"))
            return
        }
        token = null
        callback.onSuccess()
    }

    companion object {
        private const val ACTION_AUTH = "com.vk.id.AUTH"
        private const val EXTRA_TOKEN = "com.vk.id.extra.TOKEN"
        private const val EXTRA_FAIL = "com.vk.id.extra.FAIL"
        private const val EXTRA_DESCRIPTION = "com.vk.id.extra.DESCRIPTION"

        private var initialized: VKID? = null

        val instance: VKID
            get() = checkNotNull(initialized) { "VKID.init was not called" }

        fun init(context: Context) {
            initialized = VKID()
        }
    }
}
