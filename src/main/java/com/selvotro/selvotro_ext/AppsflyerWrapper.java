/*
 * Bridges the AppsFlyer attribution SDK to the game. init stores the activity and starts the SDK
 * with this object as its conversion listener. Event logging, the customer user ID and the UID
 * query then go through the SDK singleton. Conversion data coming back is flattened into an
 * alternating key/value string list and handed to native code; the other callbacks only log. init
 * must run before logEvent or getAppsFlyerUID, which use the stored activity.
 */
package com.selvotro.selvotro_ext;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selvotro.common.AppsFlyerInterface;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppsflyerWrapper implements AppsFlyerInterface, AppsFlyerConversionListener {
    /**
     * Developer key passed to the SDK in init.
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private static final String TAG = "AppsflyerWrapper";
    private Activity activity;
    @Override
    public void init(Activity activity)
    {
        this.activity = activity;
        // This object is given as the conversion listener here, so the SDK's attribution callbacks
        // below arrive on it; start takes the Application rather than the activity.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, this, activity.getApplicationContext());
        AppsFlyerLib.getInstance().start(activity.getApplication());
    }

    @Override
    public void updateServerUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }

    /**
     * Copies every non-null Bundle entry into a new map, keeping the value objects as they are. A
     * key whose value is null is left out of the result. extras must be non-null, since its key
     * set is read directly.
     */
    private static Map<String, Object> bundleToMap(Bundle extras) {
        Map<String, Object> retMap = new HashMap<String, Object>();

        Set<String> keys = extras.keySet();
        Iterator<String> iterate = keys.iterator();
        while (iterate.hasNext()) {
            String key = iterate.next();
            Object value = extras.get(key);
            if (value != null) {
                retMap.put(key, value);
            }
        }
        return retMap;
    }
    
    public void logEvent(String eventName, Bundle eventValue)
    {
        // eventValue must be non-null; null-valued entries in it are not sent to the SDK.
        Map<String, Object> eventValues = bundleToMap(eventValue);
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValues);
    }
    
    public void setCustomerUserId(String id)
    {
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }
    
    public String getAppsFlyerUID()
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
        // The list alternates key then value string. For example, {af_status=Organic,
        // is_first_launch=true} becomes [af_status, Organic, is_first_launch, true]. Entries with
        // a null value are skipped whole, so keys and values stay paired.
        List<String> list = new ArrayList<>();
        for(Map.Entry<String, Object> e : conversionDataMap.entrySet()) {
            if(e.getValue() == null)
                continue;
            list.add(e.getKey());
            list.add(e.getValue().toString());
        }
        nativeConversionData(list);
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        Log.d(TAG, "error getting conversion data: " + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionDataMap) {
        // Attribution on app open is only written to logcat; nothing is forwarded to native code.
        for (String attrName : conversionDataMap.keySet())
            Log.d(TAG, "open attribute: " + attrName + " = " + conversionDataMap.get(attrName));
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.d(TAG, "error onAttributionFailure : " + errorMessage);
    }

    /**
     * Implemented in native code; receives the flattened pair list built in
     * onConversionDataSuccess.
     */
    private static native void nativeConversionData(List<String> list);
}
