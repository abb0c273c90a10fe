// Stand-in for the Yandex auth SDK (not served): the SDK's settings.
package com.yandex.authsdk

import android.content.Context

class YandexAuthOptions(context: Context, loggingEnabled: Boolean)
