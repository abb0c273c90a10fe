package com.selvotro.common

import android.app.Activity
import android.os.Bundle

/**
 * Analytics contract; init must precede the other calls.
 */
interface FirebaseAnalyticsInterface
{
	fun init(activity: Activity)
	fun setUserId(id: String)
	fun setUserProperty(name: String, value: String)
	fun logEvent(event: String, bundle: Bundle)
}
