/*
 * Wraps the account sign-in service. init stores the activity and builds the service with params
 * that request an access token, and login starts the sign-in screen under a fixed request code.
 * onActivityResult parses that result and reports it to native code as UTF-8 bytes. init must run
 * before login or logout, since both read lateinit fields.
 */
package com.selvotro.huawei

import android.app.Activity
import android.content.Intent

import com.selvotro.common.HuaweiInterface

import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.account.service.AccountAuthService

class HuaweiWrapper : HuaweiInterface {

    companion object {
        private const val REQUEST_CODE_SIGN_IN = 8888
    }

    private lateinit var activity: Activity
    private lateinit var service: AccountAuthService

    override fun init(activity: Activity) {
        this.activity = activity
        val params = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
            .setAccessToken()
            .createParams()
        service = AccountAuthManager.getService(activity, params)
    }

    override fun login() {
        activity.startActivityForResult(service.signInIntent, REQUEST_CODE_SIGN_IN)
    }

    override fun logout() {
        service.signOut()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results for other request codes return false so the host can route them elsewhere.
        if (requestCode != REQUEST_CODE_SIGN_IN)
            return false
        val task = AccountAuthManager.parseAuthResultFromIntent(data)
        if (task.isSuccessful) {
            onLoginSuccess(task.result!!.accessToken.toByteArray())
        } else {
            val e = task.exception as ApiException
            // A null message is sent as an empty array, with the status code alongside.
            onLoginFailed(e.message.orEmpty().toByteArray(), e.statusCode)
        }
        return true
    }

    // Implemented in native code
    external fun onLoginSuccess(token: ByteArray)
    external fun onLoginFailed(error: ByteArray, int_error: Int)
}
