/*
 * An EditText that offers each key event seen before the input method to a registered
 * ImeKeyListener. It passes the event on to normal handling only when the listener does not
 * consume it.
 */
package com.telvolia.iServices.PSClient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class AtEditText extends AppCompatEditText implements ImeKeyMonitor {
    private ImeKeyListener mKeyListener;

    public AtEditText(Context context) {
        super(context);
    }

    public AtEditText(Context context, AttributeSet attrs) {
        // Passes the standard editTextStyle attribute so views inflated from XML look like a plain
        // EditText.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AtEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImeKeyListener(ImeKeyListener listener) {
        mKeyListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (mKeyListener != null)
            handled = mKeyListener.onKeyPreIme(this, keyCode, event);

        return !handled ? super.onKeyPreIme(keyCode, event) : handled;
    }
}
