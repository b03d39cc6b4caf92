/*
 * Contract for views that let a listener intercept key events before the input method sees them.
 */
package com.telvolia.iServices.PSClient.view;

import android.view.KeyEvent;
import android.widget.EditText;

public interface ImeKeyMonitor {
    interface ImeKeyListener {
        boolean onKeyPreIme(EditText view, int keyCode, KeyEvent event);
    }

    void setImeKeyListener(ImeKeyListener listener);
}
