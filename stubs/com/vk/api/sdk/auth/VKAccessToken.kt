// Stand-in for the VK Android SDK (not served): the access token a login returns.
package com.vk.api.sdk.auth

class VKAccessToken(val accessToken: String)
