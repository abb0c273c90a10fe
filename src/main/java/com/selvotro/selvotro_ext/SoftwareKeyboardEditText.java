/*
 * Lets a listener see each key event before the input method handles it: onKeyPreIme hands it to
 * the listener set through setKeyImeChangeListener and reports it consumed only when that listener
 * returns true, otherwise returning false so other handling goes on.
 */
package com.selvotro.selvotro_ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

// For textfields with keyboard events.
public class SoftwareKeyboardEditText extends EditText {

    public interface KeyImeChange {
        public boolean onKeyIme(int keyCode, KeyEvent event);
    }

    private KeyImeChange keyImeChangeListener;

    public SoftwareKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null && keyImeChangeListener.onKeyIme(keyCode, event)) {
            return true;
        }
        return false;
    }
}
