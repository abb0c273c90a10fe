/*
 * Shows a blocking dialog as soon as it is constructed, and its single button opens a download
 * page through the Cocos2d-x helper.
 */
package com.selvotro.skylore

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import org.cocos2dx.lib.Cocos2dxHelper

class PakFileBrokenDialog(activity: Activity) : View.OnClickListener
{
	init
	{
		// The theme is set on the activity before the Dialog is built so that the dialog takes it
		// from that context.
		activity.setTheme(R.style.Theme_AppCompat_Light)

		val dialog = Dialog(activity)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setCanceledOnTouchOutside(false)
		// Neither outside taps nor the back key close the dialog, and nothing in this class
		// dismisses it.
		dialog.setCancelable(false)

		dialog.setContentView(R.layout.pak_file_broken)
		dialog.findViewById<Button>(R.id.button_go).setOnClickListener(this)

		dialog.show()
	}

	override fun onClick(v: View)
	{
		Cocos2dxHelper.openURL("https://game.example/download/android")
	}
}
