// Stand-in for the VK ID SDK (not served): the access token an authorization returns.
package com.vk.id

class AccessToken(val token: String)
