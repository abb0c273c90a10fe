/*
 * Exercises jobs AppActivity does for the game: the broken-pak dialog, Crashlytics forwarding,
 * download notifications, push permission handling, started push parameters, clearing
 * notifications on resume, the activity-result chain and FMOD teardown. Native callbacks are read
 * from NativeCalls.calls, and platform effects from Robolectric shadows (notification manager,
 * started activities, requested permissions). Text crosses the native boundary as UTF-8 bytes,
 * which b builds. The Crashlytics test reads private SDK fields by reflection through get, so it
 * depends on those field names.
 */
package com.selvotro.skylore;

import static android.app.Notification.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import com.google.firebase.crashlytics.internal.metadata.LogFileManager;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import game.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppActivityJobsTest {
    static byte[] b(String s) { return s.getBytes(UTF_8); }

    /**
     * Reads a field declared on the object's own runtime class, not an inherited one, bypassing
     * access checks. A wrong name throws NoSuchFieldException and fails the test.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test // pak-file dialog: called off the UI thread; Back doesn't close it, the button opens the download page
    public void pakFileBrokenDialogOpensDownloadPage() throws Exception {
        AppActivity a = StartApp.launch().get();
        // Runs the request on a worker thread and joins it. The dialog appears only after the main
        // looper is idled, so its creation is posted to the UI thread.
        Thread t = new Thread(a::startPakFileBrokenDialog);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Back leaves the dialog open, and the button starts a VIEW intent for the download page
        // while the dialog still shows.
        d.onBackPressed();
        d.findViewById(R.id.button_go).performClick();
        assertTrue(d.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://game.example/download/android", i.getDataString());
    }

    @Test // crash log: UTF-8 (a malformed byte too) reaches the Crashlytics SDK's session state decoded
    public void crashlyticsGetsDecodedText() throws Exception {
        AppActivity a = StartApp.launch().get();
        a.crashlyticsSetUserIdentifier(b("игрок-7"));
        a.crashlyticsSetString(b("уровень"), b("три"));
        a.crashlyticsSetString(b("bad"), new byte[] {'a', (byte) 0xff});
        a.crashlyticsLog(b("старт ✓"));
        Object core = get(FirebaseCrashlytics.getInstance(), "core");
        CrashlyticsWorkers w = (CrashlyticsWorkers) get(core, "crashlyticsWorkers");
        // The SDK applies these calls on its common and disk-write workers. Each worker gets a
        // no-op, and the test polls every 10 ms until it completes, waiting for the earlier queued
        // work before state is read.
        for (CrashlyticsWorker k : new CrashlyticsWorker[] {w.common, w.diskWrite})
            for (Task<Void> t = k.submit(() -> {}); !t.isComplete(); ) Thread.sleep(10);
        Object controller = get(core, "controller");
        UserMetadata m = (UserMetadata) get(controller, "userMetadata");
        assertEquals("игрок-7", m.getUserId());
        assertEquals(Map.of("уровень", "три", "bad", "a\uFFFD"), m.getCustomKeys());
        // The log line carries a prefix before a space, so only its ending is compared.
        assertTrue(((LogFileManager) get(controller, "logFileManager")).getLogString().endsWith(" старт ✓\n"));
    }

    @Test // download notification: nothing before start or after hideOnDestroy (onStop when finishing, onDestroy) until start
    public void downloadingNotification() throws Exception {
        ActivityController<AppActivity> c = StartApp.launch();
        AppActivity a = c.get();
        ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
        // Progress before init posts nothing.
        a.downloadingNotificationProgress(b("Загрузка"), b("1/3"), 1, 3);
        assertEquals(0, nm.size());
        a.downloadingNotificationInit();
        a.downloadingNotificationProgress(b("Загрузка"), b("2/3"), 2, 3);
        // The progress notification uses id 681830436 on the "download" channel, with the title,
        // text, progress and max as given.
        Notification n = nm.getNotification(681830436);
        assertEquals("Загрузка", n.extras.getString(EXTRA_TITLE));
        assertEquals("2/3", n.extras.getString(EXTRA_TEXT));
        assertEquals(2, n.extras.getInt(EXTRA_PROGRESS));
        assertEquals(3, n.extras.getInt(EXTRA_PROGRESS_MAX));
        assertEquals("download", n.getChannelId());
        // Complete posts a separate notification, id 2022938674 on "default", that is not ongoing.
        // Hide then removes only the progress one.
        a.downloadingNotificationComplete(b("Готово"), b("3/3"));
        Notification done = nm.getNotification(2022938674);
        assertEquals("Готово", done.extras.getString(EXTRA_TITLE));
        assertEquals("default", done.getChannelId());
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        a.downloadingNotificationHide();
        assertNull(nm.getNotification(681830436));
        assertFalse(a.isDownloadingNotificationChannelDisabled());
        // The channel settings intent names the "download" channel and the package.
        a.downloadingNotificationOpenChannelSettings();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("download", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(a.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        a.downloadingNotificationInit();
        a.downloadingNotificationProgress(b("A"), b("1/2"), 1, 2);
        // Stopping a finishing activity hides the progress notification and blocks further posts
        // until the next init. The progress and complete calls after it post nothing, leaving only
        // the earlier complete notification.
        a.finish();
        c.pause().stop();
        a.downloadingNotificationProgress(b("A"), b("2/2"), 2, 2);
        a.downloadingNotificationComplete(b("B"), b("ok"));
        assertEquals(List.of(done), nm.getAllNotifications());
        // A new init enables posting again, and destroy then removes the progress notification.
        a.downloadingNotificationInit();
        a.downloadingNotificationProgress(b("A"), b("2/2"), 2, 2);
        assertNotNull(nm.getNotification(681830436));
        c.destroy();
        assertNull(nm.getNotification(681830436));
    }

    @Test // push permission result: other request codes or permissions and an empty result send nothing
    public void pushPermissions() throws Exception {
        AppActivity a = StartApp.launch().get();
        PushPermissions p = a.getPushPermissions();
        NativeCalls.calls.clear();
        String post = Manifest.permission.POST_NOTIFICATIONS;
        // Before the grant both the permission check and the rationale are false. The request asks
        // only for POST_NOTIFICATIONS, under code 1172397542.
        assertFalse(p.pushCheckSelfPermission());
        assertFalse(p.pushShouldShowRequestPermissionRationale());
        p.pushRequestPermissions();
        assertEquals(1172397542, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {post}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The mixed result with POST_NOTIFICATIONS denied sends false. A different request code
        // and an empty result send nothing, and a matching result after the grant sends true.
        a.onRequestPermissionsResult(1172397542, new String[] {Manifest.permission.CAMERA, post}, new int[] {0, -1});
        a.onRequestPermissionsResult(1172397541, new String[] {post}, new int[] {0});
        a.onRequestPermissionsResult(1172397542, new String[0], new int[0]);
        shadowOf(a).grantPermissions(post);
        a.onRequestPermissionsResult(1172397542, new String[] {post}, new int[] {0});
        assertEquals(List.of("PushPermissions.nativePushRequestPermissionsResult false",
                "PushPermissions.nativePushRequestPermissionsResult true"), NativeCalls.calls);
        assertTrue(p.pushCheckSelfPermission());
        // The rationale answer follows the package manager's flag.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(post, true);
        assertTrue(p.pushShouldShowRequestPermissionRationale());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // A channel at IMPORTANCE_NONE counts as disabled and an unknown channel does not. Turning
        // app notifications off makes the default channel count as disabled too.
        nm.getNotificationChannel("download").setImportance(NotificationManager.IMPORTANCE_NONE);
        assertTrue(p.isNotificationChannelDisabled("download"));
        assertFalse(p.isNotificationChannelDisabled("default"));
        assertFalse(p.isNotificationChannelDisabled("unknown"));
        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(p.isNotificationChannelDisabled("default"));
        // Here the intent goes to the app-level notification settings with the package, not to a
        // channel page.
        p.openChannelSettings("default");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(a.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test // started push parameters: String extras (not others) of the launching and of a new intent; null after clear
    public void startedPushParameters() throws Exception {
        StartApp.launch().pause().stop().destroy();
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class,
                new Intent().putExtra("push_id", "42").putExtra("count", 5)).setup();
        AppActivity a = c.get();
        // Only String extras come back as key, value pairs, so the int "count" is dropped.
        assertEquals(List.of("push_id", "42"), a.getStartedPushParameters());
        // A new intent replaces the parameters with its own extras. Clearing makes the getter
        // return null, not an empty list.
        c.newIntent(new Intent().putExtra("a", "1").putExtra("b", "2"));
        assertEquals(List.of("a", "1", "b", "2"), a.getStartedPushParameters());
        a.clearStartedPushParameters();
        assertNull(a.getStartedPushParameters());
    }

    @Test
    public void resumeClearsNotifications() throws Exception {
        ActivityController<AppActivity> c = StartApp.launch();
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        // Both the untagged and the tagged notification are removed by the resume.
        nm.notify(1, new Notification());
        nm.notify("push", 2, new Notification());
        c.pause().resume();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test // activity results: Facebook (once started), Huawei, YooKassa claim their results; the rest reach super
    public void activityResultChain() throws Exception {
        AppActivity a = StartApp.launch().get();
        NativeCalls.calls.clear();
        // A Facebook request code before startFacebookLogin is not claimed and records nothing.
        // After it, the same code reports a failed login.
        a.onActivityResult(0xface, 0, null);
        a.startFacebookLogin();
        a.onActivityResult(0xface, 0, null);
        // 8888 goes to Huawei's login failure, and 826814405 to YooKassa's buy cancel.
        a.onActivityResult(8888, 0, null);
        a.onActivityResult(826814405, 0, null);
        // The Yandex login starts an activity for result. Feeding back result 0 reaches it through
        // the chain as a cancelled login.
        a.getYandexLogin().login();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, null);
        assertEquals(List.of("FacebookLogin.nativeLoginComplete false 1 null", "HuaweiWrapper.onLoginFailed 2012 2012",
                "YooKassaBilling.onBuyCancel", "YandexLoginWrapper.onLoginFailed Cancelled 0"), NativeCalls.calls);
    }

    @Test // FMOD closed only after a reported release; a discarded instance skips start and teardown
    public void destroyClosesFmodOnlyAfterRelease() throws Exception {
        ActivityController<AppActivity> first = StartApp.launch();
        NativeCalls.calls.clear();
        // An instance that is not the task root finishes during setup, creates no plugins and
        // starts no activity. Its destroy records nothing.
        ActivityController<AppActivity> d = Robolectric.buildActivity(AppActivity.class);
        shadowOf(d.get()).setIsTaskRoot(false);
        AppActivity x = d.setup().get();
        assertTrue(x.isFinishing());
        assertNull(x.getGoogleInterface());
        assertNull(x.getHuawei());
        assertNull(shadowOf(x).getNextStartedActivity());
        d.destroy();
        // The first destroy calls nativeDestroyFmod but, with no release reported, does not close
        // FMOD. After answerFmodRelease(true), the next destroy also closes it.
        first.destroy();
        NativeCalls.answerFmodRelease(true);
        StartApp.launch().destroy();
        assertEquals(List.of("SelvotroActivity.nativeDestroyFmod", "SelvotroActivity.nativeDestroyFmod", "FMOD.close"),
                NativeCalls.calls);
    }
}
