/*
 * Hosts the app under Robolectric, and other tests share it through launch. main runs only the
 * start test through JUnitCore, prints each failure's trace and exits with 0 on success or 1
 * otherwise. start launches the app, then prints the lifecycle state, each plugin's class name (or
 * null) and every notification channel. launch reads the application from RuntimeEnvironment, so
 * it has to run inside a Robolectric test.
 */
package com.selvotro.skylore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric as the Android host (README: the start command). Robolectric has made the manifest's
 * Application; the host's part left is the manifest's content providers and the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        // Request.method limits the run to the single start method.
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Registers each content provider the package declares, creating it from its class name under
     * its authority. It then builds AppActivity with the package's launcher intent and drives it
     * through setup to the resumed state. Providers come first so they exist before the activity
     * is created.
     */
    public static ActivityController<AppActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // The class is loaded by name and checked to be a ContentProvider subclass, so a missing
        // or wrong class throws and stops the launch.
        for (ProviderInfo provider : providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(AppActivity.class, launcher).setup();
    }

    @Test
    public void start() throws Exception {
        AppActivity activity = launch().get();
        System.out.println("AppActivity: " + activity.getLifecycle().getCurrentState());
        // Getter names are paired with their results so the output shows which plugins were made.
        Object[][] plugins = {
                {"getGoogleInterface", activity.getGoogleInterface()},
                {"getAppsflyer", activity.getAppsflyer()},
                {"getFirebaseAnalytics", activity.getFirebaseAnalytics()},
                {"getDevToDev", activity.getDevToDev()},
                {"getVkInterface", activity.getVkInterface()},
                {"getVkIdInterface", activity.getVkIdInterface()},
                {"getYandexLogin", activity.getYandexLogin()},
                {"getHuawei", activity.getHuawei()},
                {"getYooKassa", activity.getYooKassa()},
                {"getAppMetrica", activity.getAppMetrica()},
        };
        for (Object[] plugin : plugins)
            System.out.println(plugin[0] + ": " + (plugin[1] == null ? "null" : plugin[1].getClass().getName()));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : notifications.getNotificationChannels())
            System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
    }
}
