/*
 * Plays one background track at a time through a MediaPlayer on a private worker thread. Public
 * calls only post play, pause and stop messages to that thread, where MediaTask handles them in
 * posting order and owns the player and the current Config. Config is immutable and built through
 * its Builder, which clamps volume and turns a null path into an empty one. Failures on the worker
 * thread are logged and reported through the optional Callback, and release() ends the thread so
 * later requests go nowhere.
 */
package com.telvolia.iServices.PSClient.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telvolia.iServices.PSClient.utils.MLog;

import java.io.File;

public class BGMHandler {

    private static final MLog Log = new MLog(true);
    private static final String STAG = BGMHandler.class.getSimpleName();

    /**
     * The identity hash tells several handlers apart in logs, and this string also names the
     * worker thread.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    private final Context mContext;
    private final Handler mHandler;
    private Callback mCallback;

    private static final int MSG_PLAY = 0x00001000;
    private static final int MSG_PAUSE = 0x00001001;
    private static final int MSG_STOP = 0x00001002;


    /**
     * Each instance starts its own HandlerThread, so every handler that is not released keeps one
     * thread alive.
     */
    public BGMHandler(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Empty context!");
        } else {
            mContext = context;
        }

        final HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        mHandler = new Handler(ht.getLooper(), new MediaTask());
    }


    /**
     * The callback is invoked on the worker thread, not the caller's; null turns reporting off
     * because each call site checks it.
     */
    public void setCallback(final Callback callback) {
        mCallback = callback;
    }


    public void play(Config config) {
        // A null config or empty path becomes a stop request, so play(null) silences the current
        // track. bgmPath cannot be null here because the Builder stores an empty string in place
        // of null.
        if (config == null || config.bgmPath.isEmpty()) {
            Log.w(TAG, "play(): Invalid config! " + config);
            stop();
            return;
        } else {
            config = (config == null) ? Config.Builder.newInstance().create() : config;
            // The immutable Config travels as msg.obj, so the worker reads exactly the values
            // given here.
            mHandler.obtainMessage(MSG_PLAY, config).sendToTarget();
        }
    }


    /**
     * There is no resume: after a pause only a new play() makes sound again, and it builds a fresh
     * player from the start of the track.
     */
    public void pause() {
        mHandler.obtainMessage(MSG_PAUSE).sendToTarget();
    }


    public void stop() {
        mHandler.obtainMessage(MSG_STOP).sendToTarget();
    }


    /**
     * Stops the track and ends the worker thread once the stop has run. Calls after this are
     * dropped.
     */
    public void release() {
        stop();
        mHandler.getLooper().quitSafely();
    }


    /**
     * Fields are fixed at creation, so changing one setting means building a new Config, e.g.
     * through getBuilder().
     */
    public static class Config {

        private final String TAG = STAG + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        public final String bgmPath;
        public final boolean bgmLooping;
        public final float bgmVolume;


        private Config(final Builder builder) {
            bgmPath = builder.bgmPath;
            bgmLooping = builder.bgmLooping;
            bgmVolume = builder.bgmVolume;
        }


        @Override
        public String toString() {
            return TAG + "{path=" + bgmPath + ", looping=" + bgmLooping + ", volume=" + bgmVolume + "}";
        }


        /**
         * Returns a builder preloaded with this config's values, so one setting can be changed
         * while the others are kept.
         */
        public Builder getBuilder() {
            return Builder.newInstance(this);
        }


        public static class Builder {

            /**
             * Defaults are no path, looping on and full volume; a default Config is turned into a
             * stop by play() because its path is empty.
             */
            private String bgmPath = "";
            private boolean bgmLooping = true;
            private float bgmVolume = 1.0f;


            public static Builder newInstance() {
                return new Builder();
            }


            /**
             * A null config gives a builder holding only the defaults.
             */
            public static Builder newInstance(final Config config) {
                return (config == null) ? newInstance() : newInstance().setBgmPath(config.bgmPath)
                        .setBgmLooping(config.bgmLooping)
                        .setBgmVolume(config.bgmVolume);
            }


            private Builder() {
            }


            public Config create() {
                return new Config(this);
            }


            public Builder setBgmPath(final String path) {
                bgmPath = (path == null) ? "" : path;
                return this;
            }


            public Builder setBgmLooping(final boolean looping) {
                bgmLooping = looping;
                return this;
            }


            /**
             * Clamps to the 0..1 range used by MediaPlayer.setVolume: 1.5 becomes 1.0 and -0.2
             * becomes 0.0.
             */
            public Builder setBgmVolume(float volume) {
                if (volume < 0f) volume = 0f;
                else if (volume > 1f) volume = 1f;
                bgmVolume = volume;
                return this;
            }
        }
    }


    /**
     * Each method runs on the worker thread and receives the config that was active when the call
     * failed.
     */
    public interface Callback {

        void onPlayException(Config config, Exception e);

        void onPauseException(Config config, Exception e);

        void onStopException(Config config, Exception e);
    }


    /**
     * Runs only on the worker thread, so the player and config fields are touched by one thread
     * and need no locking.
     */
    private class MediaTask implements Handler.Callback {

        private final String TAG = STAG + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        private MediaPlayer mMediaPlayer;
        /**
         * Starts with a default config so log lines before the first play show values rather than
         * null.
         */
        private Config mConfig = Config.Builder.newInstance().create();


        @Override
        public boolean handleMessage(final Message msg) {
            if (msg.what == MSG_PLAY) {
                handlePlay((Config) msg.obj);
            } else if (msg.what == MSG_PAUSE) {
                handlePause();
            } else if (msg.what == MSG_STOP) {
                handleStop();
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }


        private void handlePlay(final Config config) {
            // Only one player exists at a time: an earlier one is stopped and released before the
            // new track is created.
            if (mMediaPlayer != null) {
                Log.w(TAG, "handlePlay(): Stop the old player " + mConfig);
                handleStop();
            }

            // The config is replaced before creation so a failure below is reported with the new
            // config.
            mConfig = config;
            Log.i(TAG, "handlePlay(): " + mConfig);

            Uri source = Uri.fromFile(new File(mConfig.bgmPath));
            // MediaPlayer.create returns an already prepared player or null on failure, which is
            // why start() follows without a prepare step.
            mMediaPlayer = MediaPlayer.create(mContext, source);
            // On failure the field stays null, so a later pause or stop only logs.
            if (mMediaPlayer == null) {
                final IllegalStateException e = new IllegalStateException("Create player failure! " + mConfig);
                Log.w(TAG, "handlePlay(): " + e);
                if (mCallback != null) {
                    mCallback.onPlayException(mConfig, e);
                }
                return;
            }


            try {
                final MediaPlayerListener listener = new MediaPlayerListener();
                mMediaPlayer.setOnCompletionListener(listener);
                mMediaPlayer.setOnPreparedListener(listener);
                mMediaPlayer.setOnErrorListener(listener);
                mMediaPlayer.setOnInfoListener(listener);

                // Looping and volume are applied before start(), with one volume used for both
                // channels.
                mMediaPlayer.setLooping(mConfig.bgmLooping);
                mMediaPlayer.setVolume(mConfig.bgmVolume, mConfig.bgmVolume);
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                Log.w(TAG, "handlePlay(): " + e);
                if (mCallback != null) {
                    mCallback.onPlayException(mConfig, e);
                }
            }
        }


        private void handlePause() {
            if (mMediaPlayer == null) {
                Log.w(TAG, "handlePause(): MediaPlayer not available!");
                return;
            }

            try {
                Log.i(TAG, "handlePause(): " + mConfig);
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                Log.w(TAG, "handlePause(): " + e);
                if (mCallback != null) {
                    mCallback.onPauseException(mConfig, e);
                }
            }
        }


        private void handleStop() {
            if (mMediaPlayer == null) {
                Log.w(TAG, "handleStop(): MediaPlayer not available!");
                return;
            }
            Log.i(TAG, "handleStop(): " + mConfig);


            // A failing stop() is reported but does not prevent release(), so the native player is
            // still freed.
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "handleStop(): " + e);
                if (mCallback != null) {
                    mCallback.onStopException(mConfig, e);
                }
            }


            try {
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                Log.w(TAG, "handleStop(): " + e);
                if (mCallback != null) {
                    mCallback.onStopException(mConfig, e);
                }
                // Returning here keeps the reference, so the next stop or play tries release
                // again.
                return;
            }


            // Listeners are detached and the field cleared only after a successful release; a null
            // field is what the other handlers test for "no player".
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnInfoListener(null);
            mMediaPlayer = null;
        }


        private class MediaPlayerListener implements MediaPlayer.OnCompletionListener,
                MediaPlayer.OnPreparedListener,
                MediaPlayer.OnErrorListener,
                MediaPlayer.OnInfoListener {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                Log.v(TAG, "onCompletion(): " + mp);
            }


            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.v(TAG, "onPrepared(): " + mp);
            }


            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                Log.w(TAG, "onError(): " + mp + " what=" + what + " extra=" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with onCompletion.
                return true;
            }


            @Override
            public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
                Log.v(TAG, "onInfo(): " + mp + " what=" + what + " extra=" + extra);
                return false;
            }
        }
    }
}
