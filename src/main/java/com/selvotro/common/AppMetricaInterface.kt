/*
 * Declares two setup calls, each taking an activity that may be null.
 */
package com.selvotro.common

import android.app.Activity

interface AppMetricaInterface
{
	fun init(activity: Activity?)
	fun initListener(activity: Activity?)
}
