// Stand-in for the VK ID SDK (not served): why a token refresh failed.
package com.vk.id.refresh

class VKIDRefreshTokenFail(val description: String)
