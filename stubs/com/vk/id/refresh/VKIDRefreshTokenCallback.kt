// Stand-in for the VK ID SDK (not served): receives the outcome of a token refresh.
package com.vk.id.refresh

import com.vk.id.AccessToken

interface VKIDRefreshTokenCallback {
    fun onSuccess(token: AccessToken)
    fun onFail(fail: VKIDRefreshTokenFail)
}
