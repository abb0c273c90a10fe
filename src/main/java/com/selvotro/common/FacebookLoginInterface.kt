package com.selvotro.common

import android.content.Intent
import org.cocos2dx.lib.Cocos2dxActivity

/**
 * Facebook login contract; the host forwards its activity results here.
 */
interface FacebookLoginInterface
{
	fun init(activity: Cocos2dxActivity)
	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
