// Stand-in for the DevToDev analytics SDK's DTDAnalytics (not served): keeps the app key and a device id made once per install.
package com.devtodev.analytics.external.analytics

import android.content.Context

import java.util.UUID

object DTDAnalytics {

    private var appKey: String? = null
    private var context: Context? = null

    fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        this.context = context.applicationContext
    }

    // Does nothing before initialize
    fun getDeviceId(completionHandler: (String) -> Unit) {
        val prefs = context?.getSharedPreferences("devtodev", Context.MODE_PRIVATE) ?: return
        val deviceId = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        completionHandler(deviceId)
    }
}
