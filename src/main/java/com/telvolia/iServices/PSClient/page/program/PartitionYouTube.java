/*
 * Plays a partition's default playlist of YouTube videos in a WebView with the same message chain
 * as the local video partition: each ActionHandler message loads one video and queues the next
 * after a provisional delay. JavaScript on the page then calls YouTubeCallback through the
 * "Android" interface, and its ready, state and error reports replace the pending message with one
 * timed to the player's duration, end or error. An autoplay task is posted on the WebView while
 * the player sits unstarted or paused and is cancelled once it buffers, plays or ends. Play
 * records open and close in one reused builder, with END between videos and FORCE_END in stop().
 */
package com.telvolia.iServices.PSClient.page.program;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.YouTubeUtil;

import imm.cms.info.MediaInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.cms.logging.CSVLog;

import java.util.ArrayList;
import java.util.List;

public class PartitionYouTube extends PartitionActor {
    private static final MLog Log = new MLog(true);

    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Milliseconds between act() and the first playlist message.
     */
    private final static long ACTION_DELAY = 500;
    private final WebView mPartitionView;
    private final VideoPartitionInfo mPartitionInfo;
    private final ActionHandler mActionHandler;
    /**
     * Fixed at construction; 0 without a default playlist.
     */
    private final int mActDefCount;

    // Active Parameters
    private int mActDefIndex = 0;
    /**
     * mActDefIndex above is the entry the next message loads. mAutoPlayTask is volatile because it
     * is replaced from JavaScript interface calls, which WebView runs on its own background
     * thread, while the task itself runs on the UI thread.
     */
    private volatile Runnable mAutoPlayTask;

    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
        .setEventSource(CSVLog.Play.EventSource.MEDIA)
        .setMedia(CSVLog.Play.Media.YOUTUBE);

    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so the actor must be
     * built on a Looper thread such as the main thread; playlist messages then run there and may
     * touch the WebView.
     */
    public PartitionYouTube(VideoPartitionInfo videoPartitionInfo, WebView webView) {
        super(videoPartitionInfo);
        mPartitionInfo = videoPartitionInfo;
        mPartitionView = webView;
        mActionHandler = new ActionHandler();
        mActDefCount = videoPartitionInfo.hasDefaultPlayList() ? videoPartitionInfo.playListDefault.getMediaListSize() : 0;
    }

    @Override
    public List<View> getActingViews() {
        final ArrayList<View> views = new ArrayList<>();
        views.add(mPartitionView);
        return views;
    }

    @Override
    public void init() {
        // Sets the start index and clears the queue but queues nothing; playback starts only with
        // act().
        Log.i(TAG, "init(): " + mPartitionInfo);

        // Default Playlist
        if(mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex(); // 隨機播放
        } else {
            mActDefIndex = 0;
        }

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);
    } // init()

    @Override
    public void act() {
        // Clearing the queue first means a repeated act() restarts the chain rather than running
        // two; the first video loads ACTION_DELAY ms later.
        Log.d(TAG, "act(): " + mPartitionInfo);

        // Default Playlist
        if(mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex(); // 隨機播放
        } else {
            mActDefIndex = 0;
        }

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);

        // Play
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, ACTION_DELAY);
    } // act()

    @Override
    public void pause() {
        // The index advances right after a video loads, so stepping back one points at the one on
        // screen, clamped at 0. The page itself is not touched; only the queued message is
        // dropped, and since the callbacks reschedule only a pending message, later reports then
        // queue nothing.
        Log.d(TAG, "pause(): " + mPartitionInfo);

        // Backward to last media file
        mActDefIndex = mActDefIndex - 1 < 0 ? 0 : mActDefIndex - 1;

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);
    } // pause()

    @Override
    public void stop() {
        // Removing the interface and loading about:blank go together: WebView keeps a removed
        // interface visible to JavaScript until the next page load, so the blank page ends
        // callbacks for the old video.
        Log.d(TAG, "stop(): " + mPartitionInfo);

        // Detach JS interface and reset the web view
        mPartitionView.removeJavascriptInterface("Android");
        mPartitionView.setWebViewClient(null);
        mPartitionView.setWebChromeClient(null);
        mPartitionView.loadUrl("about:blank");

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);

        // Log End time
        mLogBuilder.setEvent(CSVLog.Play.Event.FORCE_END).setTimeEnd(System.currentTimeMillis());
        // FORCE_END is sent only when a start time is set, so stop() before any video loaded
        // writes nothing.
        if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
        mLogBuilder.setTimeFrom(Long.MIN_VALUE).setTimeStart(Long.MIN_VALUE);
    }

    @Override
    public void recycle() {
        // Only drops queued messages; unlike stop() it neither resets the WebView nor writes a
        // play record.
        Log.w(TAG, "recycle(): " + mPartitionInfo);

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);
    }

    //===============================
    // Active Handler
    //===============================

    private class ActionHandler extends Handler {
        private final String TAG = "PartitionYouTube#" + this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());

        /**
         * The only message type; its arrival loads whatever mActDefIndex points at.
         */
        public static final int MSG_ACT_DEFAULT = 2;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Action
                case MSG_ACT_DEFAULT:
                    handleActDefault();
                    break;
            }
        }

        /**
         * Loads one video, opens its play record and queues the next message with a provisional
         * delay that JavaScript reports may later replace. The early returns (empty list, index
         * past the end, no video id) queue nothing and end the chain until act().
         */
        private void handleActDefault() {

            // Play Action ---------------------------------------------------------------
            if (mActDefCount <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! No URL! " + mPartitionInfo);
                return;
            }
            if (mActDefIndex >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Cancel! Last URL! " + mPartitionInfo);
                return;
            }

            final MediaInfo media = mPartitionInfo.playListDefault.getMedia(mActDefIndex);
            final String videoId = YouTubeUtil.extractVideoID(media.fileName);
            if(videoId == null || videoId.isEmpty()) {
                Log.w(TAG, "handleActDefault(): Invalid media! " + media);
                return;
            }

            // Log End last time
            if(mLogBuilder.isTimeStartDefined()) {
                // The previous video's record closes with END when this one starts.
                mLogBuilder.setEvent(CSVLog.Play.Event.END).setTimeEnd(System.currentTimeMillis());
                if (mCallback != null) { mCallback.onPlayLogging(mLogBuilder.create()); }
            }
            // Log Start this time
            mLogBuilder.setTimeFrom(System.currentTimeMillis())
                .setTimeStart(System.currentTimeMillis())
                .setMediaName(media.title);

            Log.i(TAG, "handleActDefault(): act=" + mActDefIndex + " " + media);

            // Web View Settings

            mPartitionView.removeJavascriptInterface("Android");
            // A new YouTubeCallback bound to this media replaces the old one, so each report
            // carries the video it belongs to; WebView exposes an added object to JavaScript from
            // the next page load.
            mPartitionView.addJavascriptInterface(new YouTubeCallback(media), "Android");
            mPartitionView.setBackgroundColor(0xFFFFFFFF);
            mPartitionView.setWebViewClient(new WebViewClient());
            mPartitionView.setWebChromeClient(new WebChromeClient());
            final WebSettings webSettings = mPartitionView.getSettings();
            {
                webSettings.setUseWideViewPort(true); // chrome full browser support height
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setSupportZoom(true);
                webSettings.setJavaScriptEnabled(true);
            }

            // post() queues InitTask on the UI thread, so it runs after the settings above, with
            // the video id and partition volume.
            mPartitionView.post(new YouTubeUtil.InitTask(mPartitionView, videoId, mPartitionInfo.volume));

            // Configured seconds, e.g. 30 gives 30000 ms, or 10 s for 0 or less; for 0 the 10 s is
            // replaced once the player reports unstarted or paused, see onWebYouTubeReady.
            long delayMs = 0L;
            if(media.duration <= 0) {
                delayMs = 10 * 1000;
            } else {
                delayMs = media.duration * 1000L;
            }

            // 準備下一個 Act
            mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex() : ++mActDefIndex;
            // The advance happens while this video is still loading, so mActDefIndex already names
            // the next one; without shuffle, 4 entries wrap from 3 through 4 to 0.
            mActDefIndex = mActDefIndex >= mActDefCount ? 0 : mActDefIndex;
            sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delayMs);

        } // handleActDefault()

        /*
          state
           -1 (未開始)、
            0 (已結束)、
            1 (正在播放)、
            2 (暫停)、
            3 (正在緩衝)、
            5 (已插入影片)
         */

        private void onWebYouTubeReady(MediaInfo media, int duration) {
            // duration 秒
            if(media.duration == 0 && duration > 0) {
                // Runs on each unstarted or paused report, restarting the timer from that moment;
                // durations are seconds. Configured 0 with player 180 gives (180 + 60) * 1000 =
                // 240000 ms; both 0 waits 24 h; configured above 0 is used as is. Only a pending
                // message is replaced, so after pause() or stop() nothing is queued. A negative
                // configured duration reaches the warning and keeps the 10 s delay.
                if(hasMessages(MSG_ACT_DEFAULT)) {
                    removeMessages(MSG_ACT_DEFAULT);
                    sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), (duration + 60) * 1000L);
                }
                return;
            }
            if(media.duration == 0 && duration == 0) {
                if(hasMessages(MSG_ACT_DEFAULT)) {
                    removeMessages(MSG_ACT_DEFAULT);
                    sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), 24 * 3600 * 1000);
                }
                return;
            }
            if(media.duration > 0) {
                if(hasMessages(MSG_ACT_DEFAULT)) {
                    removeMessages(MSG_ACT_DEFAULT);
                    sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), media.duration * 1000L);
                }
                return;
            }
            Log.w(TAG, "onWebYouTubeReady(): Invalid YouTube duration " + duration * 1000L);
        }

        /**
         * On end or error the next video follows after 1 s instead of the remaining timer; again
         * only a pending message is moved.
         */
        private void onWebYouTubeEnded(MediaInfo media) {
            if(hasMessages(MSG_ACT_DEFAULT)) {
                removeMessages(MSG_ACT_DEFAULT);
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), 1000);
            }
        }

        private void onWebYouTubeError(MediaInfo media) {
            if(hasMessages(MSG_ACT_DEFAULT)) {
                removeMessages(MSG_ACT_DEFAULT);
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), 1000);
            }
        }

        /**
         * Cancels any pending autoplay attempt, then brings the next video forward to 1 s.
         */
        private void onError(YouTubeCallback youTubeCallback) {
            mPartitionView.removeCallbacks(mAutoPlayTask);
            mActionHandler.onWebYouTubeError(youTubeCallback.media);
        }

        /**
         * Ignores reports after an error, or before onReady stored a duration. Unstarted or paused
         * posts a new autoplay task 1 s later and reschedules from the duration; buffering and
         * playing cancel the task; ended cancels it and moves the next video to 1 s. State 5 and
         * other values change nothing.
         */
        private void onStateChange(YouTubeCallback youTubeCallback) {
            if(youTubeCallback.isError()) {
                return;
            }

            if(!youTubeCallback.isReady()) {
                return;
            }

             /*
                 state
                   -1 (未開始)、
                    0 (已結束)、
                    1 (正在播放)、
                    2 (暫停)、
                    3 (正在緩衝)、
                    5 (已插入影片)
             */

            if(youTubeCallback.isUnStarted() || youTubeCallback.isPaused()) {
                // Removing the old task first keeps at most one autoplay attempt pending, even
                // when the state flips between unstarted and paused.
                mPartitionView.removeCallbacks(mAutoPlayTask);
                mAutoPlayTask = new YouTubeUtil.AutoPlayTask(mPartitionView);
                mPartitionView.postDelayed(mAutoPlayTask, 1000);
                mActionHandler.onWebYouTubeReady(youTubeCallback.media, youTubeCallback.duration);
            }

            if(youTubeCallback.isBuffering()) {
                mPartitionView.removeCallbacks(mAutoPlayTask);
            }

            if(youTubeCallback.isPlaying()) {
                mPartitionView.removeCallbacks(mAutoPlayTask);
            }

            if(youTubeCallback.isEnded()) {
                mPartitionView.removeCallbacks(mAutoPlayTask);
                mActionHandler.onWebYouTubeEnded(youTubeCallback.media);
            }

        }

        private class YouTubeCallback implements YouTubeUtil.JsCallback {
            private final MediaInfo media;
            private int duration = -1;
            private int error = -1;
            private int state = -1;

            protected YouTubeCallback(MediaInfo media) {
                this.media = media;
            }

            /**
             * Only stores the duration; the schedule changes at the next unstarted or paused
             * report, which now passes isReady().
             */
            @Override
            @JavascriptInterface
            public void onReady(int duration) {
                Log.i(TAG, "YouTubeCallback.onReady(): " + duration);
                this.duration = duration;
            }

            /**
             * The code is stored before the handler is called, so isError() blocks every later
             * state report for this media.
             */
            @Override
            @JavascriptInterface
            public void onError(int error) {
                Log.w(TAG, "YouTubeCallback.onError(): " + error);
                this.error = error;
                mActionHandler.onError(this);
            }

            /**
             * Stored before the handler inspects it through the state checks below.
             */
            @Override
            @JavascriptInterface
            public void onStateChange(int state) {
                Log.i(TAG, "YouTubeCallback.onStateChange(): " + state);
                this.state = state;
                mActionHandler.onStateChange(this);
            }

            /*
                 state
                   -1 (未開始)、
                    0 (已結束)、
                    1 (正在播放)、
                    2 (暫停)、
                    3 (正在緩衝)、
                    5 (已插入影片)
             */

            private boolean isReady() {
                return duration >= 0;
            }

            private boolean isError() {
                return error > 0;
            }

            private boolean isUnStarted() {
                return state == -1;
            }

            private boolean isEnded() {
                return state == 0;
            }

            private boolean isPlaying() {
                return state == 1;
            }

            private boolean isPaused() {
                return state == 2;
            }

            private boolean isBuffering() {
                return state == 3;
            }
        }

    } // class ActionHandler

}
