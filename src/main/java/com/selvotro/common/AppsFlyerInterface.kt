package com.selvotro.common

import android.app.Activity
import android.content.Context

/**
 * AppsFlyer setup contract; the push service hands new tokens on through updateServerUninstallToken.
 */
interface AppsFlyerInterface
{
	fun init(activity: Activity)
	fun updateServerUninstallToken(context: Context, token: String)
}
