/*
 * Shows a fatal error screen: start stores the message in a companion field, opens this activity
 * and finishes the caller, and onCreate reads that field into the text view.
 */
package com.selvotro.skylore

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class FatalErrorActivity : AppCompatActivity()
{
	companion object
	{
		var staticText: String = ""

		fun start(activity: Activity, text: String?)
		{
			// A null text leaves the previously stored message in place.
			if (text != null)
			{
				staticText = text
			}
			val intent = Intent(activity, FatalErrorActivity::class.java)
			activity.startActivity(intent)
			activity.finish()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_fatal_error)

		val textView = findViewById<TextView>(R.id.fatalErrorText)
		textView.text = staticText
	}
}
