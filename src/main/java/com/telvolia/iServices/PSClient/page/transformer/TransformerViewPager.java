package com.telvolia.iServices.PSClient.page.transformer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The transformer's pager. Pages move only by the app's own calls (setCurrentItem); the user's drags
 * and arrow keys leave the page where it is, while the views on the page take touch as before.
 */
public class TransformerViewPager extends ViewPager {

    public TransformerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
