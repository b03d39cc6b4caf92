/*
 * Passes each of the five log calls to android.util.Log only when this logger was built enabled; a
 * disabled one drops every message.
 */
package com.telvolia.iServices.PSClient.utils;

import android.util.Log;

/**
 * android.util.Log wrapper; a logger made with {@code false} stays silent.
 */
public class MLog {

    /**
     * Set once in the constructor, so one instance never switches between logging and silence.
     */
    private final boolean mEnabled;

    public MLog(boolean enabled) {
        mEnabled = enabled;
    }

    public void v(String tag, String msg) {
        if (mEnabled) Log.v(tag, msg);
    }

    public void d(String tag, String msg) {
        if (mEnabled) Log.d(tag, msg);
    }

    public void i(String tag, String msg) {
        if (mEnabled) Log.i(tag, msg);
    }

    public void w(String tag, String msg) {
        if (mEnabled) Log.w(tag, msg);
    }

    public void e(String tag, String msg) {
        if (mEnabled) Log.e(tag, msg);
    }
}
