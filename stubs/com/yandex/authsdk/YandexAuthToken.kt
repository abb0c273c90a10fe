// Stand-in for the Yandex auth SDK (not served): the OAuth token a login returns.
package com.yandex.authsdk

class YandexAuthToken(val value: String)
