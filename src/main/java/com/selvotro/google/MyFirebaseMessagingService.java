/*
 * Forwards Firebase Cloud Messaging data messages and registration tokens from a Cocos2d-x game.
 * Each incoming data message is copied into a Bundle and handed to a push-notification plugin that
 * is loaded by reflection. Tokens, whether refreshed or fetched by getRegistrationToken, are
 * encoded as UTF-8 and passed to native code on the GL thread. All methods share static state: the
 * activity set by initStatic and cleared by onDestroyStatic, the AppsFlyer hook, and the string
 * pairs taken from launch extras.
 */
package com.selvotro.google;

import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.selvotro.common.AppsFlyerInterface;
import com.selvotro.common.PushNotificationInterface;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static Cocos2dxActivity mActivity = null;
    private static final boolean debug = false;
    private static AppsFlyerInterface appsFlyerInterface;
    /**
     * Flat list of alternating keys and values; for example, extras {id:"7"} give ["id","7"]. It
     * is null when there are no extras or after clearing.
     */
    private static List<String> lastReceivedMessage;

    // send received notification to PushNotification plugin
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The plugin class is resolved by name for each message; when it cannot be loaded, the
        // message is ignored.
        PushNotificationInterface pni = newPluginInstance("com.selvotro.skylore.PushNotification");
        if(pni != null) {

            Map<String, String> data = remoteMessage.getData();

            String body = data.get("body");
            Bundle bundle = new Bundle();
            // Every data entry, including body, is copied, so the plugin receives the whole
            // payload as extras.
            for (String key: data.keySet())
                bundle.putString(key,data.get(key));

            // A missing or empty body builds no notification.
            if (body != null && body.length() > 0) {
                pni.buildPushNotificationAutoId(this, body, bundle);
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        // A token that arrives before initStatic or after onDestroyStatic reaches neither native
        // code nor AppsFlyer.
        if(mActivity != null) {
            MyFirebaseMessagingService.sendTokenToCpp(MyFirebaseMessagingService.mActivity, token, true);

            if (appsFlyerInterface != null) {
                appsFlyerInterface.updateServerUninstallToken(mActivity.getApplicationContext(), token);
            }
        }

    }

    public static void initStatic(Cocos2dxActivity activity) {
        mActivity = activity;
    }

    public static void setAppsflyerInterface(AppsFlyerInterface appsFlyerInt) {
        appsFlyerInterface = appsFlyerInt;
    }

    public static void onDestroyStatic(Cocos2dxActivity activity) {

        // Only the registered activity may clear the state, so destroying an older activity after
        // a newer one has registered keeps the newer one's state.
        if(mActivity != activity)
            return;

        mActivity = null;
        appsFlyerInterface = null;
    }

    /**
     * The token arrives asynchronously in the listener and is sent with refresh false, unlike
     * onNewToken, which passes true.
     */
    static void getRegistrationToken() {

        // FCM Registration Token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "FirebaseMessaging.getInstance().getToken() failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // mActivity is read when the task completes, not when the token was
                        // requested.
                        sendTokenToCpp(MyFirebaseMessagingService.mActivity, token, false);

                    }
                });
    }

    static void sendTokenToCpp(Cocos2dxHelper.Cocos2dxHelperListener c2dxAct, final String token, final boolean refresh) {

        if(MyFirebaseMessagingService.mActivity != null) {

            // The token must be non-null, or getBytes throws.
            final byte[] bytesUTF8 = token.getBytes(StandardCharsets.UTF_8);

            // Without a GL surface view, the token is dropped rather than queued.
            if(MyFirebaseMessagingService.mActivity.getGLSurfaceView() != null) {
                if (c2dxAct != null)
                    c2dxAct.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativePushToken(bytesUTF8, refresh);
                        }
                    });
            }
        }
    }

    public static void clearAllNotifications() {
        if (mActivity == null)
            return;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mActivity);
        notificationManager.cancelAll();
    }

    public static void onExtras(Bundle extras, boolean isSaved) {
        if(extras == null) {
            lastReceivedMessage = null;
            return;
        }

        List<String> received = new ArrayList<String>();

        // Only String values are kept; null values and other types are skipped.
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object value = extras.get(key);
            if (value != null) {
                if (value.getClass() == String.class) {
                    received.add(key);
                    received.add(extras.getString(key));
                }
            }
        }
        lastReceivedMessage = received;
    }

    public static List<String> getStartedPushParameters() {
        // Returns the stored list itself, or null.
        return lastReceivedMessage;
    }

    public static void clearStartedPushParameters() {
        lastReceivedMessage = null;
    }

    public static <T> T newPluginInstance(String className) {
        try {
            Class<?> pluginClass = Class.forName(className);
            // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the
            // caller assigns the result.
            return (T) pluginClass.newInstance();
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "newPluginInstance fail: Class '"+className+"' not found.");
        } catch (IllegalAccessException | ExceptionInInitializerError | InstantiationException e) {
            e.printStackTrace();
        }
        // Reached when loading or instantiation fails; a missing class is logged at info level.
        return null;
    }

    private static native void nativePushToken(byte[] token, boolean refresh);
}
