// Stand-in for HMS Core Account Kit's AccountAuthParams (not served): whether sign-in asks for an access token.
package com.huawei.hms.support.account.request

class AccountAuthParams(val accessToken: Boolean) {

    companion object {
        @JvmField
        val DEFAULT_AUTH_REQUEST_PARAM = AccountAuthParams(false)
    }
}
