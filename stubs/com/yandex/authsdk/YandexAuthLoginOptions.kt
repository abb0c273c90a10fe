// Stand-in for the Yandex auth SDK (not served): the settings of one login.
package com.yandex.authsdk

class YandexAuthLoginOptions
