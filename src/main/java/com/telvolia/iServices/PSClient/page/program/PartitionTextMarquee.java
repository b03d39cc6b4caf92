/*
 * Plays a partition's default playlist of scrolling-text items on one MarqueeView, one item after
 * another. act() picks a start index and posts MSG_ACT_DEFAULT after 500 ms. The handler shows the
 * item at mActDefIndex, advances the index and installs a listener, and that listener posts the
 * next MSG_ACT_DEFAULT, so playback runs as a chain of handler messages. pause(), stop() and
 * recycle() break the chain by removing pending messages, and stop() and recycle() also detach the
 * listener. One shared log builder times each pass and emits END on each repeat or FORCE_END on
 * stop().
 */
package com.telvolia.iServices.PSClient.page.program;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;
import com.telvolia.iServices.PSClient.view.MarqueeView;

import imm.cms.info.StxtMediaInfo;
import imm.cms.info.StxtPartitionInfo;
import imm.cms.logging.CSVLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 字幕
 */
public class PartitionTextMarquee extends PartitionActor {
    private static final MLog Log = new MLog(true);
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private StxtPartitionInfo mPartitionInfo;
    private MarqueeView mPartitionView;
    /**
     * Multiplier for each item's font size; the constructor replaces a negative value with 1,
     * while zero is kept as is.
     */
    private float mScale;

    /**
     * Delay between act() and the first item being shown.
     */
    private static final long ACTION_DELAY = 500L; // ms
    private final ActionHandler mActionHandler;
    /**
     * Playlist position of the next item to show; handleActDefault reads it, then moves it on and
     * wraps it to 0 at mActDefCount.
     */
    private int mActDefIndex = 0;
    /**
     * Fixed at construction, 0 when there is no default playlist; handleActDefault returns at once
     * while it is 0.
     */
    private final int mActDefCount;

    /**
     * One builder is reused for every item: handleActDefault fills in file name, title and start
     * time, and each record is built from whatever it holds at that moment.
     */
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
            .setEventSource(CSVLog.Play.EventSource.MEDIA)
            .setMedia(CSVLog.Play.Media.MARQUEE);

    public PartitionTextMarquee(StxtPartitionInfo forPartition, MarqueeView onView, float scale) {
        super(forPartition);

        mPartitionInfo = forPartition;
        mPartitionView = onView;
        mScale = scale < 0 ? 1f : scale;
        mActionHandler = new ActionHandler();
        mActDefCount = mPartitionInfo.hasDefaultPlayList() ? mPartitionInfo.playListDefault.getMediaListSize() : 0;
    }

    @Override
    public List<View> getActingViews() {
        List<View> result = new ArrayList<View>();
        result.add(mPartitionView);
        return result;
    }

    /**
     * 根據資訊初始化播放方式,尚未開始播放
     */
    @Override
    public void init() {
        Log.i(TAG, "init(): " + mPartitionInfo);
        // Shuffle starts at a random item; otherwise playback starts at the first.
        if (mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
        } else {
            mActDefIndex = 0;
        }
        // Drops any queued item change, so nothing is shown until act() posts a message.
        mActionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 播放表定內容,不會中斷或重置終端顯示的內容
     */
    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPartitionInfo);
        if (mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
        } else {
            mActDefIndex = 0;
        }
        // Clearing first keeps a repeated act() from queuing two chains; with an empty playlist
        // the message still arrives, but handleActDefault returns at once.
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, ACTION_DELAY);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        // Steps the index back one, never below 0; act() reassigns the index when it is called.
        mActDefIndex = mActDefIndex - 1 < 0 ? 0 : mActDefIndex - 1;
        mActionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 內容播放中暫停及移除所有未播放內容
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        // Without a listener, later repeats of the current text no longer count down or post the
        // next item.
        mPartitionView.setMarqueeListener(null);
        mActionHandler.removeCallbacksAndMessages(null);

        // logging
        mLogBuilder
                .setEvent(CSVLog.Play.Event.FORCE_END)
                .setTimeEnd(System.currentTimeMillis())
        ;
        // A FORCE_END record goes out only when a pass has a start time and a callback is set.
        if (null != mCallback && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
        // The times are overwritten with Long.MIN_VALUE only after the record above has been
        // built.
        mLogBuilder
                .setTimeFrom(Long.MIN_VALUE)
                .setTimeStart(Long.MIN_VALUE)
        ;
    }

    /**
     * 釋放資源
     */
    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        mPartitionView.setMarqueeListener(null);
        mActionHandler.removeCallbacksAndMessages(null);
    }

    // ///////////////////////////////////////
    // Action Handler
    // ///////////////////////////////////////

    private class ActionHandler extends Handler {
        private final String TAG = "PartitionTextMarquee#" + this.getClass().getSimpleName() + "@"
                + Integer.toHexString(hashCode());

        public static final int MSG_ACT_DEFAULT = 2;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes other than MSG_ACT_DEFAULT are ignored.
            switch (msg.what) {
            case MSG_ACT_DEFAULT:
                handleActDefault();
                break;
            }
        }

        /**
         * Each of the three checks returns without posting a message or installing a listener, so
         * the chain stops there until act() runs again.
         */
        private void handleActDefault() {
            if (mActDefCount <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! Empty list! " + mPartitionInfo);
                return;
            }
            if (mActDefIndex >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Cancel! Last STXT! " + mPartitionInfo);
                return;
            }
            if (!(mPartitionInfo.playListDefault.getMedia(mActDefIndex) instanceof StxtMediaInfo)) {
                Log.w(TAG, "handleActDefault(): Cancel! Invalid type! "
                        + mPartitionInfo.playListDefault.getMedia(mActDefIndex) + " " + mPartitionInfo);
                return;
            }
            StxtMediaInfo media = (StxtMediaInfo) mPartitionInfo.playListDefault.getMedia(mActDefIndex);
            Log.i(TAG, "handleActDefault(): act=" + mActDefIndex + " " + media);

            mPartitionView.setBackgroundColor(media.getStyleInfo().backgroundColor);
            // The interval grows with the item's move value: move 2 gives 2 * 700 + 100 = 1500 ms.
            mPartitionView.setFlipInterval(media.getStyleInfo().move * 700 + 100);
            mPartitionView.setTextColor(media.styleInfo.textColor);
            // The font size is scaled, then truncated to int: fontSize 20 at scale 1.5 gives 30.
            mPartitionView.setTextSize((int) (media.styleInfo.fontSize * mScale));
            mPartitionView.startWithText(media.desc, Specification.getMarqueeAnimIn(media.effect),
                    Specification.getMarqueeAnimOut(media.effect));
            // The listener raises move and repeatTime values below 1 to 1.
            mPartitionView.setMarqueeListener(new MyMarqueeListener(media.styleInfo.move, media.repeatTime));

            // The index is advanced before this item finishes, so the next message shows the
            // following item; with a count of 3 and no shuffle, index 2 becomes 3 and then wraps
            // to 0.
            mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex()
                    : mActDefIndex + 1;
            if (mActDefIndex >= mActDefCount) {
                mActDefIndex = 0;
            }

            // logging
            mLogBuilder
                    .setTimeFrom(System.currentTimeMillis())
                    .setTimeStart(System.currentTimeMillis())
                    .setMediaFileName(media.fileName)
                    .setMediaName(media.title)
            ;
        }

        /**
         * Counts the repeat passes of one item and posts the next item's message.
         */
        private class MyMarqueeListener implements MarqueeView.MarqueeListener {
            private int speed = 0;
            private int repeatTime = 0;

            public MyMarqueeListener(int move, int repeat) {
                this.speed = move <= 0 ? 1 : move;
                this.repeatTime = repeat <= 0 ? 1 : repeat;
            }

            @Override
            public void onStart(int from) {
                // When from is 0 or less, the next item is posted speed * 700 ms ahead, e.g. move
                // 3 gives 2100 ms.
                if (from <= 0) {
                    mActionHandler.sendMessageDelayed(mActionHandler.obtainMessage(ActionHandler.MSG_ACT_DEFAULT),
                            speed * 700L);
                }
            }

            @Override
            public void onAnimationRepeat() {
                // logging
                if (mLogBuilder.isTimeStartDefined()) {
                    // Each completed pass ends the open record with END; the times are then
                    // restarted so the next pass gets a record of its own.
                    mLogBuilder
                            .setEvent(CSVLog.Play.Event.END)
                            .setTimeEnd(System.currentTimeMillis());
                    if (null != mCallback) {
                        mCallback.onPlayLogging(mLogBuilder.create());
                    }
                }
                mLogBuilder
                        .setTimeFrom(System.currentTimeMillis())
                        .setTimeStart(System.currentTimeMillis())
                ;

                // With repeatTime 3, the third call reaches 0: the listener is removed, flipping
                // stops and the next item is posted speed * 700 ms later.
                repeatTime--;
                if (repeatTime <= 0) {
                    mPartitionView.setMarqueeListener(null);
                    mPartitionView.stopFlipping();
                    Message msg = mActionHandler.obtainMessage(ActionHandler.MSG_ACT_DEFAULT);
                    mActionHandler.sendMessageDelayed(msg, speed * 700L);
                }
            }
        }
    }
}
