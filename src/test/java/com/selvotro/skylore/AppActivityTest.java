/*
 * Smoke tests for launching AppActivity. A normal start must reach RESUMED with each of the ten
 * plugin getters non-null and both notification channels created. A failed native library load
 * must finish the activity and pass its error message to FatalErrorActivity.
 */
package com.selvotro.skylore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import game.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startCreatesEveryPluginAndBothChannels() throws Exception {
        AppActivity activity = StartApp.launch().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        for (Object plugin : new Object[] {activity.getGoogleInterface(), activity.getAppsflyer(), activity.getFirebaseAnalytics(),
                activity.getDevToDev(), activity.getVkInterface(), activity.getVkIdInterface(), activity.getYandexLogin(),
                activity.getHuawei(), activity.getYooKassa(), activity.getAppMetrica()})
            assertNotNull(plugin);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("download"));
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.fcm_channel_id_default)));
    }

    @Test
    public void missingNativeLibraryShowsFatalErrorScreen() throws Exception {
        // Makes the next native library load fail with this message before the launch.
        NativeCalls.failLibraryLoad("dlopen failed: library \"libgame.so\" not found");
        AppActivity activity = StartApp.launch().get();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The started intent builds the error screen, which shows the failure text unchanged.
        FatalErrorActivity screen = Robolectric.buildActivity(FatalErrorActivity.class, next).setup().get();
        TextView text = screen.findViewById(R.id.fatalErrorText);
        assertEquals("dlopen failed: library \"libgame.so\" not found", text.getText().toString());
    }
}
