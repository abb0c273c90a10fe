// Stand-in for the Yandex auth SDK (not served): the error codes a failed login returns.
package com.yandex.authsdk

class YandexAuthException(val errors: Array<String>) : Exception(errors.joinToString())
