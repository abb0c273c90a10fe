// Stand-in for the VK ID SDK (not served): why a logout failed.
package com.vk.id.logout

class VKIDLogoutFail(val description: String)
