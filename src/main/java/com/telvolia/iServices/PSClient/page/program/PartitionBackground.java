/*
 * Shows a background color and an image file scaled to an ImageView. The work runs on a
 * HandlerThread that each instance starts, so file checks and decoding stay off the view's thread.
 * Results are posted back through the view's own Handler. init() and act() both queue one MSG_INIT
 * after 0.5 s. handleInit retries until the view has been laid out, and recycle() quits the
 * thread.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.telvolia.iServices.PSClient.utils.MLog;

import imm.utils.graphics.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionBackground extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private static final long ACTION_DELAY = 500;  //0.5-s

    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private final ActionHandler mActionHandler;

    private final String mPath;
    private final int mColor;
    private final ImageView mPartitionView;


    public PartitionBackground(String path, int color, final ImageView imageView) {
        // No partition info, so the ID is "" and the type is UNKNOWN.
        super(null);
        mPath = path;
        mColor = color;
        mPartitionView = imageView;
        // Initialize Handler with new Thread.
        HandlerThread thread = new HandlerThread(TAG);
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
        Log.i(TAG, "init(): " + mPath);
        // Initialize.
        mActionHandler.removeCallbacksAndMessages(null);
        // Cancels first, so calling both init() and act() still queues a single load.
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
    }

    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPath);
        // Start.
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
    }

    @Override
    public void pause() {
        // Only cancels a queued load; a shown image stays.
        Log.d(TAG, "pause(): " + mPath);
        // Pause playback.
        mActionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPath);
        // Stop playback.
        mActionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPath);
        mActionHandler.removeCallbacksAndMessages(null);
        // After quitting, messages sent by init() or act() are no longer handled, so the instance
        // cannot be reused.
        mActionHandler.getLooper().quit();
    }


    ////
    /// UI Functions
    ///

    private void onBackgroundChange(int color) {
        // With no attached Handler the change is dropped, with no retry.
        if (mPartitionView.getHandler() == null) {
            return;
        }
        // Posted because this runs on the worker thread, not the view's.
        mPartitionView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mPartitionView.setBackgroundColor(color);
            }
        });
    }

    private void onImageChange(Bitmap bm) {
        if (mPartitionView.getHandler() == null) {
            return;
        }
        mPartitionView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mPartitionView.setImageBitmap(bm);
            }
        });
    }


    private class ActionHandler extends Handler {

        /**
         * Shadows the outer TAG.
         */
        private final String TAG = "PartitionBackground" + '#' + getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());

        public static final int MSG_INIT = 1;

        private ActionHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    handleInit();
                    break;
            }
        }

        private void handleInit() {
            Log.i(TAG, "handleInit(): background=" + Integer.toHexString(mColor));
            // Change background color.
            onBackgroundChange(mColor);
            // Check path
            if (mPath == null) {
                // The color is already applied, so a null path still shows it, with no retry.
                Log.w(TAG, "handleInit(): Invalid! Null!");
                return;
            }
            File file = new File(mPath);
            if (!file.isFile() || !file.exists() || !file.canRead()) {
                Log.w(TAG, "handleInit(): Invalid " + file.getAbsolutePath());
                return;
            }
            // Check View; retry until it has been laid out.
            if (mPartitionView.getWidth() <= 0 || mPartitionView.getHeight() <= 0) {
                // Retries every 0.5 s with no limit, until laid out, paused, stopped or recycled.
                sendMessageDelayed(obtainMessage(ActionHandler.MSG_INIT), ACTION_DELAY);
                return;
            }
            // Load bitmap
            Log.i(TAG, "handleInit(): " + file.getAbsolutePath());
            // Decoded to the view's current width and height on the worker thread.
            Bitmap bm = BitmapUtil.getImage(file.getAbsolutePath(), mPartitionView.getWidth(), mPartitionView.getHeight());
            // Change bitmap.
            onImageChange(bm);
        }

    }

}
