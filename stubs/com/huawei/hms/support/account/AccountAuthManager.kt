// Stand-in for HMS Core Account Kit's AccountAuthManager (not served): reads the sign-in screen's result intent.
package com.huawei.hms.support.account

import android.app.Activity
import android.content.Intent

import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.result.AuthAccount
import com.huawei.hms.support.account.service.AccountAuthService

object AccountAuthManager {

    private const val SUCCESS = 0
    private const val SIGN_IN_CANCELLED = 2012

    fun getService(activity: Activity, authParams: AccountAuthParams): AccountAuthService = AccountAuthService(authParams)

    // Succeeds with the "access_token" extra when "status_code" is absent or 0; otherwise fails with "status_code",
    // or with the cancelled code when there is no status or no token
    fun parseAuthResultFromIntent(data: Intent?): Task<AuthAccount> {
        val status = data?.getIntExtra("status_code", SUCCESS) ?: SIGN_IN_CANCELLED
        val token = data?.getStringExtra("access_token")
        if (status == SUCCESS && token != null)
            return Task(AuthAccount(token), null)
        return Task(null, ApiException(if (status == SUCCESS) SIGN_IN_CANCELLED else status))
    }
}
