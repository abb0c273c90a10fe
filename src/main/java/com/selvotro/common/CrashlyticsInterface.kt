package com.selvotro.common

import org.cocos2dx.lib.Cocos2dxActivity

/**
 * Crash reporting contract; init must precede the other calls.
 */
interface CrashlyticsInterface
{
	fun init(activity: Cocos2dxActivity)
	fun log(msg: String)
	fun setUserId(identifier: String)
	fun setCustomKey(key: String, value: String)
}
