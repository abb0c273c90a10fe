/*
 * Records each native call made by the game's Java side as one text line, and lets a test set two
 * answers. Each nested shadow replaces one class's native methods with a call to record, which
 * appends a line to the shared calls list. await polls that list while running the main looper.
 * All state (the recorded lines, the release answer and the load failure) belongs to one
 * Application; sync resets it on the first touch after RuntimeEnvironment reports a different
 * Application, so reads and writes pass through sync first.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the C++ game's side of JNI in tests: each native callback is recorded as "Class.method args" (byte arrays
 * decoded as UTF-8). The shadows are registered for every test in robolectric.properties. What a test recorded or set
 * here is dropped when the next test's Application is made (custom shadows get no @Resetter call).
 */
public class NativeCalls {
    /**
     * The Application the stored state belongs to; sync compares it with ==, so each new
     * Application object counts as a new owner.
     */
    private static Object application;
    private static final List<String> recorded = new ArrayList<>();
    /** What the game answers to SelvotroActivity.nativeDestroyFmod. */
    private static boolean fmodReleased;
    /** When set, loading the game's native library fails with this message. */
    private static String missingLibrary;

    /**
     * Locks the NativeCalls class, while calls runs it under the list's own monitor. Nothing here
     * takes the class lock first and the list lock second, so the two cannot deadlock.
     */
    private static synchronized void sync() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            recorded.clear();
            fmodReleased = false;
            missingLibrary = null;
        }
    }

    /**
     * A view over recorded: each method takes this list's monitor, runs sync, then delegates.
     * add(E) and clear() come from AbstractList and reach add(int, E) and remove(int). set is not
     * overridden, so replacing an entry throws UnsupportedOperationException. Iterating needs an
     * outer synchronized (calls), as in await, because AbstractList's iterator calls get and size
     * one at a time.
     */
    public static final List<String> calls = new AbstractList<String>() {
        @Override
        public String get(int index) {
            synchronized (this) { sync(); return recorded.get(index); }
        }

        @Override
        public int size() {
            synchronized (this) { sync(); return recorded.size(); }
        }

        @Override
        public void add(int index, String call) {
            synchronized (this) { sync(); recorded.add(index, call); }
        }

        @Override
        public String remove(int index) {
            synchronized (this) { sync(); return recorded.remove(index); }
        }
    };

    /**
     * sync must come first. Otherwise the first recorded call of a new test would see the changed
     * Application after the value was set, and reset it to false.
     */
    public static void answerFmodRelease(boolean released) {
        sync();
        fmodReleased = released;
    }

    /**
     * Every later onLoadNativeLibraries in this test throws UnsatisfiedLinkError with this
     * message, and null turns the failure off. sync comes first for the same reason as in
     * answerFmodRelease.
     */
    public static void failLibraryLoad(String message) {
        sync();
        missingLibrary = message;
    }

    /**
     * Joins call and args with single spaces. Byte arrays become UTF-8 text; everything else goes
     * through StringBuilder.append(Object), so null gives "null" and a list prints as [a, b].
     * Example: record("FacebookLogin.nativeLoginComplete", true, 0, "ok".getBytes(UTF_8)) stores
     * "FacebookLogin.nativeLoginComplete true 0 ok".
     */
    static void record(String call, Object... args) {
        StringBuilder entry = new StringBuilder(call);
        for (Object arg : args)
            entry.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : arg);
        // Going through calls takes the list lock and the reset check; AbstractList.add appends at
        // size().
        calls.add(entry.toString());
    }

    /** Runs the main looper until a call starting with prefix has arrived (other threads may make it), and returns it. */
    public static String await(String prefix) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep each, so a call that never arrives
        // fails after roughly 10 seconds or more.
        for (int i = 0; i < 1000; i++) {
            // Runs the tasks queued on the main looper, so lines recorded by main-thread callbacks
            // are present before the scan.
            shadowOf(Looper.getMainLooper()).idle();
            // The list's monitor keeps other threads' appends out while the iterator walks it. The
            // oldest matching line is returned and stays in the list, so a second await with the
            // same prefix gives the same line unless the test removes it.
            synchronized (calls) {
                for (String call : calls)
                    if (call.startsWith(prefix))
                        return call;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no native call " + prefix + " in " + calls);
    }

    /** An activity has one shadow, so the engine's and SelvotroActivity's shadows are one line of classes. */
    @Implements(className = "org.cocos2dx.lib.Cocos2dxActivity")
    public static class Engine extends ShadowActivity {
        @Implementation
        protected void onLoadNativeLibraries() {
            // Nothing is loaded here. sync first drops a failure set in an earlier test before it
            // is checked.
            sync();
            if (missingLibrary != null)
                throw new UnsatisfiedLinkError(missingLibrary);
        }
    }

    @Implements(className = "com.selvotro.selvotro_ext.SelvotroActivity")
    public static class Selvotro extends Engine {
        @Implementation
        protected static boolean nativeDestroyFmod() {
            // record runs sync before fmodReleased is read, so the answer is false in any test
            // that did not call answerFmodRelease.
            record("SelvotroActivity.nativeDestroyFmod");
            return fmodReleased;
        }
    }

    @Implements(className = "org.fmod.FMOD")
    public static class Fmod {
        @Implementation
        protected static void close() { record("FMOD.close"); }
    }

    @Implements(className = "com.selvotro.skylore.PushPermissions")
    public static class Push {
        @Implementation
        protected void nativePushRequestPermissionsResult(boolean granted) { record("PushPermissions.nativePushRequestPermissionsResult", granted); }
    }

    @Implements(className = "com.selvotro.google.MyFirebaseMessagingService")
    public static class Messaging {
        @Implementation
        protected static void nativePushToken(byte[] token, boolean refresh) { record("MyFirebaseMessagingService.nativePushToken", token, refresh); }
    }

    @Implements(className = "com.selvotro.google.GoogleInAppReview")
    public static class Review {
        @Implementation
        protected static void nativeComplete() { record("GoogleInAppReview.nativeComplete"); }
    }

    @Implements(className = "com.selvotro.google.GoogleInterfaceWrapper")
    public static class Google {
        @Implementation
        protected static void nativeAdvertisingIdInfo(String advertisingId) { record("GoogleInterfaceWrapper.nativeAdvertisingIdInfo", advertisingId); }
    }

    @Implements(className = "com.selvotro.google.GooglePlayBilling")
    public static class Billing {
        @Implementation
        protected static void nativeConnectionStateChanged(int state) { record("GooglePlayBilling.nativeConnectionStateChanged", state); }
        /**
         * Lists are recorded by their toString: a response code 0 with an empty list gives
         * "GooglePlayBilling.nativePurchasesUpdated 0 []".
         */
        @Implementation
        protected static void nativePurchasesUpdated(int responseCode, List<?> purchases) { record("GooglePlayBilling.nativePurchasesUpdated", responseCode, purchases); }
        @Implementation
        protected static void nativeProductDetailsResponse(int responseCode, List<?> details) { record("GooglePlayBilling.nativeProductDetailsResponse", responseCode, details); }
        @Implementation
        protected static void nativePurchaseHistoryResponse(int responseCode, List<?> purchases) { record("GooglePlayBilling.nativePurchaseHistoryResponse", responseCode, purchases); }
        @Implementation
        protected static void nativeConsumeResponse(int responseCode, byte[] token) { record("GooglePlayBilling.nativeConsumeResponse", responseCode, token); }
    }

    @Implements(className = "com.selvotro.google.GooglePlayGamesHelper")
    public static class Games {
        /**
         * A null byte array is not decoded and shows as "null", the same text as a string "null".
         */
        @Implementation
        protected static void nativeSignSucceeded(byte[] authCode, boolean silently) { record("GooglePlayGamesHelper.nativeSignSucceeded", authCode, silently); }
        @Implementation
        protected static void nativeSignCancelled() { record("GooglePlayGamesHelper.nativeSignCancelled"); }
        @Implementation
        protected static void nativeSignSilentlyNeedInteractive() { record("GooglePlayGamesHelper.nativeSignSilentlyNeedInteractive"); }
        @Implementation
        protected static void nativeSignError(int errorCode) { record("GooglePlayGamesHelper.nativeSignError", errorCode); }
        @Implementation
        protected static void nativeSignOutComplete() { record("GooglePlayGamesHelper.nativeSignOutComplete"); }
        @Implementation
        protected static void nativeIsSignedIn(boolean authenticated) { record("GooglePlayGamesHelper.nativeIsSignedIn", authenticated); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.AppsflyerWrapper")
    public static class Appsflyer {
        @Implementation
        protected static void nativeConversionData(List<String> list) { record("AppsflyerWrapper.nativeConversionData", list); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.FacebookLogin")
    public static class Facebook {
        @Implementation
        protected static void nativeLoginComplete(boolean granted, int status, byte[] details) { record("FacebookLogin.nativeLoginComplete", granted, status, details); }
        @Implementation
        protected static void nativeToken(byte[] token) { record("FacebookLogin.nativeToken", token); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.SoftwareKeyboardDialog")
    public static class Keyboard {
        @Implementation
        protected static void nativeKeyboardSend(byte[] text) { record("SoftwareKeyboardDialog.nativeKeyboardSend", text); }
        @Implementation
        protected static void nativeKeyboardTopY(int y) { record("SoftwareKeyboardDialog.nativeKeyboardTopY", y); }
        @Implementation
        protected static void nativeKeyboardTextChanged(byte[] text) { record("SoftwareKeyboardDialog.nativeKeyboardTextChanged", text); }
        @Implementation
        protected static void nativeDismissKeyboard(byte[] text, boolean cancelled) { record("SoftwareKeyboardDialog.nativeDismissKeyboard", text, cancelled); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.MultilineTextDialog")
    public static class Multiline {
        /**
         * Shares its method name with the keyboard shadow, so only the class part of the line
         * tells the two apart for await.
         */
        @Implementation
        protected static void nativeDismissKeyboard(byte[] text, boolean cancelled) { record("MultilineTextDialog.nativeDismissKeyboard", text, cancelled); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.AppMetricaWrapper")
    public static class AppMetrica {
        @Implementation
        protected void AppMetricaIdReceived() { record("AppMetricaWrapper.AppMetricaIdReceived"); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.DevToDevWrapper")
    public static class DevToDev {
        @Implementation
        protected void onDeviceIdReceived(byte[] deviceId) { record("DevToDevWrapper.onDeviceIdReceived", deviceId); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.VKWrapper")
    public static class Vk {
        @Implementation
        protected void onLoginSuccess(byte[] token) { record("VKWrapper.onLoginSuccess", token); }
        @Implementation
        protected void onLoginFailed(byte[] error, int code) { record("VKWrapper.onLoginFailed", error, code); }
        @Implementation
        protected void onTokenExpiredNative() { record("VKWrapper.onTokenExpiredNative"); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.VKIDWrapper")
    public static class VkId {
        @Implementation
        protected void onLoginSuccess(byte[] token) { record("VKIDWrapper.onLoginSuccess", token); }
        @Implementation
        protected void onLoginFailed(byte[] error, int code) { record("VKIDWrapper.onLoginFailed", error, code); }
        @Implementation
        protected void onLogoutSuccess() { record("VKIDWrapper.onLogoutSuccess"); }
        @Implementation
        protected void onLogoutFail(byte[] error) { record("VKIDWrapper.onLogoutFail", error); }
    }

    @Implements(className = "com.selvotro.selvotro_ext.YandexLoginWrapper")
    public static class Yandex {
        @Implementation
        protected void onLoginSuccess(byte[] token) { record("YandexLoginWrapper.onLoginSuccess", token); }
        @Implementation
        protected void onLoginFailed(byte[] error, int code) { record("YandexLoginWrapper.onLoginFailed", error, code); }
    }

    @Implements(className = "com.selvotro.huawei.HuaweiWrapper")
    public static class Huawei {
        @Implementation
        protected void onLoginSuccess(byte[] token) { record("HuaweiWrapper.onLoginSuccess", token); }
        @Implementation
        protected void onLoginFailed(byte[] error, int code) { record("HuaweiWrapper.onLoginFailed", error, code); }
    }

    @Implements(className = "com.selvotro.yoomoney.YooKassaBilling")
    public static class YooKassa {
        /**
         * The token arrives as a String, so it is appended as is rather than decoded from bytes.
         */
        @Implementation
        protected void onBuySuccess(String token, int paymentMethodType) { record("YooKassaBilling.onBuySuccess", token, paymentMethodType); }
        @Implementation
        protected void onBuyCancel() { record("YooKassaBilling.onBuyCancel"); }
        @Implementation
        protected void on3DSecureFail(int code, String description) { record("YooKassaBilling.on3DSecureFail", code, description); }
        @Implementation
        protected void on3DSecureSuccess(boolean cancel) { record("YooKassaBilling.on3DSecureSuccess", cancel); }
    }
}
