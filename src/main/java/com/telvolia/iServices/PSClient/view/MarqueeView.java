package com.telvolia.iServices.PSClient.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Flips the lines of a text one after another with the given in and out animations.
 */
public class MarqueeView extends ViewFlipper {

    public interface MarqueeListener {
        /**
         * @param from the index of the line the pass starts from; 0 for the first.
         */
        void onStart(int from);

        /**
         * Once per loop through all lines.
         */
        void onAnimationRepeat();
    }

    private int mTextColor = 0xFFFFFFFF;
    private float mTextSize = 14;
    private MarqueeListener mListener;

    public MarqueeView(Context context) {
        super(context);
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setMarqueeListener(MarqueeListener listener) {
        mListener = listener;
    }

    public void startWithText(String text, int animIn, int animOut) {
        stopFlipping();
        removeAllViews();
        for (String line : (text == null ? "" : text).split("\n")) {
            TextView view = new TextView(getContext());
            view.setText(line);
            view.setTextColor(mTextColor);
            view.setTextSize(mTextSize);
            view.setSingleLine(true);
            view.setGravity(Gravity.CENTER_VERTICAL);
            addView(view);
        }
        setInAnimation(getContext(), animIn);
        setOutAnimation(getContext(), animOut);
        setDisplayedChild(0);
        if (mListener != null) mListener.onStart(0);
        startFlipping();
    }

    @Override
    public void showNext() {
        super.showNext();
        if (getDisplayedChild() == 0 && mListener != null) mListener.onAnimationRepeat();
    }
}
