package com.selvotro.common

import android.content.Intent
import org.cocos2dx.lib.Cocos2dxActivity

/**
 * Google services contract, tied to the host activity's lifecycle; init runs before initAfterCreate.
 */
interface GoogleInterface
{
	fun init(activity: Cocos2dxActivity)
	fun initAfterCreate()
	fun onDestroy()
	fun onResume()
	fun onStart()
	fun onStop()
	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	fun firebaseMessagingServiceOnExtras(intent: Intent)
	fun firebaseMessagingServiceGetStartedPushParameters(): List<String>?
	fun firebaseMessagingServiceClearStartedPushParameters()
	fun setAppsflyerInterface(afi: AppsFlyerInterface)
	fun getAdvertisingIdInfo()
}
