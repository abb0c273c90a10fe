/*
 * Creates the VK ID plugin once per process in Application.onCreate and exposes it through a
 * static getter that AppActivity uses to attach and detach itself.
 */
package com.selvotro.skylore;

import android.app.Application;
import android.util.Log;

import com.selvotro.selvotro_ext.Utils;
import com.selvotro.common.VKIDInterface;

public class SkyloreApplication extends Application {
    private static final String TAG = "SkyloreApplication";

    private static VKIDInterface vkIdInterface;

    @Override
    public void onCreate() {
        super.onCreate();
        initVkIdSdk();
    }

    private void initVkIdSdk() {
        try {
            VKIDInterface iface = Utils.newPluginInstance("com.selvotro.selvotro_ext.VKIDWrapper");
            if (iface == null) {
                return;
            }

            iface.initSdk(this);
            // Stored only after initSdk returns, so a failed init leaves the getter returning
            // null.
            vkIdInterface = iface;
            Log.i(TAG, "VK ID SDK initialized");
        } catch (Throwable e) {
            Log.e(TAG, "VK ID SDK init failed", e);
        }
    }

    public static VKIDInterface getVkIdInterface() {
        return vkIdInterface;
    }
}
