/*
 * Declares a single call that builds a notification from a context, text and optional extras.
 */
package com.selvotro.common

import android.content.Context
import android.os.Bundle

interface PushNotificationInterface
{
	fun buildPushNotificationAutoId(context: Context, text: String, extras: Bundle?)
}
