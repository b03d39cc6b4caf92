/*
 * A Toast that shows the toast_common layout in place of the system view. Its static makeText
 * factories put a string resource or plain text into the toastText view.
 */
package com.telvolia.iServices.PSClient.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolia.iServices.PSClient.R;

public class AtToast extends Toast {

    public AtToast(Context context) {
        super(context);

        View view = View.inflate(context, R.layout.toast_common, null);

        setView(view);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        AtToast toast = new AtToast(context);
        toast.setDuration(duration);

        // If toastText is missing or is not a TextView, the toast is still returned, only without
        // text.
        View view = toast.getView().findViewById(R.id.toastText);

        if (view instanceof TextView)
            ((TextView) view).setText(context.getString(resId));

        return toast;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        AtToast toast = new AtToast(context);
        toast.setDuration(duration);

        View view = toast.getView().findViewById(R.id.toastText);

        if (view instanceof TextView)
            ((TextView) view).setText(text);

        return toast;
    }
}
