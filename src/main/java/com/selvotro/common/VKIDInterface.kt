/*
 * Declares context-level SDK setup, separate attach and detach calls for a component activity, and
 * calls to authorize, refresh the token and log out.
 */
package com.selvotro.common

import android.content.Context
import androidx.activity.ComponentActivity

interface VKIDInterface
{
	fun initSdk(context: Context)

	fun attachActivity(activity: ComponentActivity)

	fun authorize()

	fun refreshToken()

	fun detachActivity(activity: ComponentActivity)

	fun logout()
}
