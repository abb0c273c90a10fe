/*
 * Forwards analytics calls to Firebase Analytics through the common analytics interface. init must
 * run first, because it fetches the FirebaseAnalytics instance that setUserId, setUserProperty and
 * logEvent all call into.
 */
package com.selvotro.google;

import android.app.Activity;
import android.os.Bundle;

import com.selvotro.common.FirebaseAnalyticsInterface;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsWrapper implements FirebaseAnalyticsInterface
{
    private static final String TAG = "FirebaseAnalytics";
	private Activity activity;
    /**
     * Null until init runs, and each of the other three methods uses it without a null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    
	@Override
	public void init( final Activity activity )
	{
		this.activity = activity;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}
	
	@Override
    public void setUserId( String id )
    {
        mFirebaseAnalytics.setUserId( id );
    }
	
	@Override
    public void setUserProperty( String name, String value )
    {
        mFirebaseAnalytics.setUserProperty( name, value);
    }
    
    @Override
    public void logEvent( String event, Bundle bundle )
    {
        mFirebaseAnalytics.logEvent( event, bundle );
    }    
}
