/*
 * Initializes the analytics SDK with the fixed app key from the activity's context; initListener
 * asks the SDK for the device id and passes it, as UTF-8 bytes, to the native onDeviceIdReceived.
 */
package com.selvotro.selvotro_ext

import android.app.Activity

import com.selvotro.common.DevToDevInterface

import com.devtodev.analytics.external.analytics.DTDAnalytics

class DevToDevWrapper : DevToDevInterface {

    companion object {
        private const val APP_KEY = "YOUR_DEVTODEV_APP_KEY"
    }

    // Implemented in native code
    external fun onDeviceIdReceived(deviceId: ByteArray)

    override fun init(activity: Activity) {
        DTDAnalytics.initialize(appKey = APP_KEY, context = activity)
    }

    override fun initListener() {
        DTDAnalytics.getDeviceId { deviceId -> onDeviceIdReceived(deviceId.toByteArray()) }
    }
}
