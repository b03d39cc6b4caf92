/*
 * Plays an image partition's default playlist in an ImageSwitcher, one image at a time with a
 * transition animation per item. The lifecycle methods only queue or clear messages on a private
 * background thread. ActionHandler checks and decodes the file there, then posts the view swap to
 * the view's UI thread. Play-log state lives in mLogBuilder, which also serves as the lock that
 * handleMessage, pause and stop share. act() starts a loop that reschedules itself after each
 * image for that image's duration, advancing mActIndex and wrapping to the start.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.info.ImagePartitionInfo;
import imm.cms.info.MediaInfo;
import imm.cms.info.PlaylistInfo;
import imm.cms.logging.CSVLog;
import imm.utils.FileHandler;
import imm.utils.graphics.BitmapUtil;
import imm.utils.graphics.DrawableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActorImgSwitcher extends PartitionActor {

    private static final MLog Log = new MLog(true);
    /**
     * The identity hash keeps logs and the background thread name apart when several instances
     * exist.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Milliseconds used both as the first delay after init/act and as the retry interval while the
     * view has no size yet.
     */
    private static final long ACTION_DELAY = 500;
    private final ImageSwitcher mActView;
    private final ImagePartitionInfo mPartitionInfo;
    private final ActionHandler mActionHandler;

    /**
     * Reused for every image; its start and end times are what END and FORCE_END records are built
     * from.
     */
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance().setEventSource(CSVLog.Play.EventSource.MEDIA).setMedia(CSVLog.Play.Media.IMAGE);

    public ActorImgSwitcher(ImagePartitionInfo partitionInfo, ImageSwitcher imageSwitcher) {
        super(partitionInfo);
        mPartitionInfo = partitionInfo;
        mActView = imageSwitcher;
        // Each instance owns a thread that runs until recycle() quits its looper.
        HandlerThread threadAct = new HandlerThread(TAG);
        threadAct.start();
        mActionHandler = new ActionHandler(threadAct.getLooper());
    }

    @Override
    public List<View> getActingViews() {
        ArrayList<View> list = new ArrayList<>();
        list.add(mActView);
        return list;
    }

    @Override
    public void init() {
        Log.i(TAG, "init(): " + mPartitionInfo);
        // Clearing the queue first means repeated init/act calls restart the sequence instead of
        // running two loops in parallel.
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
    }

    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, ACTION_DELAY);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        // Taking the lock waits for any handleMessage still running, so a message it has just
        // rescheduled is also removed here.
        synchronized (mLogBuilder) {
            mActionHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        synchronized (mLogBuilder) {
            mActionHandler.removeCallbacksAndMessages(null);
            // The FORCE_END record is reported directly on the calling thread, unlike
            // onPlayLogging, which posts to the UI thread; it is only sent when a start time was
            // recorded.
            mLogBuilder.setEvent(CSVLog.Play.Event.FORCE_END).setTimeEnd(System.currentTimeMillis());
            if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
                mCallback.onPlayLogging(mLogBuilder.create());
            }
            // Resetting the times to Long.MIN_VALUE drops the stopped image's timing from the
            // builder.
            mLogBuilder.setTimeFrom(Long.MIN_VALUE).setTimeStart(Long.MIN_VALUE);
        }
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        // Ends the background thread; messages sent to the handler afterwards are not delivered.
        mActionHandler.getLooper().quit();
        mActView.reset();
        ImageView currentView = (ImageView) mActView.getCurrentView();
        ImageView nextView = (ImageView) mActView.getNextView();
        // The drawables are captured before the views are cleared so they can still be recycled
        // after the views let go of them.
        Drawable drawableA = currentView.getDrawable();
        Drawable drawableB = nextView.getDrawable();
        currentView.setImageBitmap(null);
        currentView.setImageDrawable(null);
        nextView.setImageBitmap(null);
        nextView.setImageDrawable(null);
        DrawableUtil.recycleGifDrawable(drawableA);
        DrawableUtil.recycleGifDrawable(drawableB);
    }

    private Animation getInAnimation(EnumMediaEffectType type) {
        // Specification maps the effect type to an animation resource id, which is then inflated
        // in the view's context.
        int id = Specification.geImgSwitcherAnimIn(type);
        return AnimationUtils.loadAnimation(mActView.getContext(), id);
    }

    private Animation getOutAnimation(EnumMediaEffectType type) {
        int id = Specification.geImgSwitcherAnimOut(type);
        return AnimationUtils.loadAnimation(mActView.getContext(), id);
    }

    private Animation.AnimationListener getOutAnimationListener(final ImageView imageView) {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once the outgoing view has finished animating out, releasing its image;
                // that view becomes the next target for showNext.
                Drawable drawable = imageView.getDrawable();
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(null);
                DrawableUtil.recycleGifDrawable(drawable);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    private void onImageChange(final Bitmap bitmap, final EnumMediaEffectType effect) {
        // No handler means the view is not attached to a window; the image is then not shown.
        if (mActView.getHandler() == null) {
            return;
        }
        mActView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread: the hidden next view receives the new image, and showNext
                // swaps it in with the chosen animations.
                ImageView currentView = (ImageView) mActView.getCurrentView();
                ImageView nextView = (ImageView) mActView.getNextView();
                Animation animIn = getInAnimation(effect);
                Animation animOut = getOutAnimation(effect);
                animOut.setAnimationListener(getOutAnimationListener(currentView));
                nextView.setImageBitmap(bitmap);
                mActView.setInAnimation(animIn);
                mActView.setOutAnimation(animOut);
                mActView.showNext();
            }
        });
    }

    /**
     * GIF variant: same swap as the Bitmap version, but with a drawable so it can animate.
     */
    private void onImageChange(final Drawable drawable, final EnumMediaEffectType effect) {
        if (mActView.getHandler() == null) {
            return;
        }
        mActView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageView currentView = (ImageView) mActView.getCurrentView();
                ImageView nextView = (ImageView) mActView.getNextView();
                Animation animIn = getInAnimation(effect);
                Animation animOut = getOutAnimation(effect);
                animOut.setAnimationListener(getOutAnimationListener(currentView));
                nextView.setImageDrawable(drawable);
                mActView.setInAnimation(animIn);
                mActView.setOutAnimation(animOut);
                mActView.showNext();
            }
        });
    }

    /**
     * Posting keeps callback delivery on the UI thread for records made on the handler thread.
     */
    private void onPlayLogging(final CSVLog.Play log) {
        if (mActView.getHandler() != null && log != null) {
            mActView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onPlayLogging(log);
                    }
                }
            });
        }
    }

    private class ActionHandler extends Handler {
        private final String TAG = ActorImgSwitcher.this.TAG + '#' + "Act";

        public static final int MSG_INIT = 1;
        public static final int MSG_ACT_DEFAULT = 2;

        /**
         * Index of the media item to show next; read and written only on the handler thread.
         */
        private int mActIndex = 0;

        private ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The lock keeps pause/stop from changing the log or clearing the queue halfway
            // through handling an image.
            synchronized (mLogBuilder) {
                switch (msg.what){
                    case MSG_INIT:
                        handleInit();
                        break;
                    case MSG_ACT_DEFAULT:
                        handleActDefault();
                        break;
                }
            }
        }

        private void handleInit() {
            PlaylistInfo playListDefault = mPartitionInfo.playListDefault;
            if (playListDefault == null) {
                Log.w(TAG, "handleInit(): Cancel! Empty play list! " + mPartitionInfo);
                return;
            }
            if (playListDefault.getMediaListSize() <= 0) {
                Log.w(TAG, "handleInit(): Cancel! Empty media list! " + mPartitionInfo);
                return;
            }

            // Chooses the first item, random when shuffling. It does not advance the index, so a
            // later act() starts at this same index.
            mActIndex = mPartitionInfo.isShuffle() ? playListDefault.getRandomMediaIndex() : 0;
            MediaInfo info = playListDefault.getMedia(mActIndex);
            File fileMedia = new File(info.fileName);

            // Unreadable or missing files end init with a warning and no retry.
            if (fileMedia.isFile() && fileMedia.exists() && fileMedia.canRead()) {
                // Width and height are zero before layout; the message is requeued every
                // ACTION_DELAY until they are positive.
                if (mActView.getWidth() > 0 && mActView.getHeight() > 0) {
                    mLogBuilder.setTimeFrom(System.currentTimeMillis()).setTimeStart(System.currentTimeMillis());
                    mLogBuilder.setMediaFileName(fileMedia.getName()).setMediaName(info.title);

                    Log.i(TAG, "handleInit(): " + info.fileName);
                    if (FileHandler.isGifExtension(info.fileName)) {
                        Drawable drawable = DrawableUtil.getGifDrawable(info.fileName);
                        onImageChange(drawable, info.effect);
                    } else {
                        // Decodes the image using the view's current size so it fits the switcher.
                        Bitmap bitmap = BitmapUtil.getImage(info.fileName, mActView.getWidth(), mActView.getHeight());
                        onImageChange(bitmap,  info.effect);
                    }
                } else {
                    // View not laid out yet, retry later
                    sendMessageDelayed(obtainMessage(MSG_INIT), ACTION_DELAY);
                }
            } else {
                Log.w(TAG, "handleInit(): Invalid " + fileMedia.getAbsolutePath() + " " + mPartitionInfo);
            }
        }

        private void handleActDefault() {
            PlaylistInfo playListDefault = mPartitionInfo.playListDefault;
            if (playListDefault == null) {
                Log.w(TAG, "handleActDefault(): Cancel! Empty play list! " + mPartitionInfo);
                return;
            }
            if (playListDefault.getMediaListSize() <= 0) {
                Log.w(TAG, "handleActDefault(): Cancel! Empty media list! " + mPartitionInfo);
                return;
            }
            // Guards against a stored index past the end of the list; the loop then stops without
            // rescheduling.
            if (mActIndex >= playListDefault.getMediaListSize()) {
                Log.w(TAG, "handleActDefault(): Cancel! Last image! " + mPartitionInfo);
                return;
            }

            MediaInfo info = playListDefault.getMedia(mActIndex);
            File fileMedia = new File(info.fileName);

            if (fileMedia.isFile() && fileMedia.exists() && fileMedia.canRead()) {
                if (mActView.getWidth() > 0 && mActView.getHeight() > 0) {
                    // Closes the previous image's record with END before this image's start time
                    // overwrites it.
                    if (mLogBuilder.isTimeStartDefined()) {
                        mLogBuilder.setEvent(CSVLog.Play.Event.END);
                        mLogBuilder.setTimeEnd(System.currentTimeMillis());
                        onPlayLogging(mLogBuilder.create());
                    }
                    mLogBuilder.setTimeFrom(System.currentTimeMillis()).setTimeStart(System.currentTimeMillis());
                    mLogBuilder.setMediaFileName(fileMedia.getName()).setMediaName(info.title);

                    Log.i(TAG, "handleActDefault(): act=" + mActIndex + " " + info);
                    if (FileHandler.isGifExtension(info.fileName)) {
                        Drawable drawable = DrawableUtil.getGifDrawable(info.fileName);
                        onImageChange(drawable, info.effect);
                    } else {
                        Bitmap bitmap = BitmapUtil.getImage(info.fileName, mActView.getWidth(), mActView.getHeight());
                        onImageChange(bitmap,  info.effect);
                    }

                    // Sequential example with three items: index 2 becomes 3, which the check
                    // below wraps to 0. Shuffle picks a random index, and the same check bounds
                    // it.
                    mActIndex = mPartitionInfo.isShuffle() ? playListDefault.getRandomMediaIndex() : ++mActIndex;
                    if (mActIndex >= playListDefault.getMediaListSize()) {
                        mActIndex = 0;
                    }
                    // Duration is in seconds: 5 gives 5000 ms. A negative duration gives 0, so the
                    // next item is handled right away.
                    long delay = (info.duration < 0) ? 0 : (info.duration * 1000L);
                    sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), delay);
                } else {
                    // View not laid out yet, retry later
                    sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), ACTION_DELAY);
                }
            } else {
                // An invalid file stops the loop; nothing is rescheduled, so playback stays on the
                // current image until act() is called again.
                Log.w(TAG, "handleActDefault(): Invalid " + fileMedia.getAbsolutePath() + " " + mPartitionInfo);
            }
        }

    }
}
