/*
 * Drives the game's text input dialogs through Utils and checks the callbacks they send to native
 * code, which NativeCalls records as strings in calls. Each test starts the app, binds utils to
 * the activity and empties calls, then idles the main looper so posted dialog work runs before the
 * latest dialog's edit_text is read. The single-line dialog is shown with text, a mode, a length
 * limit, a send flag and a placeholder. The multiline dialog takes text, a limit and a
 * placeholder. A limit of -1 keeps the text whole and 0 empties it. Assertions compare the exact
 * ordered list of recorded calls, so a missing or extra callback fails.
 */
package com.selvotro.selvotro_ext;

import static android.text.InputType.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selvotro.skylore.AppActivity;
import com.selvotro.skylore.StartApp;

import game.NativeCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextDialogsTest {
    /**
     * Prefixes of the recorded call strings. K has no trailing space, so K + "TopY" and K +
     * "TextChanged" form call names. D and M end in a space and are followed by the text and then
     * true for a cancelled close or false for an accepted one.
     */
    private static final String K = "SoftwareKeyboardDialog.nativeKeyboard", D = "SoftwareKeyboardDialog.nativeDismissKeyboard ",
            M = "MultilineTextDialog.nativeDismissKeyboard ";
    /**
     * Back is acted on at key up: in multiLineInput a key down alone records nothing.
     */
    private static final KeyEvent BACK_UP = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    private ActivityController<AppActivity> app;
    private Utils utils = new Utils();

    @Before
    public void start() throws Exception {
        app = StartApp.launch();
        utils.init(app.get());
        NativeCalls.calls.clear();
    }

    private static byte[] b(String text) {
        return text.getBytes(UTF_8);
    }

    /**
     * Idling lets the posted show run. TopY calls are dropped because their value depends on the
     * laid-out window height, which singleLineInput checks on its own.
     */
    private static EditText shown() {
        shadowOf(Looper.getMainLooper()).idle();
        NativeCalls.calls.removeIf(call -> call.startsWith(K + "TopY"));
        return ShadowDialog.getLatestDialog().findViewById(R.id.edit_text);
    }

    // Single-line dialog with first-letter capital (mode 5), quiet initial fill, limit and top Y.
    @Test
    public void singleLineInput() {
        // Setting a placeholder and dismissing with no dialog open records nothing: the first
        // assertion finds only the TopY call.
        utils.KeyboardSetTextPlaceholder(b("x"));
        utils.KeyboardDismiss();
        // Mode 5 capitalises the first letter, so "ab" shows as "Ab" with a limit of 4. The hint
        // comes from this placeholder argument, not from the earlier "x".
        utils.KeyboardShow(b("ab"), 5, 4, true, b("Name"));
        shadowOf(Looper.getMainLooper()).idle();
        int height = ShadowDialog.getLatestDialog().getWindow().getDecorView().getHeight();
        assertTrue(height > 0);
        // The reported top is 470 minus the dialog's decor height, so a height of 120 gives TopY
        // 350. The initial fill sends no TextChanged.
        assertEquals(List.of(K + "TopY " + (470 - height)), NativeCalls.calls);
        EditText edit = shown();
        assertEquals("Ab Name", edit.getText() + " " + edit.getHint());
        // Setting "xyzzy" is cut to the limit of 4, leaving "xyzz" with the cursor at its end. Two
        // TextChanged calls follow: first the cut text, then the capitalised "Xyzz".
        edit.setText("xyzzy");
        assertEquals(4, edit.getSelectionStart());
        // A placeholder set while the dialog is open replaces its hint. The dismiss then reports
        // the text with true.
        utils.KeyboardSetTextPlaceholder(b("Nick"));
        utils.KeyboardDismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing after the dismiss adds no second close call.
        app.pause();
        assertEquals("Nick", edit.getHint().toString());
        assertEquals(List.of(K + "TextChanged xyzz", K + "TextChanged Xyzz",
                D + "Xyzz true"), NativeCalls.calls);
    }

    // Input type by mode (unknown: plain text) and the action for the send flag.
    @Test
    public void inputTypeByModeAndAction() {
        // Expected class bits for modes 0 to 6. Index 6 is checked with mode 9, an unknown mode,
        // which falls back to plain text.
        int[] types = {TYPE_CLASS_TEXT, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, TYPE_CLASS_NUMBER,
                TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD,
                TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES, TYPE_CLASS_TEXT};
        for (int mode = 0; mode < types.length; mode++) {
            // Even modes pass the send flag, so they expect IME_ACTION_SEND; odd modes expect
            // IME_ACTION_DONE.
            utils.KeyboardShow(b("q"), mode == 6 ? 9 : mode, -1, mode % 2 == 0, b(""));
            EditText edit = shown();
            // Mode 5 capitalises "q" to "Q", and the number mode 2 drops the letter, leaving empty
            // text.
            assertEquals(mode == 5 ? "Q" : mode == 2 ? "" : "q", edit.getText().toString());
            assertEquals(types[mode] | TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
            assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | (mode % 2 == 0 ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE), edit.getImeOptions());
        }
    }

    // Send keeps the dialog; Done and the button close it accepted, back cancelled; first close decides.
    @Test
    public void sendVersusDone() {
        utils.KeyboardShow(b("hi"), 0, -1, true, b(""));
        EditText edit = shown();
        // Send reports the text and keeps the dialog open. The next recorded call is TextChanged
        // with empty text, so the field is emptied after sending, and appending "yo" leaves "yo".
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        edit.append("yo");
        // Done closes accepted, recorded as "yo false".
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        utils.KeyboardShow(b("ok"), 0, -1, false, b(""));
        shown();
        // The send button also closes accepted ("ok false"), and the pause and resume after it add
        // nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.end_data_send_button).performClick();
        app.pause().resume();
        // Limit 0 empties "no", so back on key up reports empty text with true.
        utils.KeyboardShow(b("no"), 0, 0, false, b(""));
        shown().dispatchKeyEventPreIme(BACK_UP);
        utils.KeyboardShow(b("out"), 0, -1, false, b(""));
        shown();
        // Cancelling the dialog reports true. The later global layout pass records no TopY, so the
        // closed dialog no longer reports its position.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        app.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of(K + "Send hi", K + "TextChanged ", K + "TextChanged yo",
                D + "yo false", D + "ok false", D + " true", D + "out true"),
                NativeCalls.calls);
    }

    // Multi-line dialog: limit, done, back on key up, pause; the first close decides.
    @Test
    public void multiLineInput() {
        // Limit 5 cuts "hello world" to "hello", and the appended "!" is rejected because the text
        // is already at the limit.
        utils.MultilineTextDialogShow(b("hello world"), 5, b("Story"));
        EditText edit = shown();
        edit.append("!");
        assertEquals("hello Story", edit.getText() + " " + edit.getHint());
        // Done closes accepted; the back key up and the pause and resume after it add nothing, as
        // the check after the next key down shows.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit.dispatchKeyEventPreIme(BACK_UP);
        app.pause().resume();
        utils.MultilineTextDialogShow(b("one\ntwo"), -1, b(""));
        edit = shown();
        // A key down alone closes nothing, so only the first dialog's call has been recorded here.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(M + "hello false"), NativeCalls.calls);
        edit.dispatchKeyEventPreIme(BACK_UP);
        // Limit 0 empties "x", and pausing the activity closes this open dialog cancelled, giving
        // " true".
        utils.MultilineTextDialogShow(b("x"), 0, b(""));
        shown();
        app.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(M + "hello false", M + "one\ntwo true", M + " true"), NativeCalls.calls);
    }
}
