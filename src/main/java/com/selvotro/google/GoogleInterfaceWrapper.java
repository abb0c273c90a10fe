/*
 * Bridges the game activity to Firebase messaging, Play Games and the advertising id. init sets up
 * Firebase and the static messaging service. initAfterCreate fetches the push token, handles the
 * launch intent's extras and builds the Play Games helper. The lifecycle methods forward to the
 * messaging service or to that helper, and the messaging methods pass straight through to
 * MyFirebaseMessagingService's static methods.
 */
package com.selvotro.google;

import android.content.Intent;

import com.selvotro.common.AppsFlyerInterface;
import com.selvotro.common.GoogleInterface;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleInterfaceWrapper implements GoogleInterface
{
	Cocos2dxActivity activity;
    private GooglePlayGamesHelper googlePlayGamesHelper;

    /**
     * Runs before initAfterCreate, when the Play Games helper does not exist yet. This is why the
     * lifecycle callbacks below check it for null.
     */
    @Override
    public void init( Cocos2dxActivity activity )
    {
        this.activity = activity;
        
        // Firebase is initialized before the messaging service's static setup below, which is
        // given the same activity.
        FirebaseApp.initializeApp( activity );
        
        MyFirebaseMessagingService.initStatic( activity );
    }
	
    @Override
    public void initAfterCreate()
    {
        MyFirebaseMessagingService.getRegistrationToken();
        
        // The launch intent's extras go in with true here, while intents delivered later arrive
        // through firebaseMessagingServiceOnExtras with false.
        MyFirebaseMessagingService.onExtras( activity.getIntent().getExtras(), true );

        // The helper's constructor initializes the Play Games SDK with this activity.
        googlePlayGamesHelper = new GooglePlayGamesHelper(activity, activity.getGLSurfaceView());
    }
    
    @Override
    public void onDestroy()
    {
        MyFirebaseMessagingService.onDestroyStatic( activity );
    }
    
    @Override
    public void onResume()
    {
        // Called on every resume, so clearAllNotifications runs each time the activity comes back
        // to the foreground.
        MyFirebaseMessagingService.clearAllNotifications();
    }
    
    @Override
    public void onStart() {
        if (googlePlayGamesHelper != null) {
            googlePlayGamesHelper.onStart();
        }
    }
    
    @Override
    public void onStop() {
        if (googlePlayGamesHelper != null) {
            googlePlayGamesHelper.onStop();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (googlePlayGamesHelper != null) {
            googlePlayGamesHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void firebaseMessagingServiceOnExtras( Intent intent )
    {
        MyFirebaseMessagingService.onExtras( intent.getExtras(), false );
    }

    @Override
    public List<String> firebaseMessagingServiceGetStartedPushParameters()
    {
        return MyFirebaseMessagingService.getStartedPushParameters();
    }

    @Override
    public void firebaseMessagingServiceClearStartedPushParameters()
    {
        MyFirebaseMessagingService.clearStartedPushParameters();
    }

    @Override
    public void setAppsflyerInterface( AppsFlyerInterface afi )
    {
        MyFirebaseMessagingService.setAppsflyerInterface( afi );
    }

    /**
     * Returns null before initAfterCreate has run.
     */
    public GooglePlayGamesHelper getGooglePlayGamesHelper() {
        return googlePlayGamesHelper;
    }
    
    @Override
    public void getAdvertisingIdInfo()
    {
        // The lookup runs on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks
        // and must not run on the main thread.
        new Thread()
        {
            @Override
            public void run()
            {
                String advertisingId = "";
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    advertisingId = adInfo.getId();
                }
                catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e)
                {}

                // Reached on success and on each of the three caught failures alike, so native
                // code gets a callback in those cases too, with the initial value when the lookup
                // failed.
                nativeAdvertisingIdInfo(advertisingId);
            }
        }.start();
    }

    private static native void nativeAdvertisingIdInfo(String advertisingId);
}
