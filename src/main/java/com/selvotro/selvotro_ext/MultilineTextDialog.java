/*
 * Shows a full-screen, untitled dialog with a multi-line edit box and reports the final text to
 * native code when it closes. show resets the box and opens the dialog. hideAndDismiss closes it
 * on a Done or Send action, on a Back key release reported by the edit text, or when an activity
 * pauses. onDismiss then passes the text and a cancelled flag to nativeDismissKeyboard. _cancelled
 * starts true on each show, so a dismiss that bypasses hideAndDismiss is reported as a
 * cancellation.
 */
package com.selvotro.selvotro_ext;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class MultilineTextDialog
        implements DialogInterface.OnDismissListener, SoftwareKeyboardEditText.KeyImeChange, TextView.OnEditorActionListener, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "MultilineTextDialog";

    private boolean _cancelled;
    /**
     * Makes hideAndDismiss act once per show. Only the first close after show sets _cancelled and
     * dismisses; later calls, such as a pause right after Done, do nothing.
     */
    private boolean _dialog_is_active = false;
    private final Dialog _dialog;
    private final SoftwareKeyboardEditText _editText;
    private final boolean _verbose_log = false;

    MultilineTextDialog(Activity activity) {
        // The dialog is built once and reused by every show.
        _dialog = new Dialog(activity);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(R.layout.multiline_text_layout);

        final Window window = _dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        _editText = _dialog.findViewById(R.id.edit_text);

        // These flags keep the keyboard from taking over the screen with its own extract editor;
        // the action key is Done.
        _editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        _editText.requestFocus();

        // Unlimited lines with no horizontal scrolling make long text wrap and grow downward
        // instead of scrolling sideways.
        _editText.setMaxLines(Integer.MAX_VALUE);
        _editText.setHorizontallyScrolling(false);

        // Asks for the soft keyboard to be shown when the dialog window takes focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Registered on the Application, so a pause of any activity in the app reaches
        // onActivityPaused and closes an open dialog.
        activity.getApplication().registerActivityLifecycleCallbacks(this);

        _dialog.setOnDismissListener(this);
        _editText.setKeyImeChangeListener(this);
        _editText.setOnEditorActionListener(this);
    }

    private static native void nativeDismissKeyboard(byte[] text, boolean cancelled);

    void show(String text, int max_length, String placeholder) {
        _dialog_is_active = true;
        _cancelled = true; // This is the fallback -- we assume any unexpected dismiss is a cancellation

        // Set edit box data.
        if (max_length >= 0) {
            // A negative max_length means no limit, and the empty filter array clears a limit left
            // by an earlier show; 0 blocks all input.
            _editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max_length)});
        } else {
            _editText.setFilters(new InputFilter[] {});
        }


        _editText.setHint(placeholder);
        // Filters are set first, so initial text longer than max_length is cut to it. Clearing
        // first replaces what the previous show left.
        _editText.setText("");
        _editText.append(text);

        // Launch text dialog.
        _dialog.show();
    }

    public void hideAndDismiss(boolean cancelled) {
        if (!_dialog_is_active)
            return;
        _dialog_is_active = false;
        _cancelled = cancelled;
        _dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface iface) {
        // Sends the box text as UTF-8 with the flag set by hideAndDismiss, or the true set in show
        // if the dialog closed another way.
        nativeDismissKeyboard(_editText.getText().toString().getBytes(StandardCharsets.UTF_8), _cancelled);
    }

    @Override
    public boolean onKeyIme(int keyCode, KeyEvent keyEvent) {
        // Only the release of Back counts, so one press closes once; returning true consumes the
        // event.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            hideAndDismiss(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done and Send both close with the text accepted. Other actions return false and get the
        // default handling.
        if ((((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) ||
         (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND)))) {
            hideAndDismiss(/* cancelled= */ false);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause closes the dialog as a cancellation; when it is already closed, this does
        // nothing.
        hideAndDismiss(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
