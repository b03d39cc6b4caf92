/*
 * Plays a partition's default playlist of local video files in a VideoView, one entry at a time,
 * driven by delayed messages on ActionHandler rather than by the end of playback. act() picks a
 * start index and queues the first message; each message plays the current entry, opens its play
 * record and schedules the next message after the entry's duration, starting an entry repeatTime
 * times before moving on. mActDefIndex and mActDefRepeat are shared by the lifecycle methods and
 * the handler, and every lifecycle method first drops pending messages so only one chain runs. One
 * reused log builder closes a record with END when the next entry starts, or with FORCE_END in
 * stop().
 */
package com.telvolia.iServices.PSClient.page.program;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.VideoView;

import com.telvolia.iServices.PSClient.utils.MLog;

import imm.cms.info.MediaInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.cms.logging.CSVLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionVideo extends PartitionActor {
    private static final MLog Log = new MLog(true);

    /**
     * Appending the identity hash code tells several instances apart in the log.
     */
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Milliseconds between act() and the first playlist message.
     */
    private final static long ACTION_DELAY = 500;
    private final View mContainerView;
    private final VideoView mPartitionView;
    private final VideoPartitionInfo mPartitionInfo;
    private final ActionHandler mActionHandler;
    /**
     * Fixed at construction; 0 without a default playlist, which makes every playlist message
     * return at once without playing.
     */
    private final int mActDefCount;

    // Active Parameters
    private int mActDefIndex = 0;
    /**
     * mActDefIndex above is the entry the next message plays; mActDefRepeat counts how often the
     * current entry has been started and returns to 0 when the handler moves on.
     */
    private int mActDefRepeat = 0;

    /**
     * One builder serves every play record; each message overwrites its times and names, so a
     * record is taken with create() before the builder is changed again.
     */
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
            .setEventSource(CSVLog.Play.EventSource.MEDIA)
            .setMedia(CSVLog.Play.Media.VIDEO);

    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so the actor must be
     * built on a Looper thread such as the main thread, where all playlist messages then run and
     * touch the VideoView.
     */
    public PartitionVideo(VideoPartitionInfo videoPartitionInfo, FarmFragment.VideoViewHolder holder) {
        super(videoPartitionInfo);
        mPartitionInfo = videoPartitionInfo;
        mContainerView = holder.container;
        mPartitionView = holder.child;
        mActionHandler = new ActionHandler();
        mActDefCount = videoPartitionInfo.hasDefaultPlayList() ? videoPartitionInfo.playListDefault.getMediaListSize() : 0;
    }

    @Override
    public List<View> getActingViews() {
        // Hands out the holder's container rather than the VideoView itself.
        final ArrayList<View> views = new ArrayList<>();
        views.add(mContainerView);
        return views;
    }

    @Override
    public void init() {
        // Prepares without playing: sets the start index and drops queued messages but queues
        // nothing; act() repeats these steps and then queues playback.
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
        // Clearing the queue before queuing means a second act() restarts the chain instead of
        // running two; the first entry starts ACTION_DELAY ms later.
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
        // The handler advances mActDefIndex right after starting an entry, so stepping back one
        // points at the entry on screen, e.g. playing 2 with 3 queued gives 2; it clamps at 0, so
        // after a wrap to 0 it stays 0. Playback is paused in place and no record is written.
        Log.d(TAG, "pause(): " + mPartitionInfo);

        // Backward to last media file
        mActDefIndex = mActDefIndex - 1 < 0 ? 0 : mActDefIndex - 1;

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);

        onPauseVideo();
    } // pause()

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);

        onStopVideo();

        // Log End time
        mLogBuilder.setEvent(CSVLog.Play.Event.FORCE_END).setTimeEnd(System.currentTimeMillis());
        // A FORCE_END record is sent only when a start time has been set, so stop() before any
        // entry played logs nothing.
        if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
        mLogBuilder.setTimeFrom(Long.MIN_VALUE).setTimeStart(Long.MIN_VALUE);
    }

    @Override
    public void recycle() {
        // Unlike stop(), halts playback without writing a play record.
        Log.w(TAG, "recycle(): " + mPartitionInfo);

        // Clear Queue
        mActionHandler.removeCallbacksAndMessages(null);

        onStopVideo();
    }

    /**
     * Stops any current playback, installs a fresh listener and loads the file as a file URI;
     * calling start() right after setVideoURI works because VideoView holds the start request
     * until the player is prepared.
     */
    private void onPlayVideo(String filePath) {
        if(mPartitionView.isPlaying()) {
            mPartitionView.stopPlayback();
        }

        MediaPlayerListener mediaPlayerListener = new MediaPlayerListener();
        // Null leaves the view without on-screen playback controls.
        mPartitionView.setMediaController(null);
        mPartitionView.setOnCompletionListener(mediaPlayerListener);
        mPartitionView.setOnErrorListener(mediaPlayerListener);
        mPartitionView.setOnPreparedListener(mediaPlayerListener);
        mPartitionView.setVideoURI(Uri.fromFile(new File(filePath)));
        mPartitionView.start();
    }

    private void onPauseVideo() {
        // canPause() is checked too, so media that cannot pause keeps playing.
        if(mPartitionView.isPlaying() && mPartitionView.canPause()) {
            mPartitionView.pause();
        }
    }

    private void onStopVideo() {
        mPartitionView.stopPlayback();
    }

    //===============================
    // Active Handler
    //===============================

    private class ActionHandler extends Handler {
        private final String TAG = "PartitionVideo#" + this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());

        /**
         * The only message type; its arrival plays whatever mActDefIndex points at.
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
         * Plays one entry and schedules the next message. Each early return below (empty playlist,
         * index past the end, unusable file) schedules nothing, so the chain stops until act()
         * runs again.
         */
        private void handleActDefault() {

            // Play Action ---------------------------------------------------------------
            if (mActDefCount <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! Empty list! " + mPartitionInfo);
                return;
            }
            if (mActDefIndex >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Cancel! Last video! " + mPartitionInfo);
                return;
            }

            final MediaInfo media = mPartitionInfo.playListDefault.getMedia(mActDefIndex);
            final File file = new File(media.fileName);
            // A missing, directory or unreadable path ends the chain here instead of reaching
            // VideoView.
            if (!file.isFile() || !file.exists() || !file.canRead()) {
                Log.w(TAG, "handleActDefault(): Invalid " + file.getAbsolutePath() + " " + mPartitionInfo);
                return;
            }

            // Log End last time
            if(mLogBuilder.isTimeStartDefined()) {
                // The previous entry's record closes with END at the moment the next starts, so a
                // record spans the time between two playlist messages.
                mLogBuilder.setEvent(CSVLog.Play.Event.END).setTimeEnd(System.currentTimeMillis());
                if (mCallback != null) { mCallback.onPlayLogging(mLogBuilder.create()); }
            }
            // Log Start this time
            mLogBuilder.setTimeFrom(System.currentTimeMillis())
                    .setTimeStart(System.currentTimeMillis())
                    .setMediaFileName(file.getName())
                    .setMediaName(media.title);

            Log.i(TAG, "handleActDefault(): act=" + mActDefIndex + " repeat=" + mActDefRepeat + " " + media);
            // Each message restarts the file from the beginning, including repeats of the same
            // entry.
            onPlayVideo(media.fileName);

            mActDefRepeat++; // Add Repeat Count

            // 下一個動作 ---------------------------------------------------------------
            if (media.repeatTime > 0) { // 有設定重複播放次數

                // Example: repeatTime 3 and duration 20 give three messages for the same index
                // 20000 ms apart, with mActDefRepeat 1, 2, 3; the third fails this test, resets
                // the count and advances the index.
                if (mActDefRepeat < media.repeatTime) { // 目前還沒播片完成
                    // Duration is in seconds; a negative one gives delay 0, so the next message
                    // follows at once.
                    final long delayMs = media.duration >= 0 ? media.duration * 1000L : 0;
                    sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delayMs);
                    return;
                }

                mActDefRepeat = 0; // Clear Repeat Count

                // 重複次數播放完成 > 準備下一個 Act
                mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex() : ++mActDefIndex;
                // Without shuffle the last index wraps: with 4 entries, index 3 becomes 4 and then
                // 0.
                mActDefIndex = mActDefIndex >= mActDefCount ? 0 : mActDefIndex;
                final long delayMs = media.duration >= 0 ? media.duration * 1000L : 0;
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delayMs);
                return;

            } else { // No repeat count set: move on after the media duration

                // Same advance and delay as the branch above, so an entry with repeatTime 0 or
                // less is started once per pass.
                mActDefRepeat = 0; // Clear Repeat Count

                // 準備下一個 Act
                mActDefIndex = mPartitionInfo.isShuffle() ? mPartitionInfo.playListDefault.getRandomMediaIndex() : ++mActDefIndex;
                mActDefIndex = mActDefIndex >= mActDefCount ? 0 : mActDefIndex;
                final long delayMs = media.duration >= 0 ? media.duration * 1000L : 0;
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delayMs);
                return;
            }

        } // handleActDefault()

    } // class ActionHandler

    //===============================
    // Media Player Listener
    //===============================

    private class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        private final String TAG = "PartitionVideo#" + this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());

        /**
         * Only logs; the next entry waits for the handler's duration timer, not for the end of the
         * video.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "onCompletion(): " + mp);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared(): " + mp);
            // Volume is a percentage: 50 gives 0.5f on both channels.
            mp.setVolume(mPartitionInfo.volume / 100f, mPartitionInfo.volume / 100f);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            /*
                  constant :
                  MEDIA_ERROR_IO IO operation failed
                  MEDIA_ERROR_MALFORMED Bitstream is not conforming to the related coding standard or file spec
                  MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK The video is streamed and its container is not valid for progressive playback i.e the video's index
                           (e.g moov atom) is not at the start of the file
                  MEDIA_ERROR_SERVER_DIED Media server died. Invoking this method will do nothing
                  MEDIA_ERROR_TIMED_OUT Some operation takes too long to complete, usually more than 3-5 seconds
                  MEDIA_ERROR_UNKNOWN Unspecified media player error
                  MEDIA_ERROR_UNSUPPORTED Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature
             */
            Log.w(TAG, "onError(): " + mp + " what=" + what + " extra=" + extra);
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // the completion listener is not called; the next playlist message still fires on
            // schedule.
            return true;
        }
    }

}
