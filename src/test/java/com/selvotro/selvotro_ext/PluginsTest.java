/*
 * Robolectric tests for the login, analytics and attribution wrappers the app activity hands out,
 * each checked against the native calls recorded in NativeCalls.calls. Every test starts from a
 * freshly launched activity with its startup calls cleared. Login flows are driven by answering
 * the activity the wrapper starts, through answer, and the Facebook login tests place tokens
 * directly with the token helper. Some tests destroy the activity through the kept controller to
 * check that the wrappers then report null or start nothing.
 */
package com.selvotro.selvotro_ext;

import static game.NativeCalls.calls;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.selvotro.skylore.AppActivity;
import com.selvotro.skylore.StartApp;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    ActivityController<AppActivity> c;
    AppActivity a;

    @Before
    public void start() throws Exception {
        c = StartApp.launch();
        a = c.get();
        // Runs work posted during startup before clearing, so its native calls don't leak into the
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
    }

    /**
     * Answers the latest activity started for result and drains the main looper so the wrapper's
     * callback runs; returns the sent intent so callers can check where it went.
     */
    Intent answer(int code, Intent data) {
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(sent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    static AccessToken token(String... permissions) {
        // Token "T1" with app id "1234", user "u" and the given permissions.
        return new AccessToken("T1", "1234", "u", asList(permissions), null, null, null, null, null, null);
    }

    @Test
    public void appsflyer() throws Exception {
        AppsflyerWrapper af = (AppsflyerWrapper) a.getAppsflyer();
        af.setCustomerUserId("u7");
        // The customer user id goes straight into the SDK's properties.
        assertEquals("u7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        String uid = af.getAppsFlyerUID();
        assertTrue(uid.matches("\\d{13}-\\d+"));
        // The UID matches 13 digits, a dash and more digits, and stays the same on a second call.
        assertEquals(uid, af.getAppsFlyerUID());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("af_status", "Organic");
        data.put("media_source", null);
        data.put("is_first_launch", true);
        af.onConversionDataSuccess(data);
        // The entry with a null value is dropped; the others are flattened to key, value strings
        // in map order.
        assertEquals(asList("AppsflyerWrapper.nativeConversionData [af_status, Organic, is_first_launch, true]"), calls);
        AppsFlyerLib.getInstance().setDebugLog(true);
        Bundle level = new Bundle();
        level.putString("af_level", "7");
        level.putString("af_score", null);
        af.logEvent("af_level_achieved", level);
        boolean sent = false;
        // Polls the SDK's log for up to about 10 s for the event being sent.
        for (int i = 0; i < 100 && !sent; i++, Thread.sleep(100))
            sent = ShadowLog.getLogsForTag("AppsFlyer_6.12.2").stream().anyMatch(l -> l.msg.contains("sendTrackingWithEvent: af_level_achieved"));
        assertTrue(sent);
    }

    @Test
    public void facebookLog() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookLog fb = new FacebookLog(a);
        Bundle p = new Bundle();
        p.putString("level", "5");
        fb.logEvent("e1");
        fb.logEvent("e2", 2.5);
        fb.logEvent("e3", p);
        fb.logEvent("e4", 1.5, p);
        fb.logPurchase(9.99, "USD".getBytes(), p);
        fb.logPurchase(1, "XX".getBytes(), p);
        Bundle push = new Bundle();
        push.putString("fb_push_payload", "{\"campaign\":\"c1\"}");
        fb.logPushNotificationOpen(push, "open".getBytes());
        String events = "";
        // Strips each message's 18-character prefix, the quotes and the fields that change per
        // run, leaving one event per quoted object.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
            if (l.msg.startsWith("Created"))
                events += l.msg.substring(18).replace("\"", "").replaceAll(",_(eventName_md5|logTime|ui|session_id):[^,}]*", "");
        assertEquals("'{_eventName:e1}''{_eventName:e2,_valueToSum:2.5}''{_eventName:e3,level:5}''{_eventName:e4,level:5,_valueToSum:1.5}'"
                + "'{_eventName:fb_mobile_purchase,level:5,fb_currency:USD,_valueToSum:9.99}'"
                + "'{_eventName:fb_mobile_push_opened,fb_push_action:open,fb_push_campaign:c1}'", events);
        // The "XX" purchase is rejected with this log line and produces no event above.
        assertEquals("logPurchase bad currency code=XX", ShadowLog.getLogsForTag("FacebookWrapper").get(0).msg);
        fb.setAutoLogAppEventsEnabled(false);
        fb.setAdvertiserIDCollectionEnabled(false);
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
        fb.setAdvertiserIDCollectionEnabled(true);
        // Auto-logging stays off, and the advertiser id switch follows the last call.
        assertEquals("false true", FacebookSdk.getAutoLogAppEventsEnabled() + " " + FacebookSdk.getAdvertiserIDCollectionEnabled());
    }

    @Test
    public void facebookLogin() {
        FacebookLogin fl = (FacebookLogin) a.startFacebookLogin();
        AccessToken.setCurrentAccessToken(token("public_profile"));
        fl.getToken();
        fl.logout();
        fl.getToken();
        AccessToken.setCurrentAccessToken(token("public_profile"));
        fl.login();
        shadowOf(Looper.getMainLooper()).idle();
        // Canceling the login screen reports code 1.
        assertEquals("com.facebook.FacebookActivity", answer(Activity.RESULT_CANCELED, null).getComponent().getClassName());
        fl.login();
        shadowOf(Looper.getMainLooper()).idle();
        answer(Activity.RESULT_OK, null);
        // getToken reports the current token, then an empty one after logout; an OK answer with no
        // data reports 2 with the SDK's message.
        assertEquals(asList("FacebookLogin.nativeToken T1", "FacebookLogin.nativeToken ", "FacebookLogin.nativeLoginComplete false 1 null",
                "FacebookLogin.nativeLoginComplete false 2 Unexpected call to LoginManager.onActivityResult"), calls);
    }

    @Test
    public void facebookLoginStatusAndGrantedFlag() {
        FacebookLogin fl = (FacebookLogin) a.startFacebookLogin();
        AccessToken.setCurrentAccessToken(token("email"));
        fl.onSuccess(null);
        fl.onCancel();
        AccessToken.setCurrentAccessToken(token("email", "public_profile"));
        fl.onSuccess(null);
        fl.onCancel();
        fl.onError(new FacebookException("boom"));
        AccessToken.setCurrentAccessToken(null);
        fl.onCancel();
        // The flag is true only while the token includes public_profile. onSuccess reports 0,
        // onCancel 1 and onError 2 with its message, and after the token is cleared the flag is
        // false.
        assertEquals(asList("FacebookLogin.nativeLoginComplete false 0 null", "FacebookLogin.nativeLoginComplete false 1 null",
                "FacebookLogin.nativeLoginComplete true 0 null", "FacebookLogin.nativeLoginComplete true 1 null",
                "FacebookLogin.nativeLoginComplete false 2 boom", "FacebookLogin.nativeLoginComplete false 1 null"), calls);
    }

    @Test
    public void vk() {
        VKWrapper vk = (VKWrapper) a.getVkInterface();
        vk.login();
        assertEquals("com.vk.api.sdk.LOGIN", answer(Activity.RESULT_CANCELED, null).getAction());
        vk.login();
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("com.vk.api.sdk.extra.AUTH_ERROR", "denied").putExtra("com.vk.api.sdk.extra.WEB_VIEW_ERROR", -2));
        vk.login();
        answer(Activity.RESULT_OK, new Intent().putExtra("com.vk.api.sdk.extra.ACCESS_TOKEN", "vk1"));
        assertTrue(vk.isLoggedIn());
        vk.logout();
        assertFalse(vk.isLoggedIn());
        vk.onTokenExpired();
        // A canceled login without data fails with an empty message and 0; error extras supply the
        // message and the web-view code.
        assertEquals(asList("VKWrapper.onLoginFailed  0", "VKWrapper.onLoginFailed denied -2", "VKWrapper.onLoginSuccess vk1",
                "VKWrapper.onTokenExpiredNative"), calls);
        c.pause().stop().destroy();
        // Destroying the activity drops the VK interface.
        assertNull(a.getVkInterface());
    }

    @Test
    public void vkId() {
        VKIDWrapper id = (VKIDWrapper) a.getVkIdInterface();
        id.authorize();
        answer(Activity.RESULT_OK, new Intent().putExtra("com.vk.id.extra.TOKEN", "id1"));
        id.refreshToken();
        id.logout();
        id.logout();
        id.refreshToken();
        assertEquals("VKIDWrapper.onLoginSuccess id1", calls.remove(0));
        // refreshToken reports a fresh 36-character token; after logout, a second logout and a
        // refresh fail as not authorized, the refresh with code 6.
        assertTrue(calls.remove(0).matches("VKIDWrapper.onLoginSuccess [-0-9a-f]{36}"));
        assertEquals(asList("VKIDWrapper.onLogoutSuccess", "VKIDWrapper.onLogoutFail Not authorized", "VKIDWrapper.onLoginFailed Not authorized 6"), calls);
        c.pause().stop().destroy();
        id.authorize();
        // After destroy, authorize starts nothing.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void vkIdErrorCodes() {
        String[] fails = {"Canceled", "FailedApiCall", "FailedOAuth", "FailedOAuthState", "FailedRedirectActivity", "NoBrowserAvailable"};
        for (int code = 0; code < fails.length; code++) {
            a.getVkIdInterface().authorize();
            answer(Activity.RESULT_CANCELED, new Intent().putExtra("com.vk.id.extra.FAIL", fails[code]).putExtra("com.vk.id.extra.DESCRIPTION", "d"));
            // Each fail name maps to its index as the error code, from Canceled at 0 to
            // NoBrowserAvailable at 5.
            assertEquals("VKIDWrapper.onLoginFailed d " + code, calls.remove(0));
        }
    }

    @Test
    public void yandex() {
        a.getYandexLogin().login();
        assertEquals("com.yandex.authsdk.LOGIN", answer(Activity.RESULT_OK, new Intent().putExtra("com.yandex.authsdk.extra.TOKEN", "ya1")).getAction());
        a.getYandexLogin().login();
        answer(Activity.RESULT_CANCELED, null);
        // A canceled login reports Cancelled with code 0.
        assertEquals(asList("YandexLoginWrapper.onLoginSuccess ya1", "YandexLoginWrapper.onLoginFailed Cancelled 0"), calls);
    }

    @Test
    public void yandexErrorCodeOrder() {
        String[][] errors = {{"access_denied", "connection.error"}, {"access_denied", "security.error"}, {"access_denied", "jwt.authorization.error"}, {"access_denied"}, {"x"}};
        // A later specific error decides the code even after access_denied, giving 1, 2 and 3;
        // access_denied alone gives 0 and an unknown error gives -1. The message is the exception
        // text with the errors joined by ", ".
        int[] codes = {1, 2, 3, 0, -1};
        for (int i = 0; i < codes.length; i++) {
            a.getYandexLogin().login();
            answer(Activity.RESULT_OK, new Intent().putExtra("com.yandex.authsdk.extra.ERRORS", errors[i]));
            assertEquals("YandexLoginWrapper.onLoginFailed com.yandex.authsdk.YandexAuthException: " + String.join(", ", errors[i]) + " " + codes[i], calls.remove(0));
        }
    }

    @Test
    public void appMetrica() {
        AppMetricaWrapper m = (AppMetricaWrapper) a.getAppMetrica();
        // getAppMetrica hands back the same instance on each call.
        assertSame(m, a.getAppMetrica());
        Bundle b = new Bundle();
        b.putInt("n", 3);
        b.putIntArray("dropped", new int[1]);
        m.customEvent("level", b);
        m.customEvent("start");
        m.currencyAccrual("gems", 5, true);
        m.inAppPurchase("p1", "pack", 1, 99, "RUB");
        m.realPayment("pay1", 1.99f, "gems100", "USD");
        m.setUserDataInt("lvl", 3);
        m.clearUserData();
        m.flush();
        // The calls only run; the id is empty in this environment.
        assertEquals("", m.getAppMetricaId());
    }

    @Test
    public void devToDev() {
        a.getDevToDev();
        a.getDevToDev();
        // Two getDevToDev calls yield a single device-id report, and its id equals the one saved
        // in the devtodev preferences.
        assertEquals(asList("DevToDevWrapper.onDeviceIdReceived " + a.getSharedPreferences("devtodev", 0).getString("device_id", null)), calls);
    }
}
