/*
 * Main game activity: it loads the native audio libraries, runs the base activity startup, and
 * then creates a set of optional plugins through Utils.newPluginInstance. Each plugin is kept in a
 * field that stays null when no plugin is returned, and every later use checks that field.
 * onCreate fixes the order: crash reporting first, then native loading and super.onCreate, then a
 * fatal-error screen on load failure. Only after that come the plugins, some of whose start
 * methods depend on fields set by earlier ones. Lifecycle callbacks forward to whichever plugins
 * exist, and public getters and byte-array entry points give other code access to the plugins, the
 * push permission helper and the download notification.
 */
package com.selvotro.skylore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selvotro.selvotro_ext.SelvotroActivity;
import com.selvotro.selvotro_ext.Utils;
import com.selvotro.common.AppMetricaInterface;
import com.selvotro.common.AppsFlyerInterface;
import com.selvotro.common.CrashlyticsInterface;
import com.selvotro.common.DevToDevInterface;
import com.selvotro.common.FacebookLoginInterface;
import com.selvotro.common.FirebaseAnalyticsInterface;
import com.selvotro.common.GoogleInterface;
import com.selvotro.common.HuaweiInterface;
import com.selvotro.common.VKIDInterface;
import com.selvotro.common.VKInterface;
import com.selvotro.common.YandexLoginInterface;
import com.selvotro.common.YooKassaInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AppActivity extends SelvotroActivity
{
    private static final String TAG = "AppActivity";

    private DevToDevInterface devToDevInterface;
    /**
     * Set once getDevToDev has called initListener, so the listener is registered at most once per
     * activity.
     */
    private boolean devToDevInitListener = false;
    private AppMetricaInterface appMetricaInterface;
    /**
     * Same one-shot guard as devToDevInitListener, used by getAppMetrica.
     */
    private boolean appMetricaInitListener = false;

    private VKInterface vkInterface;
    private AppsFlyerInterface appsFlyerInterface;
    /**
     * Stays null until startFacebookLogin is called; onCreate never calls it, so onActivityResult
     * skips this plugin until then.
     */
    private FacebookLoginInterface facebookLoginInterface;
    private YandexLoginInterface yandexLoginInterface;
    private GoogleInterface googleInterface;
    private HuaweiInterface huaweiInterface;

    private YooKassaInterface yooKassaInterface;
    private FirebaseAnalyticsInterface firebaseAnalyticsInterface;
    /**
     * Filled by startFirebaseCrashlytics, or by the fallback in startHuawei when that first
     * attempt left it null.
     */
    private CrashlyticsInterface crashlytics;

    private final PushPermissions pushPermissions = new PushPermissions();
    private final DownloadingNotification downloadingNotification = new DownloadingNotification();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before the native loads and super.onCreate, so crashlytics is already set even when
        // those fail. It also runs before startHuawei, whose fallback reporter is created only
        // when this left the field null.
        startFirebaseCrashlytics();

        // 0 means every load succeeded; 1 marks a failure whose messages are collected in
        // loadSoErrorMsg.
        int loadedSoState = 0;
        String loadSoErrorMsg = "";
        try {
            // If fmod throws, fmodstudio is never attempted because control leaves the try block.
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
        } catch (UnsatisfiedLinkError e) {
            loadedSoState = 1;
            loadSoErrorMsg += e.getMessage();
        }

        // The base onCreate can also throw UnsatisfiedLinkError; its message is appended after a
        // line break, so failures with messages A and B yield A, a newline, then B.
        try {
            super.onCreate(savedInstanceState);
        } catch (UnsatisfiedLinkError e) {
            loadedSoState = 1;
            if (!loadSoErrorMsg.isEmpty())
                loadSoErrorMsg += "\n";
            loadSoErrorMsg += e.getMessage();
        }

        // Checked before the load-error test, so a discarded instance returns quietly without a
        // fatal-error screen; onDestroy skips its cleanup for the same case.
        if (isDiscardedInstance()) {
            Log.w(TAG, "onCreate: discarded instance, skipping init");
            return;
        }

        if (loadedSoState != 0) {
            // Returning here means no plugin, permission or notification setup runs for this
            // instance, so every plugin field except crashlytics stays null.
            FatalErrorActivity.Companion.start(this, loadSoErrorMsg);
            return;
        }

        Utils.initStatic(this);

        // Google services start first because startAppsFlyer links its plugin into googleInterface
        // only when that field is already set.
        startGoogleServices();
        if (googleInterface != null) {
            googleInterface.initAfterCreate();
        }
        startAppsFlyer();
        startFirebaseAnalytics();
        startDevToDev();
        startVK();
        attachVK_ID();
        startYandexLogin();
        startHuawei();
        startYooKassa();
        startAppMetrica();

        // pushPermissions is initialised first because downloadingNotification keeps a reference
        // to it and delegates channel-state checks to it.
        pushPermissions.init(this);
        downloadingNotification.init(this, pushPermissions);
    }

	@Override
	public void onNewIntent(Intent intent) {
        // The Google plugin receives the new intent before the base class handles it.
        if (googleInterface != null) {
            googleInterface.firebaseMessagingServiceOnExtras(intent);
        }
		super.onNewIntent(intent);
	}

	@Override
    protected void onDestroy() {
        // Mirrors onCreate: a discarded instance set nothing up, so nothing is torn down. After a
        // failed native load the plugin fields are null, and hide returns early on an
        // uninitialised notification, so these calls do nothing.
        if (!isDiscardedInstance()) {
            // Cancels the progress notification and mutes later download messages from this
            // object.
            downloadingNotification.hideOnDestroy();
            if (googleInterface != null)
                googleInterface.onDestroy();
            // Pairs with startVK and attachVK_ID from onCreate.
            stopVK();
            detachVK_ID();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (googleInterface != null)
            googleInterface.onStart();
    }

    @Override
    protected void onStop() {
        // Only a finishing activity clears the progress notification; a stop while not finishing
        // leaves it showing.
        if (isFinishing()) {
            downloadingNotification.hideOnDestroy();
        }
        if (googleInterface != null)
            googleInterface.onStop();

        super.onStop();
    }

    @Override
    protected void onResume() {
        if (googleInterface!= null) 
            googleInterface.onResume();
            
        super.onResume();
    }

    // Pass activity results to plugins; the first one that handles it stops the chain
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookLoginInterface != null && facebookLoginInterface.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // The return value is ignored here, so googleInterface sees every result that reaches this
        // point but never ends the chain.
        if (googleInterface != null)
            googleInterface.onActivityResult(requestCode, resultCode, data);

        if (huaweiInterface != null && huaweiInterface.onActivityResult(requestCode, resultCode, data))
            return;
        if (yooKassaInterface != null && yooKassaInterface.onActivityResult(requestCode, resultCode, data))
            return;

        // Reached only when no plugin claimed the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        pushPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Text arrives as UTF-8 byte arrays and is decoded before forwarding; with no crash plugin
     * these calls do nothing.
     */
    public void crashlyticsLog(byte[] msg) {
        if (crashlytics != null) {
            crashlytics.log(new String(msg, StandardCharsets.UTF_8));
        }
    }

    public void crashlyticsSetUserIdentifier(byte[] identifier) {
        if (crashlytics != null) {
            crashlytics.setUserId(new String(identifier, StandardCharsets.UTF_8));
        }
    }

    public void crashlyticsSetString(byte[] key, byte[] value) {
        if (crashlytics != null)
            crashlytics.setCustomKey(new String(key, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8));
    }

    public boolean apptracerAvailable() { return false; }

    /**
     * Returns the same field as googleInterface().
     */
    public GoogleInterface getGoogleInterface() { return googleInterface; }

	private void startAppsFlyer()
	{
        appsFlyerInterface = Utils.newPluginInstance("com.selvotro.selvotro_ext.AppsflyerWrapper");
        if (appsFlyerInterface != null) {
            appsFlyerInterface.init(this);
            // Needs startGoogleServices to have run already, or the link is silently skipped.
            if (googleInterface != null)
                googleInterface.setAppsflyerInterface(appsFlyerInterface);
        }
	}

    public AppsFlyerInterface getAppsflyer() { return appsFlyerInterface; }

    /**
     * Each call asks Utils.newPluginInstance again, initialises the result and replaces the field.
     * It returns null when no plugin is available.
     */
    public FacebookLoginInterface startFacebookLogin()
	{
        facebookLoginInterface = Utils.newPluginInstance("com.selvotro.selvotro_ext.FacebookLogin");
        if (facebookLoginInterface != null) {
            facebookLoginInterface.init(this);
        }

        return facebookLoginInterface;
	}

	private void startFirebaseAnalytics() {
        firebaseAnalyticsInterface = Utils.newPluginInstance("com.selvotro.google.FirebaseAnalyticsWrapper");
        if (firebaseAnalyticsInterface != null) {
            firebaseAnalyticsInterface.init(this);
        }
	}

    public FirebaseAnalyticsInterface getFirebaseAnalytics() { return firebaseAnalyticsInterface; }

	private void startFirebaseCrashlytics() {
        crashlytics = Utils.newPluginInstance("com.selvotro.skylore.CrashlyticsWrapper");
        if (crashlytics != null) {
            crashlytics.init(this);
        }
	}

    void startDevToDev() {
        devToDevInterface = Utils.newPluginInstance("com.selvotro.selvotro_ext.DevToDevWrapper");
        if (devToDevInterface != null) {
            devToDevInterface.init(this);
        }
    }

    /**
     * The first call that finds a plugin registers its listener. The flag is set before
     * initListener, so even if that call throws, it is not retried.
     */
    public DevToDevInterface getDevToDev() {
        if (!devToDevInitListener && devToDevInterface!=null)
        {
            devToDevInitListener = true;
            devToDevInterface.initListener();
        }
        return devToDevInterface;
    }

    public void startVK()
	{
        vkInterface = Utils.newPluginInstance("com.selvotro.selvotro_ext.VKWrapper");
        if (vkInterface != null) {
            vkInterface.init(this);
        }
	}

	public void stopVK()
	{
        // Clearing the field makes getVkInterface return null and makes repeat calls do nothing.
        if(vkInterface != null) {
            vkInterface.onDestroy();
            vkInterface = null;
        }
	}

    public VKInterface getVkInterface() { return vkInterface; }

    public void attachVK_ID() {
        // The VK ID plugin belongs to SkyloreApplication and is created once per process, so this
        // activity only attaches to it. The lookup gives null when that setup failed or found no
        // plugin.
        VKIDInterface vkIdInterface = SkyloreApplication.getVkIdInterface();
        if (vkIdInterface != null) {
            vkIdInterface.attachActivity(this);
        }
    }

    public void detachVK_ID() {
        VKIDInterface vkIdInterface = SkyloreApplication.getVkIdInterface();
        if (vkIdInterface != null) {
            vkIdInterface.detachActivity(this);
        }
    }

    public VKIDInterface getVkIdInterface() { return SkyloreApplication.getVkIdInterface(); }

    public void startYandexLogin()
    {
        yandexLoginInterface = Utils.newPluginInstance("com.selvotro.selvotro_ext.YandexLoginWrapper");
        if (yandexLoginInterface != null) {
            // The plugin needs the Context from getContext; without one the field is reset, so
            // getYandexLogin returns null rather than an uninitialised plugin.
            Context app = getContext();
            if (app != null) {
                yandexLoginInterface.init(this, app);
            }
            else {
                yandexLoginInterface = null;
            }
        }
    }

    public YandexLoginInterface getYandexLogin() { return yandexLoginInterface; }

    public void startAppMetrica() {
        appMetricaInterface = Utils.newPluginInstance("com.selvotro.selvotro_ext.AppMetricaWrapper");
        if (appMetricaInterface != null) {
            appMetricaInterface.init(this);
        }
    }

    public AppMetricaInterface getAppMetrica()
    {
        // Same one-shot pattern as getDevToDev, except that initListener receives this activity.
        if (!appMetricaInitListener && appMetricaInterface!=null) {
            appMetricaInitListener = true;
            appMetricaInterface.initListener(this);
        }
        return appMetricaInterface;
    }

    public void startPakFileBrokenDialog() {
        final Activity activity = this;
        // runOnUiThread lets callers on any thread request the dialog while it is still built on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PakFileBrokenDialog(activity);
            }
        });
    }

    private void startGoogleServices() {
        googleInterface = Utils.newPluginInstance("com.selvotro.google.GoogleInterfaceWrapper");
        if (googleInterface != null) {
            googleInterface.init(this);
        }
    }

    public List<String> getStartedPushParameters() {
        // Starts as an empty list so callers get a list even without a Google plugin; otherwise
        // the plugin's own list is returned.
        List<String> result = new ArrayList<>();
        if (googleInterface != null) {
            result = googleInterface.firebaseMessagingServiceGetStartedPushParameters();
        }
        return result;
    }

    public void clearStartedPushParameters() {
        if (googleInterface != null) {
            googleInterface.firebaseMessagingServiceClearStartedPushParameters();
        }
    }

    public GoogleInterface googleInterface() { return googleInterface; }

    private void startHuawei() {
        huaweiInterface = Utils.newPluginInstance("com.selvotro.huawei.HuaweiWrapper");
        if (huaweiInterface != null) {
            huaweiInterface.init(this);
        }
        // Fallback crash reporter, created only when startFirebaseCrashlytics produced nothing, so
        // a working reporter is never replaced.
        if (crashlytics == null) {
            crashlytics = Utils.newPluginInstance("com.selvotro.skylore.HuaweiCrashWrapper");
            if (crashlytics != null) {
                crashlytics.init(this);
            }
        }
    }

    public HuaweiInterface getHuawei() { return huaweiInterface; }

    public PushPermissions getPushPermissions() {
        return pushPermissions;
    }

    public void downloadingNotificationInit() {
        downloadingNotification.start();
    }

    /**
     * progress and max_progress drive a determinate bar, so 30 of 120 shows it a quarter full.
     */
    public void downloadingNotificationProgress(byte[] title, byte[] text, int progress, int max_progress) {
        downloadingNotification.progress(new String(title, StandardCharsets.UTF_8), new String(text, StandardCharsets.UTF_8), progress, max_progress);
    }


    public void downloadingNotificationComplete(byte[] title, byte[] text) {
        downloadingNotification.complete(new String(title, StandardCharsets.UTF_8), new String(text, StandardCharsets.UTF_8));
    }

    public void downloadingNotificationHide() {
        downloadingNotification.hide();
    }

    /**
     * Asks pushPermissions about the download channel through downloadingNotification.
     */
    public boolean isDownloadingNotificationChannelDisabled() {
        return downloadingNotification.isNotificationChannelDisabled();
    }

    public void downloadingNotificationOpenChannelSettings() {
        downloadingNotification.openChannelSettings();
    }

    private void startYooKassa() {
        yooKassaInterface = Utils.newPluginInstance("com.selvotro.yoomoney.YooKassaBilling");
        if (yooKassaInterface != null) {
            yooKassaInterface.init(this);
        }
    }

    public YooKassaInterface getYooKassa() {
        return yooKassaInterface;
    }
}
