/*
 * Declares setup with a nullable component activity, teardown, login, logout and a login-state
 * query.
 */
package com.selvotro.common

import androidx.activity.ComponentActivity

interface VKInterface
{
	fun init(activity: ComponentActivity?)
	fun onDestroy()
	fun login()
	fun logout()
	fun isLoggedIn(): Boolean
}
