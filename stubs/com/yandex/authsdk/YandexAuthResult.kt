// Stand-in for the Yandex auth SDK (not served): the outcome of a login.
package com.yandex.authsdk

sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    class Failure(val exception: YandexAuthException) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}
