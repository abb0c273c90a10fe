// Stand-in for HMS Core Account Kit's AccountAuthParamsHelper (not served): builds AccountAuthParams.
package com.huawei.hms.support.account.request

class AccountAuthParamsHelper(params: AccountAuthParams) {

    private var accessToken = params.accessToken

    fun setAccessToken(): AccountAuthParamsHelper {
        accessToken = true
        return this
    }

    fun createParams(): AccountAuthParams = AccountAuthParams(accessToken)
}
