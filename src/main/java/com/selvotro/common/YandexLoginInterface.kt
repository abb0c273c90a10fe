/*
 * Declares a login call and the setup it depends on, which takes both an activity and a context.
 */
package com.selvotro.common

import android.content.Context
import androidx.activity.ComponentActivity

interface YandexLoginInterface
{
	fun init(activity: ComponentActivity, context: Context)

	fun login()
}
