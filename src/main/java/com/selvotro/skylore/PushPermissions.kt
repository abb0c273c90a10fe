/*
 * Manages notification permission and channel state for a Cocos2d-x activity. init stores the
 * activity and registers the default channel, and it must come before every other call because the
 * activity field is lateinit. Permission requests go out with a fixed request code, and
 * onRequestPermissionsResult reports the POST_NOTIFICATIONS outcome to native code. Below Android
 * 13 the permission check reports granted and requests do nothing; below Android 8 the settings
 * call falls back to the app details screen.
 */
package com.selvotro.skylore

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_NONE
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION_CODES.O
import android.provider.Settings
import android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
import android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
import org.cocos2dx.lib.Cocos2dxActivity

class PushPermissions
{
	companion object
	{
		// Only results carrying this code are handled by onRequestPermissionsResult.
		private const val PUSH_REQUEST_CODE = 1172397542
	}

	private lateinit var activity: Cocos2dxActivity

	fun init(activity: Cocos2dxActivity)
	{
		this.activity = activity

		makeDefaultChannel()
	}

	fun getNotificationManager(): NotificationManager
	{
		return activity.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
	}

	fun areNotificationsConfigurable(): Boolean
	{
		// Notification channels and their settings screens exist only from API 26 (O).
		if (Build.VERSION.SDK_INT < O)
			return false
		return true
	}

	fun isNotificationChannelDisabled(channel_id: String): Boolean
	{
		val notificationManager = getNotificationManager()

		// An app-wide disable counts as disabled on every version and is checked before any
		// channel lookup.
		if (!notificationManager.areNotificationsEnabled())
			return true

		if (Build.VERSION.SDK_INT < O)
			return false

		val channel = notificationManager.getNotificationChannel(channel_id)
		// A channel id that was never registered is reported as enabled.
		if (channel == null)
			return false

		return (channel.importance == IMPORTANCE_NONE)
	}

	fun openChannelSettings(channel_id: String)
	{
		if (Build.VERSION.SDK_INT >= O)
		{
			val notificationManager = getNotificationManager()
			// When app notifications are off, the app-level screen opens instead of the channel
			// screen.
			if (notificationManager.areNotificationsEnabled())
			{
				// App notifications are enabled
				val intent = Intent(ACTION_CHANNEL_NOTIFICATION_SETTINGS)
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
				intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel_id)
				activity.startActivity(intent)
				return
			}

			// App notifications are disabled
			val intent = Intent(ACTION_APP_NOTIFICATION_SETTINGS)
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
			activity.startActivity(intent)
			return
		}

		// Open application settings
		val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		// The package: URI selects this app's details page.
		intent.setData(Uri.parse("package:" + activity.packageName))
		activity.startActivity(intent)
	}

	fun isAndroid13orHigher(): Boolean
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	}

	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
	{
		if (requestCode == PUSH_REQUEST_CODE)
		{
			for (i in permissions.indices)
			{
				// The results hold one entry per requested permission, and an interrupted request
				// arrives with empty arrays and forwards nothing; each POST_NOTIFICATIONS entry is
				// forwarded.
				if (isAndroid13orHigher() && permissions[i] == Manifest.permission.POST_NOTIFICATIONS)
					nativePushRequestPermissionsResult(grantResults[i] == PERMISSION_GRANTED)
			}
		}
	}

	fun pushShouldShowRequestPermissionRationale(): Boolean
	{
		if (isAndroid13orHigher())
			// This is true after an earlier denial in which the user did not choose to stop being
			// asked.
			return activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)

		return false
	}

	fun pushCheckSelfPermission(): Boolean
	{
		if (isAndroid13orHigher())
		{
			val permissionCheck = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			return permissionCheck == PERMISSION_GRANTED
		}

		return true
	}

	fun pushRequestPermissions()
	{
		if (isAndroid13orHigher())
		{
			// The outcome arrives later through onRequestPermissionsResult with PUSH_REQUEST_CODE.
			activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PUSH_REQUEST_CODE)
		}
	}

	fun downloadChannelName(): String
	{
		return DownloadingNotification.download_channel_id
	}

	fun defaultChannelName(): String
	{
		// PushNotification reads the same string resource as its channel id, so its notifications
		// post into this channel.
		return activity.getString(R.string.fcm_channel_id_default)
	}

	fun makeDefaultChannel()
	{
		if (Build.VERSION.SDK_INT < O)
		{
			return
		}

		val notificationManager = getNotificationManager()

		// Create the NotificationChannel
		val id = defaultChannelName()
		val name = activity.getString(R.string.fcm_channel_name_default)
		val descriptionText = activity.getString(R.string.fcm_channel_description_default)
		val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
		val mChannel = NotificationChannel(id, name, importance)
		mChannel.description = descriptionText
		// Re-creating an existing channel keeps the user's settings; only its name and description
		// are updated.
		mChannel.enableVibration(false)

		// Register the channel with the system
		notificationManager.createNotificationChannel(mChannel)
	}

	// Native callback that receives true only when the permission was granted.
	private external fun nativePushRequestPermissionsResult(granted: Boolean)

}
