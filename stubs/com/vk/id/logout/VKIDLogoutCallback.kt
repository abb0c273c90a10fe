// Stand-in for the VK ID SDK (not served): receives the outcome of a logout.
package com.vk.id.logout

interface VKIDLogoutCallback {
    fun onSuccess()
    fun onFail(fail: VKIDLogoutFail)
}
