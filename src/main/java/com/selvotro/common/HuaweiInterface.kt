/*
 * Declares activity setup, login and logout, plus a hook that receives activity results and
 * returns a Boolean.
 */
package com.selvotro.common

import android.app.Activity
import android.content.Intent

interface HuaweiInterface
{
	fun init(activity: Activity)
	fun login()
	fun logout()
	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
