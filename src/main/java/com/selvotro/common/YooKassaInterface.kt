/*
 * Declares activity setup, a purchase call taking a payment mask, amount, currency, title and
 * subtitle, a confirmation call taking a URL and payment type, and an activity-result hook
 * returning a Boolean.
 */
package com.selvotro.common

import android.app.Activity
import android.content.Intent

interface YooKassaInterface
{
	fun init(activity: Activity)
	fun buy(payment_mask: Int, amount_value: Double, amount_currency: String, title: String, subtitle: String)
	fun confirmation(url: String, payment_type: Int)
	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
