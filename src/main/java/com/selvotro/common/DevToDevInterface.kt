/*
 * Declares an activity-based setup call and a separate listener setup that takes no arguments.
 */
package com.selvotro.common

import android.app.Activity

interface DevToDevInterface
{
	fun init(activity: Activity)
	fun initListener()
}
