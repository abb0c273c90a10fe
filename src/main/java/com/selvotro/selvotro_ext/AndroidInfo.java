/*
 * Collects device facts for the game side from a Cocos2dx activity. The constructor reads the
 * Android ID, real display size and density, default locale and memory info once and keeps them in
 * fields. The build and OS getters read the static Build values on each call. getMemStatistics
 * samples the native heap at call time rather than using stored state.
 */
package com.selvotro.selvotro_ext;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

// A structure with data about the Android environment available through the SDK interface.
public class AndroidInfo {
    private static final String TAG = "Utils";

    public String androidId;

    public int widthPixels;
    public int heightPixels;
    public float xdpi;
    public float ydpi;

    public String localeLanguage;
    public String localeCountry;
    public String localeVariant;

    ActivityManager.MemoryInfo memoryInfo;

    public AndroidInfo(Cocos2dxActivity activity) {
        // Read once at construction; a later change to the setting is not reflected in androidId.
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the whole display, including areas taken by system bars, so these
        // sizes can exceed the app's usable area.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;

        // Locale as of construction; a later change of the default locale does not update these
        // three fields.
        Locale defaultLocale = Locale.getDefault();
        localeLanguage = defaultLocale.getLanguage();
        localeCountry = defaultLocale.getCountry();
        localeVariant = defaultLocale.getVariant();

        // Created before the service lookup so getTotalRAM always has an object to read; if no
        // ActivityManager is returned, totalMem stays 0.
        memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (actManager != null) {
            actManager.getMemoryInfo(memoryInfo);
        }
    }

    public String getBRAND() {
        return Build.BRAND;
    }

    public String getDEVICE() {
        return Build.DEVICE;
    }

    public String getMANUFACTURER() {
        return Build.MANUFACTURER;
    }

    public String getMODEL() {
        return Build.MODEL;
    }

    public String getPRODUCT() {
        return Build.PRODUCT;
    }

    public int getAPI_LEVEL() {
        return Build.VERSION.SDK_INT;
    }

    public String getVERSION_RELEASE() {
        return Build.VERSION.RELEASE;
    }

    public long getTotalRAM() {
        return memoryInfo.totalMem;
    }

    public String getMemStatistics() {
        // Each value is bytes divided by 1 MiB and truncated by the long cast. For example,
        // 5,767,168 bytes gives 5.5 and prints 5. The three lines are newline separated with no
        // trailing newline.
        final float mb = 1024.0f * 1024.0f;

        return ("" +
            "  Native heap: "     + (long) (Debug.getNativeHeapSize() / mb) + "\n" +
            "  Native heap allocated: "     + (long) (Debug.getNativeHeapAllocatedSize() / mb) + "\n" +
            "  Native heap free: "     + (long) (Debug.getNativeHeapFreeSize() / mb)
            );
    }

}
