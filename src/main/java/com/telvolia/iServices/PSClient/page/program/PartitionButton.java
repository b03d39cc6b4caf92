/*
 * Styles a Button from a ButtonPartition once the view has been laid out. init and act both clear
 * a private background handler and schedule MSG_INIT after 500 ms. On that handler's thread,
 * handleInit waits until the view has a nonzero size, decodes the normal and pressed background
 * images at that size, and builds drawables from them. It then posts InitImageTask to the view's
 * own handler, which applies the state-list background, the normal text style and the listeners on
 * the view's thread. pause and stop cancel pending work, and recycle also ends the background
 * thread; afterwards, touches swap the text style and clicks reach mCallback.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.info.ButtonPartition;
import imm.utils.graphics.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionButton extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Delay in milliseconds before the first init attempt and between retries while the view still
     * has no size.
     */
    private static final long ACTION_DELAY = 500;

    private final ButtonPartition mPartitionInfo;
    private final Button mPartitionView;
    /**
     * Multiplier for every font size: a negative scale passed in becomes 1, while 0 is kept as is.
     * Example: font size 20 with scale 1.5 gives text size 30.
     */
    private float mScale;
    private final ActionHandler mActionHandler;

    public PartitionButton(ButtonPartition partitionInfo, Button partitionView, float scale) {
        super(partitionInfo);
        mPartitionInfo = partitionInfo;
        mPartitionView = partitionView;
        mScale = scale < 0 ? 1f : scale;

        // Each button owns a HandlerThread, so image decoding in handleInit runs off the caller's
        // thread. The thread keeps running until recycle quits its looper.
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mActionHandler = new ActionHandler(thread.getLooper());
    }

    @Override
    public List<View> getActingViews() {
        List<View> views = new ArrayList<>();
        views.add(mPartitionView);
        return views;
    }

    @Override
    public void init() {
        Log.i(TAG, "init(): " + mPartitionInfo);

        // Clearing the queue first means several init or act calls within 500 ms collapse into one
        // pending MSG_INIT.
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
    }

    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPartitionInfo);

        // act schedules the same MSG_INIT as init, so every act reloads the images and restyles
        // the button from the normal info.
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        // This cancels a pending init or size retry on the background handler only. An
        // InitImageTask already posted to the view's handler still runs.
        mActionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        // Once the looper has quit, messages sent to mActionHandler are no longer delivered, so
        // init or act after recycle has no effect.
        mActionHandler.getLooper().quit();
    }

    /**
     * Runs on the view's thread through InitImageTask. StateListDrawable uses the first state set
     * that matches. WILD_CARD matches every state, so the pressed entry must be added before it or
     * it would never show. If neither state is enabled, the list stays empty and the button gets
     * no background image or color.
     */
    private void onInitImageRes(final Drawable drawableNormal, final Drawable drawablePressed) {
        final StateListDrawable listDrawable = new StateListDrawable();

        if (hasStatePressed()) {
            listDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        }

        if (hasStateNormal()) {
            listDrawable.addState(StateSet.WILD_CARD, drawableNormal);
        }

        mPartitionView.setBackground(listDrawable);
        // The initial text, color, size and typeface always come from the normal info, even when
        // the normal state is not enabled.
        mPartitionView.setGravity(Specification.getLabelGravity(mPartitionInfo.getInfoNormal().getAlignType()));
        mPartitionView.setText(mPartitionInfo.getInfoNormal().getText());
        mPartitionView.setTextColor(mPartitionInfo.getInfoNormal().getFontColor());
        mPartitionView.setTextSize(mPartitionInfo.getInfoNormal().getFontSize() * mScale);
        mPartitionView.setTypeface(
                Specification.getLabelTypeface(mPartitionInfo.getInfoNormal().getFontFamily()),
                Specification.getLabelStyle(mPartitionInfo.getInfoNormal().getTypeface())
        );

        // One listener object serves both roles; because onTouch returns false, the click still
        // reaches onClick.
        final ViewListener listener = new ViewListener();
        mPartitionView.setOnClickListener(listener);
        mPartitionView.setOnTouchListener(listener);
    }

    /**
     * A state counts as enabled only when its info carries the matching State value. When it is
     * not enabled, its drawable is skipped and its text style is never applied on touch.
     */
    private boolean hasStateNormal() {
        return mPartitionInfo.getInfoNormal().getState() == ButtonPartition.State.NORMAL;
    }

    private boolean hasStatePressed() {
        return mPartitionInfo.getInfoPressed().getState() == ButtonPartition.State.PRESSED;
    }

    private class ActionHandler extends Handler {

        private final String TAG;

        private static final int MSG_INIT = 1;

        private int mActIndex;

        private ActionHandler(Looper looper) {
            super(looper);
            TAG = "PartitionButton#" + this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
            mActIndex = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_INIT is handled; any other message code is ignored.
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_INIT:
                    handleInit();
                    break;
            }
        }

        private void handleInit() {
            // A view that has not been laid out reports a size of 0. The check is retried every
            // 500 ms, with no limit, until layout happens or pause, stop or recycle clears the
            // queue.
            if (mPartitionView.getWidth() <= 0 || mPartitionView.getHeight() <= 0) {
                sendMessageDelayed(obtainMessage(MSG_INIT), ACTION_DELAY);
                return;
            }

            final File fileNormal = new File(mPartitionInfo.getInfoNormal().getBackgroundPath());
            final File filePressed = new File(mPartitionInfo.getInfoPressed().getBackgroundPath());

            // An image is decoded only when three things hold: the view is attached (getHandler is
            // non-null), the state is enabled, and the path is a readable regular file. The image
            // is sized to the view's current width and height; otherwise the result is null and a
            // plain color is used below.
            final Bitmap imageNormal = (
                    mPartitionView.getHandler() != null &&
                            hasStateNormal() &&
                            fileNormal.isFile() && fileNormal.exists() && fileNormal.canRead()
            ) ? BitmapUtil.getImage(
                    fileNormal.getAbsolutePath(),
                    mPartitionView.getWidth(), mPartitionView.getHeight()
            ) : null;

            final Bitmap imagePressed = (
                    mPartitionView.getHandler() != null &&
                            hasStatePressed() &&
                            filePressed.isFile() && filePressed.exists() && filePressed.canRead()
            ) ? BitmapUtil.getImage(
                    filePressed.getAbsolutePath(),
                    mPartitionView.getWidth(), mPartitionView.getHeight()
            ) : null;

            // Checked again because the view may have detached during decoding. In that case
            // nothing is posted and no retry is scheduled.
            if (mPartitionView.getHandler() == null) {
                return;
            }

            // There are three outcomes per state: a disabled state gives a null drawable, a
            // missing image gives a ColorDrawable of the state's background color, and a decoded
            // image gives a BitmapDrawable. Example: pressed is enabled but its file is missing,
            // so pressing shows the pressed color.
            final Drawable drawableNormal = !hasStateNormal() ? null :
                    imageNormal == null ? new ColorDrawable(mPartitionInfo.getInfoNormal().getBackgroundColor()) :
                            new BitmapDrawable(mPartitionView.getResources(), imageNormal);

            final Drawable drawablePressed = !hasStatePressed() ? null :
                    imagePressed == null ? new ColorDrawable(mPartitionInfo.getInfoPressed().getBackgroundColor()) :
                            new BitmapDrawable(mPartitionView.getResources(), imagePressed);

            // Posting to the view's handler moves the view changes onto the thread that owns the
            // view. The background thread only decodes images.
            mPartitionView.getHandler().post(new InitImageTask(drawableNormal, drawablePressed));
        }

        /**
         * Carries the finished drawables from the background thread to the view's thread and hands
         * them to onInitImageRes.
         */
        private class InitImageTask implements Runnable {

            private final Drawable mDrawableNormal;
            private final Drawable mDrawablePressed;

            protected InitImageTask(Drawable drawableNormal, Drawable drawablePressed) {
                mDrawableNormal = drawableNormal;
                mDrawablePressed = drawablePressed;
            }

            @Override
            public void run() {
                onInitImageRes(mDrawableNormal, mDrawablePressed);
            }
        }
    }

    private class ViewListener implements View.OnClickListener, View.OnTouchListener {

        @Override
        public void onClick(View v) {
            // mCallback may be unset, so clicks are simply dropped when it is null.
            if (mCallback != null) {
                mCallback.onClick(mPartitionInfo);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN applies the pressed text style and ACTION_UP or ACTION_CANCEL restores the
            // normal one.
            // Each side changes the text only when that state is enabled.
            if (event.getAction() == MotionEvent.ACTION_DOWN && hasStatePressed()) {
                mPartitionView.setGravity(Specification.getLabelGravity(mPartitionInfo.getInfoPressed().getAlignType()));
                mPartitionView.setText(mPartitionInfo.getInfoPressed().getText());
                mPartitionView.setTextColor(mPartitionInfo.getInfoPressed().getFontColor());
                mPartitionView.setTextSize(mPartitionInfo.getInfoPressed().getFontSize() * mScale);
                mPartitionView.setTypeface(
                        Specification.getLabelTypeface(mPartitionInfo.getInfoPressed().getFontFamily()),
                        Specification.getLabelStyle(mPartitionInfo.getInfoPressed().getTypeface())
                );
            } else if ((event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) && hasStateNormal()) {
                mPartitionView.setGravity(Specification.getLabelGravity(mPartitionInfo.getInfoNormal().getAlignType()));
                mPartitionView.setText(mPartitionInfo.getInfoNormal().getText());
                mPartitionView.setTextColor(mPartitionInfo.getInfoNormal().getFontColor());
                mPartitionView.setTextSize(mPartitionInfo.getInfoNormal().getFontSize() * mScale);
                mPartitionView.setTypeface(
                        Specification.getLabelTypeface(mPartitionInfo.getInfoNormal().getFontFamily()),
                        Specification.getLabelStyle(mPartitionInfo.getInfoNormal().getTypeface())
                );
            }
            // Returning false leaves the event unconsumed, so the Button's own handling still
            // runs, including its pressed drawable state and the click.
            return false;
        }

    }

}
