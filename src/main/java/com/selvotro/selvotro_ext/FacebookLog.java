package com.selvotro.selvotro_ext;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Currency;

/**
 * Wraps an AppEventsLogger bound to the activity given at construction. setUserId and the two
 * FacebookSdk setters are static and apply app-wide, not per instance.
 */
public class FacebookLog {
	AppEventsLogger logger;
	public FacebookLog(Activity activity) {
		logger = AppEventsLogger.newLogger(activity);
	}
	
	public void setUserId(String userId)
	{
		// This is a static call, so it affects every logger, not only this instance.
		AppEventsLogger.setUserID(userId);
	}
	
	public void logEvent(String eventName) {
		logger.logEvent(eventName);
	}
	
	public void logEvent(String eventName, double shoppingTotal) {
		logger.logEvent(eventName, shoppingTotal);
	}
	
	public void logEvent(String eventName, Bundle params) {
		logger.logEvent(eventName, params);
	}
	
	public void logEvent(String eventName, double shoppingTotal, Bundle params) {
		logger.logEvent(eventName, shoppingTotal, params);
	}
	
    public void logPurchase(double shoppingTotal, byte[] currency, Bundle params) {
        // The currency code arrives as UTF-8 bytes. Currency.getInstance accepts ISO 4217 codes
        // such as "USD" and throws on anything else.
        String currencyString = new String(currency, StandardCharsets.UTF_8);
        Currency currencyObj;
        try {
            currencyObj = Currency.getInstance(currencyString);
        } catch (IllegalArgumentException e) {
            currencyObj = null;
        }
        // A purchase with an unknown currency code is not logged at all; only an info line is
        // written.
        if( currencyObj == null) {
            Log.i("FacebookWrapper",  "logPurchase bad currency code=" + currencyString);
        } else {
            logger.logPurchase(new BigDecimal(shoppingTotal), currencyObj, params);
        }
    }
	
	void logPushNotificationOpen(Bundle pushNotiPayload, byte[] action) {
	    // The action arrives as UTF-8 bytes from the caller and is decoded before being passed on.
	    String actionString = new String(action, StandardCharsets.UTF_8);
	    logger.logPushNotificationOpen(pushNotiPayload, actionString);
	}


    /**
     * Explicitly sets whether events should be automatically logged.
     *
     * @param autoLogAppEventsEnabled
     *        If {@code true}, events will be automatically logged; if
     *        {@code false}, events will not be automatically logged.
     */
    public void setAutoLogAppEventsEnabled(boolean autoLogAppEventsEnabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(autoLogAppEventsEnabled);
    }

    /**
     * Explicitly sets whether to enable Advertiser ID collection.
     *
     * @param advertiserIDCollectionEnabled
     *        If {@code true}, advertiser ID collection will be enabled; if
     *        {@code false}, advertiser ID collection will be disabled.
     */
    public void setAdvertiserIDCollectionEnabled(boolean advertiserIDCollectionEnabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(advertiserIDCollectionEnabled);
    }

}
