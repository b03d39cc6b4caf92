/*
 * Plays a text partition's default playlist as scrolling text in a MarqueeTextView, one item at a
 * time. Each item is either static text or an RSS media entry whose contents are shown one per
 * step. A Handler on the constructing thread's Looper drives the sequence: act() queues the first
 * step, and each scroll's onFinish queues the next. update() fills the RSS cache that those steps
 * read. A shared play-log builder times each pass and sends records through mCallback.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;
import com.telvolia.iServices.PSClient.view.MarqueeTextView;

import imm.cms.enums.EnumMediaType;
import imm.cms.info.MediaInfo;
import imm.cms.info.RssData;
import imm.cms.info.RssMediaInfo;
import imm.cms.info.StxtMediaInfo;
import imm.cms.info.StxtPartitionInfo;
import imm.cms.logging.CSVLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActorTextMarquee extends PartitionActor {

    private static final MLog Log = new MLog(true);
    /**
     * Delay between act() and the first item.
     */
    private static final long ACTION_DELAY = 500;  //0.5-s

    /**
     * The identity hash keeps log lines from several instances apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Built with no Looper argument, so it runs on the constructing thread's Looper.
     * removeCallbacksAndMessages(null) on it cancels any queued step.
     */
    private final ActionHandler mActionHandler;

    private final StxtPartitionInfo mPartitionInfo;
    private final MarqueeTextView mPartitionView;
    /**
     * A negative scale becomes 1, while zero is kept.
     */
    private final float mScale;

    // Default media play list.
    private int mActDefIndex = 0;
    /**
     * Fixed at construction and 0 without a default playlist; in that case handleActDefault only
     * logs and schedules nothing.
     */
    private final int mActDefCount;

    // RSS data items
    private int mActRssCount = 0;
    /**
     * Position within the current RSS item's contents. mActRssCount holds that item's content
     * count and drops back to 0 when the default list advances.
     */
    private int mActRssIndex = 0;
    /**
     * The RSS content text currently shown.
     */
    private String mActRssDesc = "";
    /**
     * Keyed by media desc and seeded with ID-only items, so update() accepts only IDs that appear
     * in the playlist.
     */
    private final HashMap<String, RssData.Item> mRssDataMap;

    // Logging
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
            .setEventSource(CSVLog.Play.EventSource.MEDIA).setMedia(CSVLog.Play.Media.MARQUEE);


    public ActorTextMarquee(StxtPartitionInfo partitionInfo, MarqueeTextView video, float scale) {
        super(partitionInfo);
        mPartitionInfo = partitionInfo;
        mPartitionView = video;
        mScale = scale < 0 ? 1 : scale;
        mActionHandler = new ActionHandler();
        mActDefCount = mPartitionInfo.hasDefaultPlayList() ? mPartitionInfo.playListDefault.getMediaListSize() : 0;

        // Build RSS data item ID list.
        mRssDataMap = new HashMap<>();
        if (mPartitionInfo.hasDefaultPlayList()) {
            for (MediaInfo info : mPartitionInfo.playListDefault.getMediaList(EnumMediaType.RSS)) {
                // RSS media with an empty desc get no entry, so at play time the lookup returns
                // null and the item is skipped.
                if (info.desc.isEmpty()) {
                    continue;
                }
                // Until update() replaces it, this entry holds only its ID.
                mRssDataMap.put(info.desc, RssData.Item.Builder.newInstance().setID(info.desc).create());
            }
        }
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
        // Initialize.
        if (mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
        } else {
            mActDefIndex = 0;
        }
        // Only cancels queued steps; playback starts in act().
        mActionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPartitionInfo);
        if (mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
        } else {
            mActDefIndex = 0;
        }
        // Start.
        mActionHandler.removeCallbacksAndMessages(null);
        // Only the first step is queued here; later steps are chained from
        // MarqueeListener.onFinish or from the empty-RSS skip.
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, ACTION_DELAY);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        // Steps the index back one but never below 0.
        mActDefIndex = mActDefIndex - 1 < 0 ? 0 : mActDefIndex - 1;
        // The listener is cleared before stopping, so the halted scroll can no longer reach
        // MarqueeListener to log or queue a step.
        mPartitionView.setOnScrollListener(null);
        mPartitionView.stopScroll();
        mActionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        // Stop playback.
        mPartitionView.setOnScrollListener(null);
        mPartitionView.stopScroll();
        mActionHandler.removeCallbacksAndMessages(null);

        // Logging
        mLogBuilder.setEvent(CSVLog.Play.Event.FORCE_END).setTimeEnd(System.currentTimeMillis());
        // A FORCE_END record is sent only when a pass has a start time.
        if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
        // Clears the times so the next item's timing starts fresh in onPlay.
        mLogBuilder.setTimeFrom(Long.MIN_VALUE).setTimeStart(Long.MIN_VALUE);
    }

    @Override
    public void recycle() {
        // Stops like stop() but sends no log record.
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        // Stop playback.
        mPartitionView.setOnScrollListener(null);
        mPartitionView.stopScroll();
        mActionHandler.removeCallbacksAndMessages(null);
    }

    ///
    /// Functions
    ///

    /***
     * Replace a known RSS data item; returns false for unknown IDs.
     */
    public final boolean update(RssData.Item item) {
        // Unknown IDs are rejected, so the map never grows past the seeded keys.
        if (!mRssDataMap.containsKey(item.id)) {
            return false;
        }
        Log.i(TAG, "update(): " + item.id + " " + item.timestamp + " content=" + item.getContentCount());
        // The new contents are read the next time this RSS media is played.
        mRssDataMap.put(item.id, item);
        return true;
    }


    ////
    /// Action Handler
    ///

    private class ActionHandler extends Handler {
        public static final int MSG_ACT_DEFAULT = 2;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ACT_DEFAULT:
                    handleActDefault();
                    break;
            }
        }

        private void handleActDefault() {
            // Returns without rescheduling, so the chain stays idle until act() is called again.
            if (mActDefCount <= 0) {
                Log.w(TAG, "handleActDefault(): Empty list! " + String.valueOf(mPartitionInfo));
                return;
            }
            // An out-of-range index also ends the chain without rescheduling.
            if (mActDefIndex >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Last media! " + String.valueOf(mPartitionInfo));
                return;
            }
            final MediaInfo info = mPartitionInfo.playListDefault.getMedia(mActDefIndex);
            // Set per item so every record for this item carries its file name and title.
            mLogBuilder.setMediaFileName(info.fileName).setMediaName(info.title);
            // Play!
            if (info.type == EnumMediaType.STXT) {
                handleActDefault((StxtMediaInfo) info);
            } else if (info.type == EnumMediaType.RSS) {
                handleActDefault((RssMediaInfo) info);
            } else {
                // Nothing is queued for other types, so the chain stops here.
                Log.w(TAG, "handleActDefault(): Invalid! " + info);
            }
        }

        private void handleActDefault(StxtMediaInfo info) {
            Log.i(TAG, "handleActDefault(): " + mActDefIndex + " " + info);
            // Calculate next media index.
            mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex() : mActDefIndex + 1;
            // Wraps around, e.g. count 3: index 2 becomes 3, then 0. With shuffle the random pick
            // may repeat the current item.
            if (mActDefIndex >= mActDefCount) {
                mActDefIndex = 0;
            }

            // Initialize
            mPartitionView.setBackgroundColor(info.styleInfo.backgroundColor);
            mPartitionView.setMarqueeRepeatLimit(info.repeatTime);
            mPartitionView.setScrollSpeed(info.styleInfo.move);
            mPartitionView.setTextColor(info.styleInfo.textColor);
            // Scaled then truncated, e.g. 25 * 0.5 = 12.5 gives 12.
            mPartitionView.setTextSize((int) (info.styleInfo.fontSize * mScale));
            mPartitionView.setTypeface(Specification.getLabelTypeface(info.styleInfo.fontFamily),
                    Specification.getLabelStyle(info.styleInfo.fontStyle));
            mPartitionView.setScrollEffect(Specification.getMarqueeTextViewEffect(info.effect));
            // Effects 1/2 scroll horizontally, 3/4 vertically.
            if (mPartitionView.getScrollEffect() == 1
                    || mPartitionView.getScrollEffect() == 2) {
                // If the effect is not 1 to 4, neither setter runs and the previous text stays.
                mPartitionView.setTextHorizontally(info.desc);
            } else if (mPartitionView.getScrollEffect() == 3
                    || mPartitionView.getScrollEffect() == 4) {
                mPartitionView.setTextVertically(info.desc);
            }
            // A fresh listener per item; its onFinish queues the next step.
            mPartitionView.setOnScrollListener(new MarqueeListener());
            mPartitionView.startScrollDelayed(1000);
        }

        private void handleActDefault(RssMediaInfo info) {
            // Null when the desc was empty or never seeded.
            RssData.Item item = mRssDataMap.get(info.desc);
            // For a missing or empty item, the default index advances, the RSS cursor resets and
            // the next media is tried after 3000 ms. If every item is empty RSS, this repeats
            // every 3 s.
            if (item == null || item.getContentCount() <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! Empty RSS! " + item);
                // Calculate next index of default list.
                mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex() : mActDefIndex + 1;
                mActDefIndex = mActDefIndex >= mActDefCount ? 0 : mActDefIndex;
                mActRssCount = 0;
                mActRssIndex = 0;
                mActRssDesc = "";
                // Continue to next media.
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), 3000);
                return;
            }
            // Get desc from RSS contents
            mActRssDesc = item.getContent(mActRssIndex);
            // The info line is logged only for the first content of an item.
            if (mActRssCount == 0 && mActRssIndex == 0) {
                Log.i(TAG, "handleActDefault(): " + mActDefIndex + " " + info);
            }
            Log.v(TAG, "handleActDefault(): " + mActDefIndex + " " + mActRssIndex + "/" + mActRssCount + (mActRssDesc != null ? " length=" + mActRssDesc.length() : ""));
            // Calculate next index of RSS contents
            mActRssCount = item.getContentCount();
            mActRssIndex++;
            // With 3 contents, steps show 0, 1 and 2. After showing 2 the index reaches 3, so the
            // default list advances and the cursor resets.
            if (mActRssIndex >= mActRssCount) {
                // Calculate next index of default list.
                mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex() : mActDefIndex + 1;
                mActDefIndex = mActDefIndex >= mActDefCount ? 0 : mActDefIndex;
                mActRssCount = 0;
                mActRssIndex = 0;
            }
            // Initialize
            mPartitionView.setBackgroundColor(info.styleInfo.backgroundColor);
            mPartitionView.setMarqueeRepeatLimit(info.repeatTime);
            mPartitionView.setScrollSpeed(info.styleInfo.move);
            mPartitionView.setTextColor(info.styleInfo.textColor);
            mPartitionView.setTextSize((int) (info.styleInfo.fontSize * mScale));
            mPartitionView.setTypeface(Specification.getLabelTypeface(info.styleInfo.fontFamily),
                    Specification.getLabelStyle(info.styleInfo.fontStyle));
            mPartitionView.setScrollEffect(Specification.getMarqueeTextViewEffect(info.effect));
            // Effects 1/2 scroll horizontally, 3/4 vertically.
            if (mPartitionView.getScrollEffect() == 1
                    || mPartitionView.getScrollEffect() == 2) {
                mPartitionView.setTextHorizontally(mActRssDesc);
            } else if (mPartitionView.getScrollEffect() == 3
                    || mPartitionView.getScrollEffect() == 4) {
                mPartitionView.setTextVertically(mActRssDesc);
            }
            mPartitionView.setOnScrollListener(new MarqueeListener());
            mPartitionView.startScrollDelayed(1000);
        }

        private class MarqueeListener implements MarqueeTextView.OnScrollListener {

            @Override
            public void onPlay(int repeatTime, int repeatIndex) {
                // Logging
                if (repeatIndex > 1 && mLogBuilder.isTimeStartDefined()) {
                    // Each pass after the first closes the previous one with an END record, so
                    // every repeat is logged separately.
                    mLogBuilder.setEvent(CSVLog.Play.Event.END).setTimeEnd(System.currentTimeMillis());
                    if (mCallback != null) {
                        mCallback.onPlayLogging(mLogBuilder.create());
                    }
                }
                // Marks the start of the pass now playing.
                mLogBuilder.setTimeFrom(System.currentTimeMillis()).setTimeStart(System.currentTimeMillis());
            }

            @Override
            public void onFinish() {
                // Logging
                if (mLogBuilder.isTimeStartDefined()) {
                    // Closes the last pass of this item.
                    mLogBuilder.setEvent(CSVLog.Play.Event.END).setTimeEnd(System.currentTimeMillis());
                    if (mCallback != null) {
                        mCallback.onPlayLogging(mLogBuilder.create());
                    }
                }
                // After this reset the next step is queued 500 ms later.
                mLogBuilder.setTimeFrom(System.currentTimeMillis()).setTimeStart(System.currentTimeMillis());
                // Continue to next media.
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), 500);
            }
        }
    }

}
