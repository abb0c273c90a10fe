/*
 * Posts local notifications. buildPushNotificationAutoId derives an id from the clock,
 * buildPushNotificationFromText splits the text into title and body, and buildPushNotification
 * assembles a notification with a circle-clipped launcher icon and a tap intent that reopens
 * AppActivity carrying the extras. The class holds no state between calls.
 */
package com.selvotro.skylore

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selvotro.common.PushNotificationInterface

class PushNotification : PushNotificationInterface
{
	// Renders the drawable at its intrinsic size into an ARGB bitmap clipped to a circle; a null
	// context or unknown id throws at the !! checks, and a drawable with no intrinsic size makes
	// createBitmap throw.
	fun getCircleBitmapFromVectorDrawable(context: Context?, drawableId: Int): Bitmap
	{
		val drawable = ContextCompat.getDrawable(context!!, drawableId)!!
		val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)

		val path = Path()
		// Only the width sets the radius: a 110-pixel-wide drawable gets a circle centred at 55
		// with radius 50, leaving a transparent ring around it.
		path.addCircle(canvas.width / 2f, canvas.height / 2f, canvas.width / 2.2f, Path.Direction.CW)
		canvas.clipPath(path)

		drawable.setBounds(0, 0, canvas.width, canvas.height)
		drawable.draw(canvas)

		return bitmap
	}

	fun buildPushNotification(context: Context, notificationId: Int, title: String, content: String, extras: Bundle?)
	{
		// Получаем intent для открытия AppActivity
		val intent = Intent(context, AppActivity::class.java)
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
		if (extras != null)
		{
			for (key in extras.keySet())
			{
				// Each value is read with getString, so non-string extras arrive as null.
				intent.putExtra(key, extras.getString(key))
			}
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
		// whose extras are replaced on each call, so tapping an older notification delivers the
		// newest extras.
		val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

		// Подготовка уведомления
		val channelId = context.getString(R.string.fcm_channel_id_default)
		// On API 26 and above this channel must already exist, which
		// PushPermissions.makeDefaultChannel ensures for the same string resource.
		val builder = NotificationCompat.Builder(context, channelId)

		builder.setContentTitle(title)
		builder.setContentText(content)
		builder.setSmallIcon(R.mipmap.ic_stat_icon)
		val appContext = context.applicationContext
		builder.setLargeIcon(getCircleBitmapFromVectorDrawable(appContext, R.mipmap.ic_launcher))
		builder.setCategory(Notification.CATEGORY_MESSAGE)
		builder.setAutoCancel(true) // Удаление уведомление после нажатия на него
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
		builder.setContentIntent(pendingIntent)

		// Отображение уведомления
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Posting with an id already in use replaces that notification instead of adding a new
		// one.
		notificationManager.notify(notificationId, builder.build())
	}

	fun buildPushNotificationFromText(context: Context, notificationId: Int, text: String, extras: Bundle?)
	{
		// For "Sale\nToday only\nHurry" the title is "Sale" and the content is "Today
		// only\nHurry"; text with no newline becomes the title with empty content.
		val index = text.indexOf('\n')
		var title: String
		var content: String
		if (index >= 0)
		{
			title = text.take(index)
			content = text.substring(index + 1)
		}
		else
		{
			title = text
			content = ""
		}

		buildPushNotification(context, notificationId, title, content, extras)
	}

	override fun buildPushNotificationAutoId(context: Context, text: String, extras: Bundle?)
	{
		val currentMillis = System.currentTimeMillis()
		// The modulo keeps the id non-negative and within Int range; two calls in the same
		// millisecond get equal ids, so the second replaces the first.
		val notificationId = (currentMillis % Int.MAX_VALUE).toInt()
		buildPushNotificationFromText(context, notificationId, text, extras)
	}

}
