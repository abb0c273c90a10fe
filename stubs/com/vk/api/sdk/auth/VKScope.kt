// Stand-in for the VK Android SDK (not served): access scopes a login asks for (the code asks none).
package com.vk.api.sdk.auth

enum class VKScope
