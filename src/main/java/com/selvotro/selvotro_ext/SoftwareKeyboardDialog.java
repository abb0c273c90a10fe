/*
 * Shows a bottom-anchored dialog with one edit box above the soft keyboard and streams its state
 * to native code. It reports every user edit, the Send action, the dialog's top Y on each layout
 * change of the activity window, and the final text with a cancelled flag on dismiss. show
 * configures input type, action key, length limit and text on a dialog built once in the
 * constructor. _dialog_is_active gates the layout and text reports and makes hideAndDismiss act
 * once per show. Input type 5 also forces the first character to upper case.
 */
package com.selvotro.selvotro_ext;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class SoftwareKeyboardDialog implements View.OnClickListener, View.OnKeyListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener,
        SoftwareKeyboardEditText.KeyImeChange, ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener, Application.ActivityLifecycleCallbacks, TextWatcher {
    private static final String TAG = "SoftwareKeyboardDialog";

    private final Dialog _dialog;
    private final SoftwareKeyboardEditText _edit_text;

    /**
     * Activity decor view: its layout changes drive onGlobalLayout, and its visible frame gives
     * the screen bottom.
     */
    private final View _activityDecorView;
    /**
     * The dialog window's decor view; its height is subtracted from the screen bottom to get the
     * dialog top.
     */
    private final View _view;

    private boolean _dialog_is_active = false;
    private boolean _dialog_in_construction = true; // set while show() fills in the initial text
    private boolean _cancelled;
    private final boolean _verbose_log = false;
    private boolean _capitalize_first_letter = false;
    /**
     * Offset just past the last edit, set by onTextChanged; the capitalisation step uses it to put
     * the cursor back after replacing the text.
     */
    private int _end_text_editing = 0;

    //Callback for keyboard send button click. Passes the entered user text
    private static native void nativeKeyboardSend(byte[] text);

    //Callback for keyboard top Y change
    private static native void nativeKeyboardTopY(int y);

    //Callback for user text editing. Passes the entered user text
    private static native void nativeKeyboardTextChanged(byte[] text);

    /**
     * Called from onDismiss with the final text and the cancelled flag.
     */
    private static native void nativeDismissKeyboard(byte[] text, boolean cancelled);

    SoftwareKeyboardDialog(Activity activity) {
        _dialog = new Dialog(activity);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(R.layout.keyboard_text_layout);

        final Window window = _dialog.getWindow();
        // Full width and content height, pinned to the bottom with no dimming, so the game stays
        // visible above the box.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        _edit_text = _dialog.findViewById(R.id.edit_text);
        Button button = _dialog.findViewById(R.id.end_data_send_button);

        // Registered on the Application, so a pause of any activity in the app closes an open
        // dialog.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        _activityDecorView = activity.getWindow().getDecorView();
        _activityDecorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        _view = _dialog.getWindow().getDecorView();
        _edit_text.requestFocus();

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        button.setOnClickListener(this);
        // A touch outside closes the dialog without hideAndDismiss; onDismiss then reports it with
        // _cancelled still true from show.
        _dialog.setCanceledOnTouchOutside(true);
        _edit_text.setOnKeyListener(this);
        _edit_text.setKeyImeChangeListener(this);
        _edit_text.setOnEditorActionListener(this);
        _edit_text.addTextChangedListener(this);
        _dialog.setOnDismissListener(this);
    }

    void show(String text,
              int limit_edit_type,
              int max_length,
              boolean send_button,
              String placeholder) {
        _dialog_is_active = true;
        _dialog_in_construction = true;
        _capitalize_first_letter = false;
        _cancelled = true; // This is the fallback -- we assume any unexpected dismiss is a cancellation

        // Set input type fields.
        int theInputType = InputType.TYPE_CLASS_TEXT;

        // 0 is plain text, 1 email, 2 number, 3 URI, 4 password and 5 sentence caps with a forced
        // first capital; any other value keeps plain text.
        switch (limit_edit_type) {
            case 0:
                theInputType = InputType.TYPE_CLASS_TEXT;
                break;
            case 1:
                theInputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
                break;
            case 2:
                theInputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case 3:
                theInputType = InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
                break;
            case 4:
                theInputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                break;
            case 5:
                _capitalize_first_letter = true;
                theInputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;
                break;
        }

        // Suggestions are turned off for every type, e.g. code 1 gives TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        theInputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        _edit_text.setInputType(theInputType);

        // Configure Action Button.
        if (send_button)
            _edit_text.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        else
            _edit_text.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);


        // Set edit box limits.
        if (max_length >= 0) {
            // A negative max_length removes any limit left by an earlier show. The filter also
            // trims the initial text appended below.
            _edit_text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max_length)});
        } else {
            _edit_text.setFilters(new InputFilter[] {});
        }

        // Set edit box data.
        _edit_text.setHint(placeholder);
        // These edits fire onTextChanged, but native code is not told because
        // _dialog_in_construction is set. afterTextChanged still runs, so with type 5,
        // show("hello", 5, ...) displays "Hello".
        _edit_text.setText("");
        _edit_text.append(text);

        // Launch text dialog.
        _dialog.show();
        // Cleared only after show, so every later edit, including keyboard input, is reported to
        // native code.
        _dialog_in_construction = false;
    }

    public void setTextPlaceholder(String text)
    {
        // Changes only the hint and can be called while the dialog is open.
        _edit_text.setHint(text);
    }

    @Override
    public void onClick(View view) {
        // The button confirms, so the text is reported as not cancelled.
        hideAndDismiss(false);
    }

    @Override
    public boolean onKeyIme(int keyCode, KeyEvent event) {
        // Only the release of Back counts, so one press closes once; returning true consumes the
        // event.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            hideAndDismiss(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returns false so key events go on to the edit text's normal handling.
        return false;
    }

    /**
     * Writes each byte as two lowercase hex digits, negative bytes as their unsigned value; for
     * example, {10, -1} gives "0aff".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Forces the cancelled flag, then reports straight away through onDismiss.
        _cancelled = true;
        onDismiss(dialogInterface);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // On dismiss is called after the keyboard dismisses and should send the text to C++.
        // A touch outside closes the dialog without hideAndDismiss; unless show has already
        // opened it again, that ends the active state too.
        if (!_dialog.isShowing())
            _dialog_is_active = false;
        // The final text goes to native code as UTF-8 together with _cancelled.
        String the_text = _edit_text.getText().toString();
        nativeDismissKeyboard(the_text.getBytes(StandardCharsets.UTF_8), _cancelled);
    }

    @Override
    public void onGlobalLayout() {
        // Layout changes while no dialog is open are ignored.
        if (!_dialog_is_active)
            return;

        // Visible display rectangle.
        Rect r = new Rect();
        // The visible frame leaves out the area covered by the soft keyboard, so r.bottom is where
        // usable screen space ends.
        _activityDecorView.getWindowVisibleDisplayFrame(r);

        // The top Y of the dialog.
        int screenBottomY = r.bottom;
        // For example, a bottom of 1400 with a dialog height of 180 reports 1220 to native code.
        int dialogTopY = screenBottomY - _view.getHeight();

        // Mention to C++.
        nativeKeyboardTopY(dialogTopY);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done closes with the text accepted. Send hands the text to native code, then clears the
        // box but keeps the dialog open. That clearing setText also fires onTextChanged, so native
        // code then receives an empty text.
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            hideAndDismiss(false);
            return true;
        } else if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND) {
            nativeKeyboardSend(_edit_text.getText().toString().getBytes(StandardCharsets.UTF_8));
            _edit_text.setText("");
            return true;
        }
        return false;
    }

    public void hideAndDismiss(boolean cancelled) {
        if (!_dialog_is_active)
            return;
        // The active flag and _cancelled are set before dismiss, so onDismiss reports the right
        // flag, and later calls here or in onGlobalLayout see the dialog as closed.
        _dialog_is_active = false;
        _cancelled = cancelled;
        HideSoftInput();
        _dialog.dismiss();
    }

    private void HideSoftInput() {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause closes the dialog as a cancellation; when it is already closed, this does
        // nothing.
        hideAndDismiss(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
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
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Save editing end point.
        _end_text_editing = start + count;

        // Edits made while the dialog is closed, such as by setTextPlaceholder callers changing
        // text, are not reported.
        if (!_dialog_is_active)
            return;
        if (_dialog_in_construction)
            return; // first set text of empty line does not need to be handled
        // Sends the whole current text each time, not just the changed range.
        nativeKeyboardTextChanged(s.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // We capitalize the first character of what we draw in the text box.
        if (_capitalize_first_letter) {

            // Get the string representation of the new string.
            String new_string = s.toString();

            // Capitalize the first letter.
            if (new_string.length() >= 1)
                new_string = new_string.substring(0, 1).toUpperCase() + new_string.substring(1);

            // Since setting the text will trigger afterTextChanged, we have to process it here.
            if (!new_string.equals(_edit_text.getText().toString())) {
                // setText resets the cursor, so this one-shot watcher moves it to
                // _end_text_editing and removes itself. The setText below fires onTextChanged with
                // start 0 and the full new length, so the cursor lands at the end and native code
                // gets the capitalised string. The nested call into this method finds the text
                // already capitalised and stops, e.g. typing "h" becomes "H" once.
                _edit_text.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        _edit_text.setSelection(_end_text_editing);
                        _edit_text.removeTextChangedListener( this );
                    }
                });
                _edit_text.setText(new_string);
            }

        }
    }

}
