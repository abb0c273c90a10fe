/*
 * Robolectric tests for the push service, billing, game sign-in, advertising id, in-app review and
 * analytics wrappers, each checked against the native calls recorded in NativeCalls. idle and
 * calls are the shared tools. idle pumps the main looper while real time passes, so work finished
 * on background threads can post back, and calls reads the recorded calls with a given prefix.
 * Most tests launch the app through StartApp first. The push and billing tests also call service
 * and listener methods directly to act as the SDK would.
 */
package com.selvotro.google;

import static java.util.Collections.frequency;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.firebase.messaging.RemoteMessage;
import com.selvotro.skylore.AppActivity;
import com.selvotro.skylore.StartApp;

import game.NativeCalls;

import java.lang.reflect.Constructor;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    /**
     * Runs ms/10 rounds of draining the main looper and then sleeping 10 ms, e.g. idle(100) gives
     * ten rounds; below 10 ms it does nothing.
     */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        // Iterates over a copy so calls appended by other threads meanwhile don't disturb the
        // loop; each match is returned without its prefix, e.g. " 1" for
        // "GooglePlayBilling.nativeConnectionStateChanged 1".
        for (String call : new ArrayList<>(NativeCalls.calls))
            if (call.startsWith(prefix))
                found.add(call.substring(prefix.length()));
        return found;
    }

    // Push notifications: split at the first newline, no notification without "body", onExtras keeps Strings only.
    @Test
    public void pushMessageShowsNotificationWithExtras() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("body", "Hello").build());
        // Advances the clock 1 ms between the two messages expected to be shown.
        SystemClock.sleep(1);
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("body", "Sale\nToday\nonly").addData("offer", "7").build());
        // Neither a message without body nor one with an empty body should produce a notification.
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("title", "x").build());
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("body", "").build());
        Set<String> shown = new HashSet<>();
        Intent tap = null;
        for (Notification n : shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications()) {
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            tap = shadowOf(n.contentIntent).getSavedIntent();
        }
        // The body's first line is the title and the rest is the text, so "Hello" gives an empty
        // text.
        assertEquals(new HashSet<>(Arrays.asList("Hello|", "Sale|Today\nonly")), shown);
        // tap holds the intent of the last notification looped over; its extras below show it is
        // the second message's.
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        Bundle extras = tap.getExtras();
        extras.putInt("n", 1);
        extras.putCharSequence("cs", new SpannableString("s"));
        extras.putString("none", null);
        // The added int, CharSequence and null entries must all be dropped, leaving the two String
        // pairs flattened as key, value.
        MyFirebaseMessagingService.onExtras(extras, false);
        List<String> kept = MyFirebaseMessagingService.getStartedPushParameters();
        Map<String, String> pairs = new HashMap<>();
        for (int i = 0; i < kept.size(); i += 2)
            pairs.put(kept.get(i), kept.get(i + 1));
        assertEquals(4, kept.size());
        assertEquals(Map.of("body", "Sale\nToday\nonly", "offer", "7"), pairs);
        MyFirebaseMessagingService.onExtras(null, true);
        assertNull(MyFirebaseMessagingService.getStartedPushParameters());
    }

    // Push token: the start asks for a token (fails here without Play services, logged); a new token reaches native on the GL thread.
    @Test
    public void newPushTokenReachesNativeOnGlThread() throws Exception {
        AppActivity activity = StartApp.launch().get();
        // Waits up to 1000 rounds of 10 ms for the token request's log line.
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("MyFirebaseMsgService").isEmpty(); i++)
            idle(10);
        assertEquals("FirebaseMessaging.getInstance().getToken() failed", ShadowLog.getLogsForTag("MyFirebaseMsgService").get(0).msg);
        CountDownLatch gl = new CountDownLatch(1);
        // Blocks the GL thread until the latch opens, so a report queued for it can't run yet.
        activity.runOnGLThread(() -> {
            try {
                gl.await();
            } catch (InterruptedException ignored) {
            }
        });
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("tok-1");
        idle(100);
        // No report after 100 ms while the GL thread is blocked shows the token goes through that
        // thread.
        assertEquals(List.of(), calls("MyFirebaseMessagingService.nativePushToken"));
        gl.countDown();
        assertEquals("MyFirebaseMessagingService.nativePushToken tok-1 true", NativeCalls.await("MyFirebaseMessagingService.nativePushToken"));
    }

    /**
     * Finds live threads whose class is declared inside GooglePlayBilling; the test diffs these
     * sets to count the threads each round starts.
     */
    static Set<Thread> consumeThreads() {
        Set<Thread> found = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getEnclosingClass() == GooglePlayBilling.class)
                found.add(thread);
        return found;
    }

    // Billing against the served SDK (billing unavailable here) and as the SDK would answer; rules on launch and consume.
    @Test
    public void billingAnswersReachNative() throws Exception {
        GooglePlayBilling billing = new GooglePlayBilling(StartApp.launch().get());
        billing.queryDetailsAsync(List.of("gem"));
        billing.consume("early");
        billing.queryPurchaseHistory();
        assertFalse(billing.launchBillingFlow("gem", "acc"));
        idle(100);
        // Before connect, queries, consume and launch reach native with nothing, and launch
        // returns false.
        assertEquals(List.of(), calls("GooglePlayBilling."));
        billing.connect();
        idle(100);
        // connect makes two state reports, 1 then 0.
        assertEquals(List.of(" 1", " 0"), calls("GooglePlayBilling.nativeConnectionStateChanged"));
        billing.queryDetailsAsync(List.of("gem", "gold"));
        billing.queryPurchaseHistory();
        assertEquals("GooglePlayBilling.nativeProductDetailsResponse -1 []", NativeCalls.await("GooglePlayBilling.nativeProductDetailsResponse"));
        assertEquals("GooglePlayBilling.nativePurchaseHistoryResponse -1 []", NativeCalls.await("GooglePlayBilling.nativePurchaseHistoryResponse"));
        assertFalse(billing.launchBillingFlow("gem", "acc"));
        // ProductDetails has no public constructor, so reflection builds one from its JSON.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        billing.onProductDetailsResponse(BillingResult.newBuilder().build(), QueryProductDetailsResult.create(
                List.of(details.newInstance("{\"productId\":\"gem\",\"type\":\"inapp\"}")),
                List.of(UnfetchedProduct.fromJson("{\"productId\":\"old\",\"type\":\"inapp\",\"statusCode\":1}"))));
        // Index 1 is the directly fed response; index 0 was the -1 answer above.
        assertTrue(calls("GooglePlayBilling.nativeProductDetailsResponse").get(1).startsWith(" 0 [ProductDetails{"));
        assertTrue(billing.launchBillingFlow("gem", "acc"));
        // Only products in the last details response can launch: "gem" was fetched and "old" came
        // back unfetched.
        assertFalse(billing.launchBillingFlow("old", "acc"));
        assertEquals("GooglePlayBilling.nativePurchasesUpdated -1 null", NativeCalls.await("GooglePlayBilling.nativePurchasesUpdated"));
        List<String> told = new ArrayList<>();
        // Each round feeds consume answers for "tok". The first round's eight codes start no
        // thread. The second round's three codes start three threads even without a new consume
        // call, and the third round's four identical answers also start three. The answer for
        // "never", a token never passed to consume, adds none.
        int[][] rounds = {{0, 1, 3, 4, 5, 7, 8, -2}, {2, 12, -1}, {6, 6, 6, 6}};
        int[] retries = {0, 3, 3};
        for (int r = 0; r < 3; r++) {
            if (r != 1)
                billing.consume("tok");
            Set<Thread> scheduled = consumeThreads();
            for (int code : rounds[r]) {
                billing.onConsumeResponse(BillingResult.newBuilder().setResponseCode(code).build(), "tok");
                told.add(" " + code + " tok");
            }
            billing.onConsumeResponse(BillingResult.newBuilder().setResponseCode(6).build(), "never");
            told.add(" 6 never");
            Set<Thread> started = consumeThreads();
            started.removeAll(scheduled);
            assertEquals(retries[r], started.size());
        }
        // Besides echoing each answer above in order, the started threads must together add eight
        // more "-1 tok" reports.
        told.addAll(Collections.nCopies(8, " -1 tok"));
        for (int i = 0; i < 60 && calls("GooglePlayBilling.nativeConsumeResponse").size() < told.size(); i++)
            idle(1000);
        assertEquals(told, calls("GooglePlayBilling.nativeConsumeResponse"));
        // Every started thread must have ended by then.
        assertEquals(Set.of(), consumeThreads());
    }

    // Play Games: the three sign-in outcomes, a failed task's status code, achievements after sign-in.
    @Test
    public void playGamesSignInAndAchievements() throws Exception {
        AppActivity activity = StartApp.launch().get();
        GooglePlayGamesHelper games = ((GoogleInterfaceWrapper) activity.getGoogleInterface()).getGooglePlayGamesHelper();
        games.isSignedIn();
        games.signInSilently();
        games.showAchievements();
        idle(50);
        // Before any sign-in, these calls start no activity, so no achievements screen opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
        int[] answers = {Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER, Activity.RESULT_OK};
        for (int answer : answers) {
            games.signInInteractive();
            idle(50);
            Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.google.android.gms.games.SIGN_IN", signIn.getAction());
            // The status-code extra 7 shows up only for the RESULT_FIRST_USER answer, as
            // "nativeSignError 7".
            shadowOf(activity).receiveResult(signIn, answer, new Intent().putExtra("com.google.android.gms.games.extra.STATUS_CODE", 7));
            idle(50);
        }
        games.isSignedIn();
        games.signInSilently();
        games.unlockAchievement("first_win");
        games.unlockAchievement("boss");
        games.showAchievements();
        idle(50);
        games.signOut();
        idle(50);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.getAction());
        assertArrayEquals(new String[] {"first_win", "boss"}, shown.getStringArrayExtra("com.google.android.gms.games.extra.UNLOCKED"));
        // The random 36-character ids are replaced with ID; the boolean after ID is false for the
        // interactive sign-in and true for the later silent one.
        assertEquals(List.of("nativeIsSignedIn false", "nativeSignSilentlyNeedInteractive", "nativeSignCancelled", "nativeSignError 7",
                "nativeSignSucceeded ID false", "nativeIsSignedIn true", "nativeSignSucceeded ID true", "nativeSignOutComplete"),
                Arrays.asList(String.join("\n", calls("GooglePlayGamesHelper.")).replaceAll("[0-9a-f-]{36}", "ID").split("\n")));
    }

    // Advertising id, review, analytics: no advertising id here, one review completion, analytics calls run (Firebase collects nothing here).
    @Test
    public void advertisingIdReviewAndAnalytics() throws Exception {
        AppActivity activity = StartApp.launch().get();
        activity.getGoogleInterface().getAdvertisingIdInfo();
        // Trailing space: the id arrives empty here.
        assertEquals("GoogleInterfaceWrapper.nativeAdvertisingIdInfo ", NativeCalls.await("GoogleInterfaceWrapper.nativeAdvertisingIdInfo"));
        new GoogleInAppReview(activity).start();
        NativeCalls.await("GoogleInAppReview.nativeComplete");
        idle(500);
        // Checks after an extra 500 ms that completion was reported only once.
        assertEquals(1, frequency(NativeCalls.calls, "GoogleInAppReview.nativeComplete"));
        Bundle level = new Bundle();
        level.putString("level", "5");
        activity.getFirebaseAnalytics().setUserId("user-1");
        activity.getFirebaseAnalytics().setUserProperty("tier", "gold");
        activity.getFirebaseAnalytics().logEvent("level_up", level);
        idle(100);
    }
}
