/*
 * Adapts FirebaseCrashlytics to CrashlyticsInterface: init fetches the shared instance and turns
 * collection on, and the other methods forward their strings unchanged.
 */
package com.selvotro.skylore;

import com.selvotro.common.CrashlyticsInterface;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CrashlyticsWrapper implements CrashlyticsInterface {
    private FirebaseCrashlytics crashlytics;

    @Override
    public void init(Cocos2dxActivity activity) {
        // init must run first, because the other methods use this field without a null check.
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
    }

    @Override
    public void log(String msg) {
        crashlytics.log(msg);
    }

    @Override
    public void setUserId(String identifier) {
        crashlytics.setUserId(identifier);
    }

    @Override
    public void setCustomKey(String key, String value) {
        crashlytics.setCustomKey(key, value);
    }
}
