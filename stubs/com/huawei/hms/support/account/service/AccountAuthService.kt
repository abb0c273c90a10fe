// Stand-in for HMS Core Account Kit's AccountAuthService (not served): the sign-in screen its intent names is not here.
package com.huawei.hms.support.account.service

import android.content.Intent

import com.huawei.hmf.tasks.Task
import com.huawei.hms.support.account.request.AccountAuthParams

class AccountAuthService(private val params: AccountAuthParams) {

    val signInIntent: Intent
        get() = Intent("com.huawei.hms.account.SIGN_IN").putExtra("access_token_requested", params.accessToken)

    // No account is kept here, so there is nothing to clear
    fun signOut(): Task<Void> = Task(null, null)
}
