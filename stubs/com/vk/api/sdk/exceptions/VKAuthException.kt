// Stand-in for the VK Android SDK (not served): why a login failed.
package com.vk.api.sdk.exceptions

class VKAuthException(val webViewError: Int, val authError: String?) : Exception(authError)
