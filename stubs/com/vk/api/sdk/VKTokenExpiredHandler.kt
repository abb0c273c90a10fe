// Stand-in for the VK Android SDK (not served): told when the access token expires.
package com.vk.api.sdk

interface VKTokenExpiredHandler {
    fun onTokenExpired()
}
