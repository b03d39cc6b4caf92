/*
 * Animates a text view's content across its bounds as a marquee in one of four directions,
 * repeating a set number of times or without end. Callers store text with setTextHorizontally or
 * setTextVertically, pick a direction, speed, repeat limit and pause, then call startScroll, which
 * posts a PlayScrollingTask to the view's message queue. Each pass applies the stored text, starts
 * a linear Scroller over the text extent plus the view extent, and posts either the next pass or a
 * StopScrollingTask for when the pass and pause are over. mTask holds the pending runnable so
 * start and stop can cancel it, and the optional listener hears each pass and the finish.
 */
package com.telvolia.iServices.PSClient.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.GravityCompat;

public class MarqueeTextView extends AppCompatTextView {
    private final static String STAG = MarqueeTextView.class.getSimpleName();
    /**
     * Adds the identity hash in hex so log lines from several instances can be told apart.
     */
    private final String TAG = STAG + '@' + Integer.toHexString(hashCode());

    /**
     * These three constants feed the pass duration in milliseconds: distance / DISTANCE_SCALE *
     * (BASE_SPEED - speed * SPEED_SCALE). With speed clamped to 1..10, the per-step factor runs
     * from 279 down to 90.
     */
    private final static int SPEED_SCALE = 21;
    private final static int BASE_SPEED = 300;
    private final static int DISTANCE_SCALE = 70;

    /**
     * Values for setScrollEffect. Anything outside 0..4 is stored as SCROLL_NONE.
     */
    public static final int SCROLL_NONE = 0;
    public static final int SCROLL_TO_LEFT = 1;
    public static final int SCROLL_TO_RIGHT = 2;
    public static final int SCROLL_TO_TOP = 3;
    public static final int SCROLL_TO_BOTTOM = 4;

    /**
     * The one runnable currently posted (a pass or a stop), or null once a stop has run or the
     * effect was NONE. It is replaced on every pass so that start and stop can remove whichever
     * step is pending.
     */
    private Runnable mTask = null;

    /**
     * Text to show during scrolling. It is held here and only pushed into the view when a pass
     * runs, so setting it does not change what is on screen at once.
     */
    private CharSequence mText = null;

    private OnScrollListener mOnScrollListener;
    /**
     * Pause in milliseconds added after each pass before the next step is posted. It is never
     * negative.
     */
    private long mScrollEscapeTime = 0;
    private int mScrollEffect = MarqueeTextView.SCROLL_NONE;
    private int mScrollSpeed = 5;
    /**
     * Number of finished passes in a limited run. It stays at 0 when the repeat limit is negative,
     * because the increment sits only in the limited branch.
     */
    private int mScrollCounter = 0;

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context) {
        super(context);
    }

    /**
     * Height of the text laid out at the view's current width, so wrapped lines count. Used as the
     * vertical travel distance.
     */
    private int measureTextHeight() {
        Layout layout = new StaticLayout(this.getText(), this.getPaint(), this.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        return layout.getHeight();
    }

    /**
     * Paint width of the whole text as one string, rounded half up to whole pixels. Used as the
     * horizontal travel distance.
     */
    private int measureTextWidth() {
        return (int)(this.getPaint().measureText(this.getText().toString()) + 0.5f);
    }

    /**
     * The inherited repeat limit also drives this class: a negative value means endless passes,
     * and otherwise it is the number of passes.
     */
    public int getMarqueeRepeatLimit() {
        return super.getMarqueeRepeatLimit();
    }

    public void setMarqueeRepeatLimit(int mr) {
        super.setMarqueeRepeatLimit(mr);
    }

    public long getMarqueeEscapeTime() {
        return this.mScrollEscapeTime;
    }

    public void setMarqueeEscapeTime(long et) {
        // Negative pauses are clamped to zero.
        this.mScrollEscapeTime = et < 0 ? 0 : et;
    }

    public void setOnScrollListener(MarqueeTextView.OnScrollListener osl) {
        this.mOnScrollListener = osl;
    }

    public int getScrollEffect() {
        return this.mScrollEffect;
    }

    public void setScrollEffect(int se) {
        // Clamps out-of-range values to SCROLL_NONE before storing them.
        se = (se < 0) ? SCROLL_NONE :
                (se > SCROLL_TO_BOTTOM) ? SCROLL_NONE : se;
        this.mScrollEffect = se;
        // Horizontal effects center the line vertically, vertical effects center each line
        // horizontally, and NONE returns to start/top alignment. Each pass reapplies the matching
        // gravity.
        this.setGravity((se == SCROLL_TO_LEFT) || (se == SCROLL_TO_RIGHT) ? Gravity.CENTER_VERTICAL :
                        (se == SCROLL_TO_TOP) || (se == SCROLL_TO_BOTTOM) ? Gravity.CENTER_HORIZONTAL :
                        GravityCompat.START | Gravity.TOP);
        // Only horizontal effects force a single line, so the text stays on one line and can slide
        // sideways.
        this.setSingleLine((this.mScrollEffect == SCROLL_TO_LEFT) || (this.mScrollEffect == SCROLL_TO_RIGHT));
    }

    public int getScrollSpeed() {
        return this.mScrollSpeed;
    }

    public void setScrollSpeed(int ss) {
        // Clamps the speed to 1..10. Higher values shorten each pass.
        ss = (ss < 1) ? 1 : (ss > 10) ? 10 : ss;
        this.mScrollSpeed = ss;
    }

    public int getScrollCounter() {
        return this.mScrollCounter;
    }

    public final void setTextHorizontally(CharSequence text) {
        this.mText = text;
    }

    /**
     * Turns the text into one character per line for vertical scrolling. Existing newlines are
     * dropped, so "AB\nC" becomes "A\nB\nC\n".
     */
    public final void setTextVertically(CharSequence text) {
        if(text == null)
            this.mText = null;
        else {
            StringBuilder mb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != '\n') {
                    mb.append(text.charAt(i));
                    mb.append('\n');
                }
            }
            this.mText = mb.toString();
        }
    }

    /**
     * Removes any pending pass or stop before posting a fresh first pass, so two chains never run
     * at once. The counter reset starts a limited run counting from zero.
     */
    public void startScroll() {
        if(this.mTask != null) {
            Log.w(TAG, "startScroll(): Cancel " + this.mTask);
            this.removeCallbacks(this.mTask);
        }
        this.post(this.mTask = new PlayScrollingTask());
        this.mScrollCounter = 0;
    }

    /**
     * Same as startScroll, but the first pass waits ms milliseconds.
     */
    public void startScrollDelayed(long ms) {
        if(this.mTask != null) {
            Log.w(TAG, "startScroll(): Cancel " + this.mTask);
            this.removeCallbacks(this.mTask);
        }
        this.postDelayed(this.mTask = new PlayScrollingTask(), ms);
        this.mScrollCounter = 0;
    }

    /**
     * Cancels what is pending and posts a stop that resets the scroll position to 0,0. It passes
     * no scroller, so nothing is aborted; detaching the scroller ends the motion.
     */
    public void stopScroll() {
        if(this.mTask != null) {
            Log.w(TAG, "stopScroll(): Cancel " + this.mTask);
            this.removeCallbacks(this.mTask);
        }
        this.post(this.mTask = new StopScrollingTask(true, null));
        this.mScrollCounter = 0;
    }

    /**
     * One marquee pass. It dispatches on the current effect each time it runs, so changing the
     * effect between passes takes effect on the next one.
     */
    private class PlayScrollingTask implements Runnable {
        @Override
        public void run() {
            // With SCROLL_NONE nothing is shown, no listener is called, and the chain ends by
            // clearing mTask.
            if(MarqueeTextView.this.getScrollEffect() == SCROLL_TO_LEFT)
                this.runScrollToLeft();
            else if(MarqueeTextView.this.getScrollEffect() == SCROLL_TO_RIGHT)
                this.runScrollToRight();
            else if(MarqueeTextView.this.getScrollEffect() == SCROLL_TO_TOP)
                this.runScrollToTop();
            else if(MarqueeTextView.this.getScrollEffect() == SCROLL_TO_BOTTOM)
                this.runScrollToBottom();
            else
                MarqueeTextView.this.mTask = null;
        }

        /**
         * Slides the text from beyond the right edge until it leaves past the left edge, then
         * schedules the next step after dt plus the pause.
         */
        private void runScrollToLeft () {
            // Re-applies the stored text only when it differs, so repeated passes do not reset the
            // same text.
            if (MarqueeTextView.this.getText() == null || !MarqueeTextView.this.getText().equals(MarqueeTextView.this.mText))
                MarqueeTextView.this.setText(MarqueeTextView.this.mText);
            // Travel is the text width plus the view width plus 5 pixels of margin. For example,
            // 400 + 600 + 5 = 1005.
            int dw = MarqueeTextView.this.measureTextWidth() + MarqueeTextView.this.getWidth() + 5;
            // Integer division comes first. With 1005 pixels at speed 5: 1005 / 70 = 14, 300 - 105
            // = 195, and 14 * 195 = 2730 ms. Any distance under 70 pixels gives a zero-length
            // pass.
            int dt = dw / DISTANCE_SCALE * (BASE_SPEED - MarqueeTextView.this.getScrollSpeed() * SPEED_SCALE);
            MarqueeTextView.this.setGravity(Gravity.CENTER_VERTICAL);
            MarqueeTextView.this.setSingleLine();
            // A negative scrollX shifts the content right by one view width, so the pass starts
            // with the text just off the right edge.
            MarqueeTextView.this.scrollTo(-1 * MarqueeTextView.this.getWidth(), 0);
            Scroller scroller = new Scroller(MarqueeTextView.this.getContext(), new LinearInterpolator());
            MarqueeTextView.this.setScroller(scroller);
            // Moves scrollX from -width to textWidth + 5, which carries the text fully past the
            // left edge. The view's scroll computation advances this scroller on each redraw
            // started by invalidate.
            scroller.startScroll(-MarqueeTextView.this.getWidth(), 0, dw, 0, dt);
            MarqueeTextView.this.invalidate();
            // A negative limit repeats without end. Otherwise the counter is pre-incremented and
            // compared, so limit 3 gives passes 1 and 2 a follow-up and pass 3 a stop. Limit 0
            // still plays one pass.
            if(MarqueeTextView.this.getMarqueeRepeatLimit() <= -1) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else if(++MarqueeTextView.this.mScrollCounter < MarqueeTextView.this.getMarqueeRepeatLimit()) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else {
                // The final pass hands its scroller to the stop step, which ends that animation.
                // The scroll position is not reset.
                MarqueeTextView.this.mTask = new StopScrollingTask(false, scroller);
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            // Reports the counter after this pass's increment, or 0 in endless mode.
            if(MarqueeTextView.this.mOnScrollListener != null)
                MarqueeTextView.this.mOnScrollListener.onPlay(MarqueeTextView.this.getScrollEffect(), MarqueeTextView.this.getScrollCounter());
        }

        /**
         * Mirror of the left pass: it starts with the text scrolled off the left edge and moves
         * back by the same distance, from textWidth to -width - 5.
         */
        private void runScrollToRight () {
            if (MarqueeTextView.this.getText() == null || !MarqueeTextView.this.getText().equals(MarqueeTextView.this.mText))
                MarqueeTextView.this.setText(MarqueeTextView.this.mText);
            int dw = MarqueeTextView.this.measureTextWidth() + MarqueeTextView.this.getWidth() + 5;
            int dt = dw / DISTANCE_SCALE * (BASE_SPEED - MarqueeTextView.this.getScrollSpeed() * SPEED_SCALE);
            MarqueeTextView.this.setGravity(Gravity.CENTER_VERTICAL);
            MarqueeTextView.this.setSingleLine();
            MarqueeTextView.this.scrollTo(MarqueeTextView.this.measureTextWidth(), 0);
            Scroller scroller = new Scroller(MarqueeTextView.this.getContext(), new LinearInterpolator());
            MarqueeTextView.this.setScroller(scroller);
            scroller.startScroll(MarqueeTextView.this.measureTextWidth(), 0, -dw, 0, dt);
            MarqueeTextView.this.invalidate();
            if(MarqueeTextView.this.getMarqueeRepeatLimit() <= -1) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else if(++MarqueeTextView.this.mScrollCounter < MarqueeTextView.this.getMarqueeRepeatLimit()) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else {
                MarqueeTextView.this.mTask = new StopScrollingTask(false, scroller);
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            if(MarqueeTextView.this.mOnScrollListener != null)
                MarqueeTextView.this.mOnScrollListener.onPlay(MarqueeTextView.this.getScrollEffect(), MarqueeTextView.this.getScrollCounter());
        }

        /**
         * Vertical counterpart of the left pass. The text starts below the bottom edge and rises
         * past the top, using the laid-out height in place of the width.
         */
        private void runScrollToTop() {
            if (MarqueeTextView.this.getText() == null || !MarqueeTextView.this.getText().equals(MarqueeTextView.this.mText))
                MarqueeTextView.this.setText(MarqueeTextView.this.mText);
            int dh = MarqueeTextView.this.measureTextHeight() + MarqueeTextView.this.getHeight() + 5;
            int dt = dh / DISTANCE_SCALE * (BASE_SPEED - MarqueeTextView.this.getScrollSpeed() * SPEED_SCALE);
            MarqueeTextView.this.setGravity(Gravity.CENTER_HORIZONTAL);
            MarqueeTextView.this.setSingleLine(false);
            // A negative scrollY pushes the content one view height down, just below the visible
            // area.
            MarqueeTextView.this.scrollTo(0, -MarqueeTextView.this.getHeight());
            Scroller scroller = new Scroller(MarqueeTextView.this.getContext(), new LinearInterpolator());
            MarqueeTextView.this.setScroller(scroller);
            // Moves scrollY from -height to textHeight + 5, so the text leaves above the top edge.
            scroller.startScroll(0, -MarqueeTextView.this.getHeight(), 0, dh, dt);
            MarqueeTextView.this.invalidate();
            if(MarqueeTextView.this.getMarqueeRepeatLimit() <= -1) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else if(++MarqueeTextView.this.mScrollCounter < MarqueeTextView.this.getMarqueeRepeatLimit()) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else {
                MarqueeTextView.this.mTask = new StopScrollingTask(false, scroller);
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            if(MarqueeTextView.this.mOnScrollListener != null)
                MarqueeTextView.this.mOnScrollListener.onPlay(MarqueeTextView.this.getScrollEffect(), MarqueeTextView.this.getScrollCounter());
        }

        /**
         * Moves the text downward: it starts above the top edge at scrollY equal to the text
         * height and moves by -dh to -height - 5, below the bottom edge.
         */
        private void runScrollToBottom() {
            if (MarqueeTextView.this.getText() == null || !MarqueeTextView.this.getText().equals(MarqueeTextView.this.mText))
                MarqueeTextView.this.setText(MarqueeTextView.this.mText);
            int dh = MarqueeTextView.this.measureTextHeight() + MarqueeTextView.this.getHeight() + 5;
            int dt = dh / DISTANCE_SCALE * (BASE_SPEED - MarqueeTextView.this.getScrollSpeed() * SPEED_SCALE);
            MarqueeTextView.this.setGravity(Gravity.CENTER_HORIZONTAL);
            MarqueeTextView.this.setSingleLine(false);
            MarqueeTextView.this.scrollTo(0, MarqueeTextView.this.measureTextHeight());
            Scroller scroller = new Scroller(MarqueeTextView.this.getContext(), new LinearInterpolator());
            MarqueeTextView.this.setScroller(scroller);
            scroller.startScroll(0, MarqueeTextView.this.measureTextHeight(), 0, -dh, dt);
            MarqueeTextView.this.invalidate();
            if(MarqueeTextView.this.getMarqueeRepeatLimit() <= -1) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else if(++MarqueeTextView.this.mScrollCounter < MarqueeTextView.this.getMarqueeRepeatLimit()) {
                MarqueeTextView.this.mTask = new PlayScrollingTask();
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            else {
                MarqueeTextView.this.mTask = new StopScrollingTask(false, scroller);
                MarqueeTextView.this.postDelayed(MarqueeTextView.this.mTask, dt + MarqueeTextView.this.getMarqueeEscapeTime());
            }
            if(MarqueeTextView.this.mOnScrollListener != null)
                MarqueeTextView.this.mOnScrollListener.onPlay(MarqueeTextView.this.getScrollEffect(), MarqueeTextView.this.getScrollCounter());
        }
    }

    /**
     * Ends the marquee. bReset controls whether the scroll position returns to 0,0, and scroller,
     * when given, is the running animation to stop.
     */
    private class StopScrollingTask implements Runnable {
        private final boolean bReset;
        private final Scroller scroller;

        private StopScrollingTask(boolean bReset, Scroller scroller) {
            this.bReset = bReset;
            this.scroller = scroller;
        }

        @Override
        public void run() {
            // Clears the displayed text in both stop cases. mText is kept, so a later startScroll
            // shows it again.
            MarqueeTextView.this.setText(null);
            // abortAnimation jumps the scroller to its end values so no further offsets are
            // applied.
            if(this.scroller != null)
                this.scroller.abortAnimation();
            MarqueeTextView.this.setScroller(null);
            // Only the explicit stopScroll path resets the scroll. After a limited run ends, the
            // view keeps the offset of the final pass.
            if(this.bReset)
                MarqueeTextView.this.scrollTo(0, 0);
            MarqueeTextView.this.invalidate();
            // Clearing mTask marks that nothing is pending, so a following start or stop has
            // nothing to cancel.
            MarqueeTextView.this.mTask = null;
            if(MarqueeTextView.this.mOnScrollListener != null)
                MarqueeTextView.this.mOnScrollListener.onFinish();
        }
    }

    /**
     * onPlay fires as each pass starts, with the effect and pass counter. onFinish fires once a
     * stop step has run.
     */
    public interface OnScrollListener {
        void onPlay(int effect, int counter);
        void onFinish();
    }
}
