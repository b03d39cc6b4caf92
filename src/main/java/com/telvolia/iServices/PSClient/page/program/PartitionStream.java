/*
 * Plays a partition's default play list as a sequence of RTSP streams in a VideoView and reports
 * play log entries through the actor callback. act() picks a start index and posts a delayed
 * message. ActionHandler then plays the item at that index, counts its repeats, picks the next
 * index and reposts itself after the item's duration. The loop keeps going until pause(), stop(),
 * recycle() or init() drops the pending messages. MediaPlayerListener sets the volume when a
 * stream is prepared and logs completion and errors.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.VideoView;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.info.MediaInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.cms.logging.CSVLog;

import java.util.ArrayList;
import java.util.List;

public class PartitionStream extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Wait between act() and the first play, in milliseconds.
     */
    private static final long ACTION_DELAY = 500; // ms

    private final ActionHandler mActionHandler;
    private final View mContainerView;
    private final VideoView mPartitionView;
    private final VideoPartitionInfo mPartitionInfo;

    /**
     * Index of the next play list item. handleActDefault advances it once an item's repeats are
     * done and wraps it to zero past the end.
     */
    private int mActDefIndex = 0;
    /**
     * Plays of the current item so far; set back to zero when the item is done.
     */
    private int mActDefRepeat = 0;
    /**
     * Play list size, fixed at construction. It is zero when there is no default play list, and
     * then every scheduled play cancels.
     */
    private final int mActDefCount;

    /**
     * Builds one play log entry. The start time is stamped when an item starts, and the entry is
     * sent when the next item starts or on stop().
     */
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
        .setEventSource(CSVLog.Play.EventSource.MEDIA).setMedia(CSVLog.Play.Media.STREAM);

    public PartitionStream(VideoPartitionInfo info, FarmFragment.VideoViewHolder viewHolder) {
        super(info);
        mPartitionInfo = info;
        mContainerView = viewHolder.container;
        mPartitionView = viewHolder.child;
        mActionHandler = new ActionHandler();
        mActDefCount = info.hasDefaultPlayList() ? info.playListDefault.getMediaListSize() : 0;
    }

    @Override
    public List<View> getActingViews() {
        List<View> views = new ArrayList<>();
        views.add(mContainerView);
        return views;
    }

    @Override
    public void init() {
        Log.i(TAG, "init(): " + mPartitionInfo);
        // Starts from a random item only when a default list is shuffled; otherwise starts from
        // the first.
        if (mPartitionInfo.hasDefaultPlayList() && mPartitionInfo.isShuffle()) {
            mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
        } else {
            mActDefIndex = 0;
        }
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
        // Clearing first keeps repeated act() calls from running two play loops at once, because
        // each handled message posts its own successor.
        mActionHandler.removeCallbacksAndMessages(null);
        long delayMillis = ACTION_DELAY;
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, delayMillis);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        // Step back one entry, not below zero
        if (mActDefIndex - 1 < 0) {
            mActDefIndex = 0;
        } else {
            mActDefIndex -= 1;
        }
        // Cancelling the pending message halts the play list. The current stream is paused only if
        // it is playing and can pause.
        mActionHandler.removeCallbacksAndMessages(null);
        onPauseStream();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        onStopStream();

        mLogBuilder.setEvent(CSVLog.Play.Event.FORCE_END).setTimeEnd(System.currentTimeMillis());
        // The entry is closed as FORCE_END only when a start time was recorded, so a stop before
        // any play sends nothing.
        if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
        mLogBuilder.setTimeFrom(Long.MIN_VALUE).setTimeStart(Long.MIN_VALUE);
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        // Unlike stop(), sends no play log entry.
        onStopStream();
    }

    private void onPlayStream(String url) {
        // A new listener is attached for every stream, and a null media controller means no
        // playback controls are shown.
        MediaPlayerListener listener = new MediaPlayerListener();

        mPartitionView.setMediaController(null);
        mPartitionView.setOnCompletionListener(listener);
        mPartitionView.setOnPreparedListener(listener);
        mPartitionView.setOnErrorListener(listener);

        mPartitionView.setVideoURI(Uri.parse(url));
        mPartitionView.start();
    }

    private void onPauseStream() {
        if (mPartitionView.isPlaying() && mPartitionView.canPause()) {
            mPartitionView.pause();
        }
    }

    private void onStopStream() {
        mPartitionView.stopPlayback();
    }

    private class ActionHandler extends Handler {

        private final String TAG = PartitionStream.class.getSimpleName() + "#"
            + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        /**
         * The only message type handled; any other what value is ignored.
         */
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
            // Each cancel below returns without posting another message, so the play loop stays
            // stopped until act() runs again.
            if (mActDefCount <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! Empty list! " + mPartitionInfo);
                return;
            }

            if (mActDefIndex >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Cancel! Last stream! " + mPartitionInfo);
                return;
            }

            final MediaInfo media = mPartitionInfo.playListDefault.getMedia(mActDefIndex);
            String url = Specification.getRedirectUrl(media.fileName);
            if (url == null || !url.startsWith("rtsp://")) {
                Log.w(TAG, "handleActDefault(): Cancel! Invalid URL! " + url + " " + mPartitionInfo);
                return;
            }

            {
                // Fill play log with media information
                if (mLogBuilder.isTimeStartDefined()) {
                    // The previous item's entry is closed as a normal END before the new item's
                    // start is stamped.
                    mLogBuilder.setEvent(CSVLog.Play.Event.END).setTimeEnd(System.currentTimeMillis());
                    if (mCallback != null) {
                        mCallback.onPlayLogging(mLogBuilder.create());
                    }
                }
                mLogBuilder.setTimeFrom(System.currentTimeMillis()).setTimeStart(System.currentTimeMillis())
                    .setMediaName(media.title);
            }

            Log.i(TAG, "handleActDefault(): act=" + mActDefIndex + " repeat=" + mActDefRepeat + " " + media);
            onPlayStream(url);
            // The count goes up after the play starts. With repeatTime 3, the plays reach counts
            // 1, 2 and 3, and the item moves on after the third.
            mActDefRepeat += 1;

            // A repeatTime of zero or less means a single play.
            if (media.repeatTime <= 0 || mActDefRepeat >= media.repeatTime) {
                // Repeats done, move on to the next media
                mActDefRepeat = 0;
                if (mPartitionInfo.isShuffle()) {
                    mActDefIndex = mPartitionInfo.playListDefault.getRandomMediaIndex();
                } else {
                    mActDefIndex += 1;
                }
                // Wrap to the start: with 3 items, index 2 advances to 3 and is reset to 0, so a
                // list that is not shuffled loops.
                if (mActDefIndex >= mActDefCount) {
                    // Restart play list
                    mActDefIndex = 0;
                }
                // Duration is in seconds, so 15 gives a 15000 ms wait before the next play; a
                // negative duration gives no wait.
                long delayMillis = media.duration >= 0 ? media.duration * 1000L : 0;
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delayMillis);
            } else {
                // Repeats remain, so the same index is played again after the same wait.
                long delayMillis = media.duration >= 0 ? media.duration * 1000L : 0;
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delayMillis);
            }
        }
    }

    private class MediaPlayerListener implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

        private final String TAG = PartitionStream.class.getSimpleName() + "#"
            + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "onCompletion(): " + mp);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared(): " + mp);
            // Volume is a percentage applied to both channels; for example, 50 gives 0.5f.
            mp.setVolume(mPartitionInfo.volume / 100f, mPartitionInfo.volume / 100f);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "onError(): what=" + getErrorWhat(what) + ", extra=" + getErrorExtra(extra));
            // Returning true tells VideoView the error is handled, so it shows no error dialog.
            // The play loop is not touched, and the next item still starts when its timer fires.
            return true;
        }

        private String getErrorWhat(int what) {
            switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "MediaPlayer.MEDIA_ERROR_UNKNOWN";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "MediaPlayer.MEDIA_ERROR_SERVER_DIED";
            }
            // Only the two named what codes get a label; any other value is shown as UNKNOWN with
            // its number.
            return "UNKNOWN(" + what + ")";
        }

        private String getErrorExtra(int extra) {
            switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "MediaPlayer.MEDIA_ERROR_IO";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "MediaPlayer.MEDIA_ERROR_MALFORMED";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "MediaPlayer.MEDIA_ERROR_UNSUPPORTED";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "MediaPlayer.MEDIA_ERROR_TIMED_OUT";
            }
            return "UNKNOWN(" + extra + ")";
        }
    }
}
