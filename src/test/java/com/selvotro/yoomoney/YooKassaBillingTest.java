/*
 * Checks the YooKassa plugin's payment flow. buy starts the tokenize activity and confirmation
 * starts a confirmation activity, each under its own request code. Results fed back through the
 * activity reach onActivityResult, which records native callbacks in calls. Extras are read with
 * the key prefix held in X. Each test launches the app, takes its YooKassa interface and clears
 * calls.
 */
package com.selvotro.yoomoney;

import static game.NativeCalls.calls;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvotro.common.YooKassaInterface;
import com.selvotro.skylore.AppActivity;
import com.selvotro.skylore.StartApp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class YooKassaBillingTest {
    static final String X = "ru.yoomoney.sdk.kassa.payments.extra.";
    AppActivity a;
    YooKassaInterface y;

    @Before
    public void start() throws Exception {
        a = StartApp.launch().get();
        y = a.getYooKassa();
        calls.clear();
    }

    @Test
    public void buyAndConfirmThroughActivity() {
        // buy takes a method mask, amount, currency, title and a second text. Mask 7 requests
        // YOO_MONEY and BANK_CARD, and the amount appears as "99.9".
        y.buy(1 | 2 | 4, 99.9, "RUB", "Gems", "100 gems");
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(826814405, r.requestCode);
        assertEquals("ru.yoomoney.sdk.kassa.payments.TOKENIZE", r.intent.getAction());
        assertEquals("99.9 RUB Gems", r.intent.getStringExtra(X + "AMOUNT") + " " + r.intent.getStringExtra(X + "CURRENCY") + " " + r.intent.getStringExtra(X + "TITLE"));
        assertArrayEquals(new String[] {"YOO_MONEY", "BANK_CARD"}, r.intent.getStringArrayExtra(X + "PAYMENT_METHOD_TYPES"));
        // A successful tokenize result reports the token and the method as an index: "SBP" becomes
        // 4, the same index confirmation uses for SBP.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(X + "PAYMENT_TOKEN", "tok").putExtra(X + "PAYMENT_METHOD_TYPE", "SBP"));
        // Confirmation type 2 selects BANK_CARD. Result code 1 then reports the error code and
        // description as a 3-D Secure failure.
        y.confirmation("https://bank/3ds", 2);
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(166156998, r.requestCode);
        assertEquals("https://bank/3ds BANK_CARD", r.intent.getStringExtra(X + "CONFIRMATION_URL") + " " + r.intent.getStringExtra(X + "PAYMENT_METHOD_TYPE"));
        shadowOf(a).receiveResult(r.intent, 1, new Intent().putExtra(X + "ERROR_CODE", 5).putExtra(X + "ERROR_DESCRIPTION", "declined"));
        // A direct cancelled result for the buy code is claimed (true) and reports onBuyCancel.
        assertTrue(y.onActivityResult(826814405, Activity.RESULT_CANCELED, null));
        assertEquals(asList("YooKassaBilling.onBuySuccess tok 4", "YooKassaBilling.on3DSecureFail 5 declined", "YooKassaBilling.onBuyCancel"), calls);
    }

    @Test
    public void maskBitsConfirmationTypesAndResultCodes() {
        // Mask 2 alone adds no method, 8 adds SBERBANK and 16 adds SBP. 31 gives all four in a
        // fixed order.
        int[] masks = {0, 2, 8, 16, 31};
        String[] methods = {"[]", "[]", "[SBERBANK]", "[SBP]", "[YOO_MONEY, BANK_CARD, SBERBANK, SBP]"};
        for (int i = 0; i < masks.length; i++) {
            y.buy(masks[i], 1, "RUB", "t", "s");
            assertEquals(methods[i], Arrays.toString(shadowOf(a).getNextStartedActivityForResult().intent.getStringArrayExtra(X + "PAYMENT_METHOD_TYPES")));
        }
        // Types map as 0 YOO_MONEY, 2 BANK_CARD, 3 SBERBANK and 4 SBP. Types 1 and 5 start no
        // activity, so the next started result is null.
        String[] types = {"YOO_MONEY", null, "BANK_CARD", "SBERBANK", "SBP", null};
        for (int t = 0; t < types.length; t++) {
            y.confirmation("u", t);
            IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(types[t], r == null ? null : r.intent.getStringExtra(X + "PAYMENT_METHOD_TYPE"));
        }
        // An OK buy result without data counts as a cancel. For confirmation, OK reports
        // on3DSecureSuccess false and CANCELED reports true. Code 1 without data fails with code 0
        // and empty text, and an unknown request code is not claimed.
        y.onActivityResult(826814405, Activity.RESULT_OK, null);
        y.onActivityResult(166156998, Activity.RESULT_OK, null);
        y.onActivityResult(166156998, Activity.RESULT_CANCELED, null);
        y.onActivityResult(166156998, 1, null);
        assertFalse(y.onActivityResult(8888, Activity.RESULT_OK, null));
        assertEquals(asList("YooKassaBilling.onBuyCancel", "YooKassaBilling.on3DSecureSuccess false", "YooKassaBilling.on3DSecureSuccess true",
                "YooKassaBilling.on3DSecureFail 0 "), calls);
    }
}
