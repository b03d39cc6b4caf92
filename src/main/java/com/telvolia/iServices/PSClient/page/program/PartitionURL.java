/*
 * Plays a partition's default playlist of web addresses in one WebView, moving on after each
 * entry's duration. act() picks a start index and posts MSG_ACT_DEFAULT after 500 ms. Each handled
 * message loads the entry at mActDefIndex, advances the index and posts the next message itself,
 * so the handler alone keeps the cycle going. pause(), stop() and recycle() end the cycle by
 * removing pending messages. A shared log builder closes the previous entry's record with END when
 * the next entry loads, and with FORCE_END on stop().
 */
package com.telvolia.iServices.PSClient.page.program;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.enums.EnumMediaType;
import imm.cms.info.MediaInfo;
import imm.cms.info.UrlPartitionInfo;
import imm.cms.logging.CSVLog;
import imm.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public class PartitionURL extends PartitionActor {
    private static final MLog Log = new MLog(true);
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private final UrlPartitionInfo mPartitionInfo;
    private final WebView mPartitionView;

    private static final long ACTION_DELAY = 500L; // ms
    private final ActionHandler mActionHandler;
    /**
     * Playlist position of the next entry to load; handleActDefault reads it, then advances it and
     * wraps it to 0 at mActDefCount.
     */
    private int mActDefIndex = 0;
    /**
     * Fixed at construction, 0 without a default playlist, in which case no entry is ever loaded.
     */
    private final int mActDefCount;

    /**
     * The media kind is not set here; handleActDefault sets it per entry from the entry's type.
     */
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
            .setEventSource(CSVLog.Play.EventSource.MEDIA);

    public PartitionURL(UrlPartitionInfo forPartition, WebView onView) {
        super(forPartition);

        mPartitionInfo = forPartition;
        mPartitionView = onView;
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
        // Shuffle starts at a random entry; otherwise playback starts at the first.
        if (mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
        } else {
            mActDefIndex = 0;
        }
        // Drops any queued entry change, so nothing loads until act() posts a message.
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
        // Clearing first keeps a repeated act() from running two cycles at once.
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
        // The page already loaded stays on screen; only the switch to the next entry is cancelled.
        mActionHandler.removeCallbacksAndMessages(null);

        // logging
        mLogBuilder
                .setEvent(CSVLog.Play.Event.FORCE_END)
                .setTimeEnd(System.currentTimeMillis())
        ;
        // A FORCE_END record goes out only when an entry has a start time and a callback is set.
        if (null != mCallback && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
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
        mActionHandler.removeCallbacksAndMessages(null);
    }

    // ///////////////////////////////////////
    // Action Handler
    // ///////////////////////////////////////

    private class ActionHandler extends Handler {
        private final String TAG = "PartitionURL#" + this.getClass().getSimpleName() + "@"
                + Integer.toHexString(hashCode());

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

        /**
         * Each of the three checks returns before a message is posted, so the cycle stops there
         * until act() runs again.
         */
        private void handleActDefault() {
            if (mActDefCount <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! No URL! " + String.valueOf(mPartitionInfo));
                return;
            }
            if (mActDefIndex >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Cancel! Last URL! " + String.valueOf(mPartitionInfo));
                return;
            }
            MediaInfo media = mPartitionInfo.playListDefault.getMedia(mActDefIndex);
            // The stored file name is mapped to the address actually loaded, which must pass
            // URLUtil.isValidUrl.
            String url = Specification.getRedirectUrl(media.fileName);
            if (!URLUtil.isValidUrl(url)) {
                Log.w(TAG, "handleActDefault(): Cancel! Invalid URL! " + url + " " + String.valueOf(mPartitionInfo));
                return;
            }

            // logging
            if (mLogBuilder.isTimeStartDefined()) {
                // The previous entry's record is closed with END only after this entry has passed
                // its checks.
                mLogBuilder
                        .setEvent(CSVLog.Play.Event.END)
                        .setTimeEnd(System.currentTimeMillis());
                if (null != mCallback) {
                    mCallback.onPlayLogging(mLogBuilder.create());
                }
            }
            // HTML and URL entries are logged as HTML and WEB; any other type is logged as
            // UNKNOWN.
            mLogBuilder
                    .setMedia(media.type == EnumMediaType.HTML ? CSVLog.Play.Media.HTML
                            : media.type == EnumMediaType.URL ? CSVLog.Play.Media.WEB : CSVLog.Play.Media.UNKNOWN)
                    .setTimeFrom(System.currentTimeMillis())
                    .setTimeStart(System.currentTimeMillis())
                    .setMediaName(media.title)
            ;

            Log.i(TAG, "handleActDefault(): act=" + mActDefIndex + " " + media);
            // The background color is chosen from the address being loaded.
            mPartitionView.setBackgroundColor(Specification.getWebViewBackgroundColor(url));
            // Keyboard and touch focus follow the web-input preference, read again for each entry.
            mPartitionView.setFocusable(AppPreference.isWebInputEnable());
            mPartitionView.setFocusableInTouchMode(AppPreference.isWebInputEnable());
            // New clients are set for each entry, so links open inside this WebView.
            mPartitionView.setWebViewClient(new WebViewClient());
            mPartitionView.setWebChromeClient(new WebChromeClient());
            WebSettings settings = mPartitionView.getSettings();
            // Page width follows the page's viewport and is zoomed out to fit, with zoom allowed.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(true);
            // App cache and databases are kept in the directories AndroidUtil.Web supplies; DOM
            // storage and JavaScript are on.
            settings.setAppCacheEnabled(true);
            settings.setAppCachePath(AndroidUtil.Web.getCacheDir());
            settings.setDatabaseEnabled(true);
            settings.setDatabasePath(AndroidUtil.Web.getDatabaseDir());
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            mPartitionView.loadUrl(url);

            // Shuffle picks a random next entry; otherwise the index steps by one and wraps, so a
            // single-entry list reloads the same address each period.
            mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex()
                    : mActDefIndex + 1;
            if (mActDefIndex >= mActDefCount) {
                mActDefIndex = 0;
            }
            long duration; // ms
            // Seconds become milliseconds, with negatives clamped to 0: duration 15 gives 15000
            // ms, and -5 gives 0, so the next entry follows at once.
            duration = media.duration < 0 ? 0 : media.duration * 1000L;
            mActionHandler.sendMessageDelayed(
                    mActionHandler.obtainMessage(ActionHandler.MSG_ACT_DEFAULT), duration);
        }
    }
}
