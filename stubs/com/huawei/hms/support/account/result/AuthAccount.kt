// Stand-in for HMS Core Account Kit's AuthAccount (not served): the signed-in account's access token.
package com.huawei.hms.support.account.result

class AuthAccount(val accessToken: String)
