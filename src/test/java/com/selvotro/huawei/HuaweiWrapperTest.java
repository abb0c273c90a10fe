/*
 * Drives the sign-in wrapper through the launched activity's result path. One sign-in launch is
 * answered three times: with a token, with a status code and with no data, and the native reports
 * are checked in order. A result for a different registry launcher must reach its own callback and
 * add no native call, and logout adds none either.
 */
package com.selvotro.huawei;

import static game.NativeCalls.calls;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import com.selvotro.common.HuaweiInterface;
import com.selvotro.skylore.AppActivity;
import com.selvotro.skylore.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class HuaweiWrapperTest {
    @Test
    public void signInResultsThroughActivity() throws Exception {
        AppActivity a = StartApp.launch().get();
        // Drops native calls made during startup so the list holds only this test's.
        calls.clear();
        HuaweiInterface h = a.getHuawei();
        h.login();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(8888, r.requestCode);
        assertEquals("com.huawei.hms.account.SIGN_IN", r.intent.getAction());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "hw1"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, new Intent().putExtra("status_code", 2005));
        // With no data at all, the test expects failure with 2012 as both message and code.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        List<ActivityResult> other = new ArrayList<>();
        a.getActivityResultRegistry().register("other", new ActivityResultContracts.StartActivityForResult(), other::add).launch(new Intent("other"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 7, null);
        h.logout();
        assertEquals(7, other.get(0).getResultCode());
        assertEquals(asList("HuaweiWrapper.onLoginSuccess hw1", "HuaweiWrapper.onLoginFailed 2005 2005", "HuaweiWrapper.onLoginFailed 2012 2012"), calls);
    }
}
