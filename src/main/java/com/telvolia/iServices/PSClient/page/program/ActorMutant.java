/*
 * Plays a partition's media playlists on three views that overlap: an image switcher for pictures
 * and PDF pages, a video view for local files and RTSP streams, and a web view for pages and
 * YouTube. The lifecycle calls init, act, pause, stop and recycle post messages to ActionHandler,
 * which runs one playback loop per playlist. Each step shows one item, closes and opens a play-log
 * record, and schedules the next step after that item's duration. Interaction calls switch the
 * loop to a target playlist. A holder that becomes ready stops the other holders, so the old
 * content stays on screen until the new item can be seen.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;
import com.telvolia.iServices.PSClient.utils.YouTubeUtil;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.info.InteractionPartition;
import imm.cms.info.MediaInfo;
import imm.cms.info.PartitionInfo;
import imm.cms.info.PlaylistInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.cms.logging.CSVLog;
import imm.cms.server.AtWebCommand;
import imm.utils.AndroidUtil;
import imm.utils.FileHandler;
import imm.utils.graphics.BitmapUtil;
import imm.utils.graphics.DrawableUtil;
import imm.utils.graphics.PdfUtil;
import imm.utils.graphics.VideoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Actor anyway.
 */
@SuppressWarnings("WeakerAccess")
public class ActorMutant extends PartitionActor {

    /**
     * Delay of 500 ms before every queued action message sent from this class. WebViewHolder uses
     * twice this value, 1000 ms, as its YouTube autoplay retry interval.
     */
    private static final long ACTION_DELAY = 1 * 500;

    private static final MLog Log = new MLog(true);

    /**
     * The identity hash in the tag lets log lines from several actors be told apart. Each nested
     * holder and handler adds its own suffix to this tag.
     */
    private final String TAG = getClass().getSimpleName()
            + "@" + Integer.toHexString(hashCode());
    private final PartitionInfo mPartitionInfo;
    /**
     * One builder is shared by stop() and both act handlers, and it holds at most one open play
     * record at a time. A record counts as open while its start time is defined. The act handlers
     * close it with END, and stop() closes it with FORCE_END.
     */
    private final CSVLog.Play.Builder mLogBuilder = CSVLog.Play.Builder.newInstance()
            .setEventSource(CSVLog.Play.EventSource.MEDIA);
    /**
     * mVolume is used as a percentage: onPrepared divides it by 100, and it is passed as-is to the
     * YouTube init task. mActDefCount is the default list size fixed at construction, and it is
     * zero when there is no default playlist.
     */
    private final int
            mVolume,
            mActDefCount;
    private final ImageViewHolder mImageViewHolder;
    private final VideoViewHolder mVideoViewHolder;
    private final WebViewHolder mWebViewHolder;
    private final ActionHandler mActionHandler;

    /**
     * Builds the actor for an interaction partition from the fragment's video container and child
     * plus the shared web view and image switcher. Creating the image holder starts a background
     * thread, which only recycle() quits.
     */
    public ActorMutant(InteractionPartition info, FarmFragment.VideoViewHolder videoViewHolder,
                       WebView webView, ImageSwitcher imageSwitcher) {
        super(info);
        mPartitionInfo = info;
        mVolume = info.volume;

        mImageViewHolder = new ImageViewHolder(imageSwitcher);
        mVideoViewHolder = new VideoViewHolder(videoViewHolder.container, videoViewHolder.child);
        mWebViewHolder = new WebViewHolder(webView);
        mActionHandler = new ActionHandler();

        // The count is read once here, so later changes to the default list's size do not change
        // when handleActDefault stops. A zero count makes every default step return at once.
        mActDefCount = !info.hasDefaultPlayList() ? 0 : info.playListDefault.getMediaListSize();
    }

    /**
     * Same setup as the interaction constructor, but for a video partition. The public interaction
     * methods reject this partition type, so only the default playlist loop applies.
     */
    public ActorMutant(VideoPartitionInfo info, FarmFragment.VideoViewHolder videoViewHolder,
                       WebView webView, ImageSwitcher imageSwitcher) {
        super(info);
        mPartitionInfo = info;
        mVolume = info.volume;

        mImageViewHolder = new ImageViewHolder(imageSwitcher);
        mVideoViewHolder = new VideoViewHolder(videoViewHolder.container, videoViewHolder.child);
        mWebViewHolder = new WebViewHolder(webView);
        mActionHandler = new ActionHandler();

        mActDefCount = !info.hasDefaultPlayList() ? 0 : info.playListDefault.getMediaListSize();
    }

    /**
     * Returns the image switcher, the video container (not the bare video view) and the web view,
     * always in that order.
     */
    @Override
    public List<View> getActingViews() {
        ArrayList<View> viewList = new ArrayList<>();
        viewList.add(mImageViewHolder.mActView);
        viewList.add(mVideoViewHolder.mContainerView);
        viewList.add(mWebViewHolder.mActView);

        return viewList;
    }

    /**
     * Cancels every queued step and schedules a counter reset 500 ms later. Meanwhile each holder
     * stops if it is playing and hides its view at once. Nothing starts playing from here.
     */
    @Override
    public void init() {
        Log.i(TAG, "init(): " + mPartitionInfo);
        // Removing all messages with a null token stops both playback loops, because each loop
        // continues only through the message it schedules for itself.
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
        mImageViewHolder.init();
        mVideoViewHolder.init();
        mWebViewHolder.init();
    }

    /**
     * Restarts the default loop. Both messages are queued with the same delay and the queue keeps
     * their send order, so MSG_INIT resets the counters before the first MSG_ACT_DEFAULT step
     * reads them.
     */
    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, ACTION_DELAY);

        // The interaction callback is told about the default playlist only when the partition has
        // one and a callback is set.
        if (mPartitionInfo.playListDefault != null) {
            if (mCallback != null) {
                mCallback.onPlayInteraction(this, mPartitionInfo.id, mPartitionInfo.playListDefault.id);
            }
        }
    }

    /**
     * Cancels all queued steps, so the loop halts on whatever is showing; the views are not
     * stopped here. MSG_PAUSE then moves the default index back by one after 500 ms.
     */
    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_PAUSE, ACTION_DELAY);
    }

    /**
     * Ends playback at once: it cancels the loops, stops each holder that reports playing, tells
     * the callback that no playlist is active by passing an empty id, and emits the open record as
     * FORCE_END.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);

        if (mImageViewHolder.isPlaying()) {
            mImageViewHolder.stop();
        }
        if (mVideoViewHolder.isPlaying()) {
            mVideoViewHolder.stop();
        }
        if (mWebViewHolder.isPlaying()) {
            mWebViewHolder.stop();
        }

        if (mCallback != null) {
            mCallback.onPlayInteraction(this
                    , mPartitionInfo.id
                    , ""
            );
        }

        // MPS logging.
        mLogBuilder.setEvent(CSVLog.Play.Event.FORCE_END);
        // The end time is set before the open-record check. The record is emitted only when a
        // callback exists and a start time is defined.
        mLogBuilder.setTimeEnd(System.currentTimeMillis());
        if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
            mCallback.onPlayLogging(mLogBuilder.create());
        }
        // After the record is emitted, both the from time and the start time are set to
        // Long.MIN_VALUE.
        mLogBuilder.setTimeFrom(Long.MIN_VALUE).setTimeStart(Long.MIN_VALUE);
    }

    /**
     * Does what stop() does to the views, without the callback or the log record, then quits the
     * image holder's looper. After that, messages sent to that looper are dropped, so the image
     * holder cannot load images again.
     */
    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);

        if (mImageViewHolder.isPlaying()) {
            mImageViewHolder.stop();
        }
        if (mVideoViewHolder.isPlaying()) {
            mVideoViewHolder.stop();
        }
        if (mWebViewHolder.isPlaying()) {
            mWebViewHolder.stop();
        }
        mImageViewHolder.mBackgroundHandler.getLooper().quit();
    }

    /**
     * Each public interaction entry point accepts only INTERACTION partitions. Any other type is
     * logged and ignored. The call reaches ActionHandler directly on the calling thread, not
     * through a message.
     */
    public final void startPlaylist(String playlistFileName) {

        if (mType != EnumPartitionType.INTERACTION) {
            Log.w(TAG, "startPlaylist(): Not support for " + mType + "!");
            return;
        }

        // Looks up the playlist by file name and starts the target loop on it.
        mActionHandler.startPlaylist(playlistFileName);
    }

    /**
     * Asks for the next page of the PDF now showing. This only changes the loop when the acting
     * item is a PDF.
     */
    public final void startPdfPageNext() {

        if (mType != EnumPartitionType.INTERACTION) {
            Log.w(TAG, "startPdfPageNext(): Not support for " + mType + "!");
            return;
        }

        mActionHandler.startPdfPageNext();
    }

    /**
     * Asks for the previous page of the PDF now showing. Like the next-page call, it reschedules
     * only when the acting item is a PDF.
     */
    public final void startPdfPagePrev() {

        if (mType != EnumPartitionType.INTERACTION) {
            Log.w(TAG, "startPdfPagePrev(): Not support for " + mType + "!");
            return;
        }

        mActionHandler.startPdfPagePrev();
    }

    /**
     * Jumps the target loop one item forward in whichever playlist is now looping.
     */
    public final void startPlaylistNext() {

        if (mType != EnumPartitionType.INTERACTION) {
            Log.w(TAG, "startPlaylistNext(): Not support for " + mType + "!");
            return;
        }

        mActionHandler.startPlaylistNext();
    }

    /**
     * Jumps the target loop one item back in whichever playlist is now looping.
     */
    public final void startPlaylistPrev() {

        if (mType != EnumPartitionType.INTERACTION) {
            Log.w(TAG, "startPlaylistPrev(): Not support for " + mType + "!");
            return;
        }

        mActionHandler.startPlaylistPrev();
    }

    /**
     * Starts the playlist named in a web command request and reports the request's own partition
     * and playlist ids.
     */
    public final void startPartition(AtWebCommand.Request request) {

        if (mType != EnumPartitionType.INTERACTION) {
            Log.w(TAG, "startPartition(): Not support for " + mType + "!");
            return;
        }

        mActionHandler.startPartition(request);
    }

    /**
     * ImageSwitcher Partition Handler
     */
    private class ImageViewHolder implements IViewHolder {

        private final String TAG = ActorMutant.this.TAG + "#Image";
        /**
         * Decoding runs on this handler's own thread. The finished image is then posted back to
         * the switcher's UI thread through onImageChange.
         */
        private final BackgroundHandler mBackgroundHandler;
        private final ImageSwitcher mActView;
        private boolean mPlaying = false;

        /**
         * The thread is named after the holder's tag and keeps running until recycle() quits its
         * looper.
         */
        public ImageViewHolder(ImageSwitcher view) {

            mActView = view;
            HandlerThread bgThread = new HandlerThread(TAG);
            bgThread.start();
            mBackgroundHandler = new BackgroundHandler(bgThread.getLooper());
        }

        /**
         * Stops first only when the holder has marked itself playing, then always hides the
         * switcher.
         */
        @Override
        public void init() {
            Log.d(TAG, "init(): playing=" + isPlaying());

            if (isPlaying()) {
                stop();
            }

            mActView.setVisibility(View.GONE);
        }

        /**
         * Accepts only IMAGE media with a non-null file name. The switcher becomes visible at
         * once, but the bitmap is loaded 500 ms later on the background thread. mPlaying turns
         * true before any image is decoded.
         */
        @Override
        public void play(MediaInfo media) {
            if (media == null) {
                Log.w(TAG, "play(): Empty data!");
                return;
            }

            if (media.type == EnumMediaType.IMAGE && media.fileName != null) {
                mActView.setVisibility(View.VISIBLE);
                mBackgroundHandler.displayImage(media);
                mPlaying = true;
            } else {
                Log.w(TAG, "play(): Invalid data type! " + media.type + " " + media.fileName);
            }
        }

        /**
         * Rejects a negative page before anything else, and the fileName check here lets
         * handleLoadPdf open the file without a null path. The render request is queued 500 ms
         * later on the same background queue used for images.
         */
        public void playPdf(MediaInfo media, int page) {

            if (media == null) {
                Log.w(TAG, "playPdf(): Empty data!");
                return;
            }

            if (media.type == EnumMediaType.PDF && media.fileName != null) {

                if (page < 0) {
                    Log.w(TAG, "playPdf(): Invalid page! " + page);
                    return;
                }

                mActView.setVisibility(View.VISIBLE);
                mBackgroundHandler.displayPdf(new PdfParam(media, page));
                mPlaying = true;
            } else {
                Log.w(TAG, "playPdf(): Invalid data type! " + media.type + " " + media.fileName);
            }
        }

        /**
         * Cancels queued loads, then hides and resets the switcher. It clears both child views and
         * recycles any GIF drawables they held, so no decoded image stays referenced.
         */
        @Override
        public void stop() {
            Log.d(TAG, "stop(): ");
            mBackgroundHandler.stop();
            mActView.setVisibility(View.GONE);
            mActView.reset();

            // The drawables are read before the views are cleared so they can still be recycled
            // after the views let go of them.
            ImageView cur = (ImageView) mActView.getCurrentView();
            ImageView nextView = (ImageView) mActView.getNextView();
            Drawable curDrawable = cur.getDrawable();
            Drawable nextDrawable = nextView.getDrawable();

            // Recycle GifDrawable manually.
            cur.setImageBitmap(null);
            cur.setImageDrawable(null);
            nextView.setImageBitmap(null);
            nextView.setImageDrawable(null);
            DrawableUtil.recycleGifDrawable(curDrawable);
            DrawableUtil.recycleGifDrawable(nextDrawable);

            mPlaying = false;
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        /**
         * Maps the effect to an animation resource through Specification. Each call loads a new
         * Animation instance, so each switch can carry its own listener.
         */
        private Animation getInAnimation(EnumMediaEffectType effectType) {
            int animation = Specification.geImgSwitcherAnimIn(effectType);

            return AnimationUtils.loadAnimation(mActView.getContext(), animation);
        }

        private Animation getOutAnimation(EnumMediaEffectType effectType) {
            int animation = Specification.geImgSwitcherAnimOut(effectType);

            return AnimationUtils.loadAnimation(mActView.getContext(), animation);
        }

        /**
         * Once the outgoing view finishes its out animation, it drops its image and any GIF
         * drawable is recycled. After a transition, only the visible child holds an image.
         */
        private Animation.AnimationListener getOutAnimationListener(final ImageView imageView) {

            return new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Recycle GifDrawable manually.
                    Drawable drawable = imageView.getDrawable();
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(null);
                    DrawableUtil.recycleGifDrawable(drawable);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            };
        }

        /**
         * Runs on the holder's HandlerThread. File checks, decoding and PDF rendering happen here,
         * off the UI thread.
         */
        private class BackgroundHandler extends Handler {

            /**
             * Shadows the outer constant with the same 500 ms. It also serves as the retry
             * interval while the switcher has no size yet.
             */
            private static final long ACTION_DELAY = 1 * 500;

            public static final int MSG_LOAD_IMAGE = 1;
            public static final int MSG_LOAD_PDF = 2;

            private final String TAG = ImageViewHolder.this.TAG + "BG";

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Messages with any other code are ignored.
                switch (msg.what) {
                    case MSG_LOAD_IMAGE:
                        handleLoadImage((MediaInfo) msg.obj);
                        break;

                    case MSG_LOAD_PDF:
                        handleLoadPdf((PdfParam) msg.obj);
                        break;
                }
            }

            private BackgroundHandler(Looper looper) {
                super(looper);
            }

            /**
             * Removing queued messages first means only the latest request survives. If two images
             * are requested within 500 ms, only the second is decoded. This also cancels any
             * pending PDF request, because both share this queue.
             */
            public void displayImage(MediaInfo media) {

                removeCallbacksAndMessages(null);
                sendMessageDelayed(
                        obtainMessage(MSG_LOAD_IMAGE, media)
                        , ACTION_DELAY
                );
            }

            public void stop() {
                Log.d(TAG, "stop()");
                removeCallbacksAndMessages(null);
            }

            /**
             * Loads a still image or a gif; retries while the view has no size yet.
             */
            private void handleLoadImage(MediaInfo media) {

                // A null or empty path and an unreadable file both end the request with no retry.
                // A readable file whose switcher has zero width or height, for example before the
                // first layout after GONE becomes VISIBLE, is queued again every 500 ms until the
                // view has a size, or until stop() or a new request clears the queue.
                if (media.fileName != null && !media.fileName.isEmpty()) {
                    File file = new File(media.fileName);
                    if (file.isFile() && file.exists() && file.canRead()) {
                        if (mActView.getWidth() > 0 && mActView.getHeight() > 0) {

                            // GIF files become drawables so they can animate. Every other format
                            // is decoded as a bitmap at the switcher's current width and height.
                            if (FileHandler.isGifExtension(media.fileName)) {
                                Drawable drawable = DrawableUtil.getGifDrawable(media.fileName);
                                onImageChange(drawable, media.effect);
                            } else {
                                Bitmap bitmap = BitmapUtil.getImage(
                                        media.fileName
                                        , mActView.getWidth()
                                        , mActView.getHeight()
                                );
                                onImageChange(bitmap, media.effect);
                            }
                        } else {
                            sendMessageDelayed(
                                    obtainMessage(MSG_LOAD_IMAGE, media)
                                    , ACTION_DELAY
                            );
                        }
                    } else {
                        Log.w(TAG, "handleLoadImage(): Invalid resource! " + media.fileName);
                    }
                } else {
                    Log.w(TAG, "handleLoadImage(): Cancel! Invalid path!");
                }
            }

            /**
             * Works like displayImage: a PDF request replaces any queued image or PDF request.
             */
            public void displayPdf(PdfParam param) {

                removeCallbacksAndMessages(null);
                sendMessageDelayed(
                        obtainMessage(MSG_LOAD_PDF, param)
                        , ACTION_DELAY
                );
            }

            /**
             * The null check covers only the param. The file name is non-null here because playPdf
             * checks it before building the param.
             */
            private void handleLoadPdf(PdfParam param) {

                if (param == null) {
                    Log.w(TAG, "handleLoadPdf(): Cancel! Invalid path!");
                    return;
                }

                File file = new File(param.mediaInfo.fileName);
                if (file.isFile() && file.exists() && file.canRead()) {
                    // Uses the same zero-size retry as images, queuing the same param again every
                    // 500 ms until the view is laid out.
                    if (mActView.getWidth() > 0 && mActView.getHeight() > 0) {

                        int width = mActView.getWidth();
                        int height = mActView.getHeight();
                        // The requested page is rendered at the switcher's current size and then
                        // handed to the same switch path used for plain images.
                        Bitmap bitmap = PdfUtil.render(param.mediaInfo.fileName, param.page, width, height);

                        onImageChange(bitmap, param.mediaInfo.effect);
                    } else {
                        sendMessageDelayed(
                                obtainMessage(MSG_LOAD_PDF, param)
                                , ACTION_DELAY
                        );
                    }
                } else {
                    Log.w(TAG, "handleLoadPdf(): Invalid resource! " + param);
                }
            }
        }

        /**
         * On image change, make sure old image recycled.
         */
        private void onImageChange(final Bitmap bitmap, final EnumMediaEffectType effect) {

            // View.getHandler returns null while the switcher is detached from a window. The
            // decoded image is then dropped, and onImageReady is never called, so the other
            // holders keep playing.
            if (mActView.getHandler() == null) {
                return;
            }

            // This method runs on the background thread, and the switch must happen on the view's
            // UI thread, so the work is posted there.
            mActView.getHandler().post(new Runnable() {
                @Override
                public void run() {

                    // The current child is the one leaving and the next child gets the new image.
                    // showNext swaps them, and the out listener is tied to the leaving child so
                    // its image is released after it animates away.
                    final ImageView curImageView = (ImageView) mActView.getCurrentView();
                    final ImageView nextImageView = (ImageView) mActView.getNextView();

                    // Hook effect.
                    Animation animIn = getInAnimation(effect);
                    Animation animOut = getOutAnimation(effect);
                    animOut.setAnimationListener(getOutAnimationListener(curImageView));

                    nextImageView.setImageBitmap(bitmap);
                    mActView.setInAnimation(animIn);
                    mActView.setOutAnimation(animOut);
                    mActView.showNext();

                    // Called on the UI thread only after the new image has been swapped in, so
                    // video or web content stays visible until the image replaces it.
                    mActionHandler.onImageReady();
                }
            });
        }

        /**
         * On GifDrawable change, make sure old image recycled.
         */
        private void onImageChange(final Drawable drawable, final EnumMediaEffectType effect) {

            // Same flow as the bitmap version, but it sets a drawable so a GIF keeps animating.
            // The out listener later recycles the GIF this view held.
            if (mActView.getHandler() == null) {
                return;
            }

            mActView.getHandler().post(new Runnable() {
                @Override
                public void run() {

                    final ImageView curImageView = (ImageView) mActView.getCurrentView();
                    final ImageView nextImageView = (ImageView) mActView.getNextView();

                    // Hook effect.
                    Animation animIn = getInAnimation(effect);
                    Animation animOut = getOutAnimation(effect);
                    animOut.setAnimationListener(getOutAnimationListener(curImageView));

                    nextImageView.setImageDrawable(drawable);
                    mActView.setInAnimation(animIn);
                    mActView.setOutAnimation(animOut);
                    mActView.showNext();

                    mActionHandler.onImageReady();
                }
            });
        }

        private class ImageReadyTask implements Runnable {

            @Override
            public void run() {
                mActionHandler.onImageReady();
            }
        }

        /**
         * Temp object for image view background handler.
         */
        private class PdfParam {

            public final MediaInfo mediaInfo;
            public final int page;

            /**
             * A null media becomes an empty built MediaInfo and a negative page becomes 0, so a
             * page of -3 is stored as 0.
             */
            private PdfParam(MediaInfo mediaInfo, int page) {
                this.mediaInfo = mediaInfo == null ? MediaInfo.Builder.newInstance().create() : mediaInfo;
                this.page = page < 0 ? 0 : page;
            }

            /**
             * Used only in log messages, to show the file path and the page.
             */
            @Override
            public String toString() {
                return getClass().getSimpleName() + "{"
                        + "filePath=" + mediaInfo.fileName
                        + " page=" + page
                        + "}";
            }
        }
    }

    /**
     * VideoView Partition Handler
     */
    private class VideoViewHolder implements IViewHolder {

        private final String TAG = ActorMutant.this.TAG + "#Video";
        /**
         * getActingViews exposes the container, but play and stop change the visibility of the
         * inner video view only.
         */
        private final View mContainerView;
        private final VideoView mActView;
        private boolean mPlaying = false;

        public VideoViewHolder(View containerView, VideoView view) {
            mContainerView = containerView;
            mActView = view;
        }

        /**
         * Same pattern as the image holder: stop only if marked playing, then hide the video view.
         */
        @Override
        public void init() {
            Log.d(TAG, "init(): playing=" + isPlaying());

            if (isPlaying()) {
                stop();
            }

            mActView.setVisibility(View.GONE);
        }

        /**
         * Accepts only VIDEO media whose file exists and is readable. Any current playback is
         * stopped, and the view gets a new listener and no media controller. start() is called
         * right after the URI is set; VideoView holds the start until the player is prepared. The
         * other holders are stopped only once the first frame renders.
         */
        @Override
        public void play(MediaInfo media) {
            if (media == null) {
                Log.w(TAG, "play(): Empty data!");
                return;
            }

            if (media.type == EnumMediaType.VIDEO && media.fileName != null) {
                final File file = new File(media.fileName);

                if (!file.isFile() || !file.exists() || !file.canRead()) {
                    Log.w(TAG, "play(): Invalid file " + media.fileName);
                    return;
                }

                if (mActView.isPlaying()) {
                    mActView.stopPlayback();
                }
                MediaPlayerListener listener = new MediaPlayerListener();

                mActView.setVisibility(View.VISIBLE);
                mActView.setMediaController(null);
                mActView.setOnCompletionListener(listener);
                mActView.setOnErrorListener(listener);
                mActView.setOnPreparedListener(listener);
                mActView.setOnInfoListener(listener);
                mActView.setVideoURI(Uri.fromFile(file));
                mActView.start();
                mPlaying = true;
            } else {
                Log.w(TAG, "play(): Invalid data type! " + media.type + " " + media.fileName);
            }
        }

        /**
         * Play RTSP stream.
         */
        public void playRTSP(MediaInfo media) {
            if (media == null) {
                Log.w(TAG, "playRTSP(): Empty data!");
                return;
            }

            String url = Specification.getRedirectUrl(media.fileName);

            if (media.type == EnumMediaType.STREAM && url != null && url.startsWith("rtsp://")) {
                if (mActView.isPlaying()) {
                    mActView.stopPlayback();
                }
                Log.d(TAG, "playRTSP(): " + media);

                MediaPlayerListener listener = new MediaPlayerListener();
                mActView.setVisibility(View.VISIBLE);
                mActView.setMediaController(null);
                mActView.setOnCompletionListener(listener);
                mActView.setOnErrorListener(listener);
                mActView.setOnPreparedListener(listener);
                mActView.setOnInfoListener(listener);
                mActView.setVideoURI(Uri.parse(url));
                mActView.start();
                mPlaying = true;
            } else {
                Log.w(TAG, "playRTSP(): Invalid media! " + media);
            }
        }

        /**
         * Hides the view and stops playback every time, whether or not the holder is marked
         * playing.
         */
        @Override
        public void stop() {
            Log.d(TAG, "stop(): ");
            mActView.setVisibility(View.GONE);

            mActView.stopPlayback();

            mPlaying = false;
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        /**
         * A new listener is created for each play call, and it covers prepare, info, error and
         * completion for that player.
         */
        private class MediaPlayerListener implements MediaPlayer.OnCompletionListener
                , MediaPlayer.OnErrorListener
                , MediaPlayer.OnInfoListener
                , MediaPlayer.OnPreparedListener {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion(): " + mp);
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared(): " + mp);
                // Converts the percentage to the player's 0 to 1 range on both channels. For
                // example, a volume of 80 becomes 0.8 left and right.
                mp.setVolume(mVolume / 100f, mVolume / 100f);
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "onError(): " + mp + " what=" + what + " extra=" + extra);

                // Returning true marks the error as handled. The player then does not call the
                // completion listener, and VideoView shows no error dialog. The loop still moves
                // on when its scheduled step fires.
                return true;
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "onInfo(): " + mp + " what=" + what + " extra=" + extra);

                // The first rendered frame is the point at which the video holder counts as ready
                // and stops image and web playback. Returning false leaves the info event
                // unconsumed.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mActionHandler.onVideoReady();
                }
                return false;
            }
        }
    }

    /**
     * WebViewHolder
     */
    private class WebViewHolder implements IViewHolder {

        private final String TAG = ActorMutant.this.TAG + "#Web";
        private final WebView mActView;
        private boolean mPlaying = false;
        /**
         * Written from JavaScript bridge callbacks, which run on a WebView background thread, and
         * used for removeCallbacks on the view. It is volatile so each thread sees the latest
         * task.
         */
        private volatile Runnable mAutoPlayTask;

        public WebViewHolder(WebView view) {
            mActView = view;
        }

        @Override
        public void init() {
            Log.d(TAG, "init(): playing=" + isPlaying());

            if (isPlaying()) {
                stop();
            }

            mActView.setVisibility(View.GONE);
        }

        /**
         * Accepts HTML or URL media whose redirected address passes URLUtil.isValidUrl. It removes
         * any bridge left by a YouTube item, applies focus from the web-input preference, turns on
         * JavaScript, DOM storage, app cache and database storage, then loads the URL.
         */
        @Override
        public void play(MediaInfo media) {
            if (media == null) {
                Log.w(TAG, "play(): Empty data!");
                return;
            }

            String url = Specification.getRedirectUrl(media.fileName);

            if ((media.type != EnumMediaType.HTML && media.type != EnumMediaType.URL)
                    || url == null) {

                Log.w(TAG, "play(): Invalid data type! " + media.type + " " + url);
                return;
            }

            if (!URLUtil.isValidUrl(url)) {
                Log.w(TAG, "play(): Invalid URL! " + url);
                return;
            }

            mActView.removeJavascriptInterface("Android");
            // The background colour is chosen by Specification from the URL, before the page draws
            // anything.
            mActView.setBackgroundColor(Specification.getWebViewBackgroundColor(url));
            mActView.setFocusable(AppPreference.isWebInputEnable());
            mActView.setFocusableInTouchMode(AppPreference.isWebInputEnable());
            mActView.setVisibility(View.VISIBLE);
            // With a plain WebViewClient set, links open inside this view instead of going to an
            // outside browser.
            mActView.setWebViewClient(new WebViewClient());
            mActView.setWebChromeClient(new WebChromeClient());

            WebSettings webSettings = mActView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(AndroidUtil.Web.getCacheDir());
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(AndroidUtil.Web.getDatabaseDir());
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);

            mActView.loadUrl(url);
            mPlaying = true;

            // Marks the web holder ready right after loadUrl, not when the page finishes, so the
            // image and video holders stop at once.
            mActionHandler.onWebReady();
        }

        /**
         * Setup web pre-load task.
         *
         * @see YouTubeUtil.InitTask
         * @see YouTubeUtil.AutoPlayTask
         */
        public void playYouTube(MediaInfo media) {
            if (media == null) {
                Log.w(TAG, "playYouTube(): Empty data!");
                return;
            }

            // Rejects media that is not YOUTUBE, and any file name from which no non-empty video
            // id can be pulled.
            String videoID = YouTubeUtil.extractVideoID(media.fileName);
            if (media.type != EnumMediaType.YOUTUBE || videoID == null || videoID.isEmpty()) {
                Log.w(TAG, "playYouTube(): Invalid media! " + media);
                return;
            }

            mActView.removeJavascriptInterface("Android");
            // A new bridge object is made for each item, so its callbacks always carry the media
            // they were created for. It is exposed to page scripts under the name Android, which
            // stop() removes.
            mActView.addJavascriptInterface(new YouTubeCallback(media), "Android");
            mActView.setBackgroundColor(Color.WHITE);
            mActView.setFocusable(false);
            mActView.setFocusableInTouchMode(false);
            mActView.setVisibility(View.VISIBLE);
            mActView.setWebViewClient(new WebViewClient());
            mActView.setWebChromeClient(new WebChromeClient());

            WebSettings webSettings = mActView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);

            // Posting the init task lets it run on the view's thread after the settings above are
            // applied. The task receives the view, the video id and the volume.
            mActView.post(new YouTubeUtil.InitTask(
                    mActView
                    , videoID
                    , mVolume
            ));
            mPlaying = true;

            // As with plain pages, ready is signalled right away, before the player reports
            // anything.
            mActionHandler.onWebReady();
        }

        /**
         * Removes the bridge and both clients, then loads about:blank so any playing page, audio
         * or script stops before the view is hidden.
         */
        @Override
        public void stop() {
            Log.d(TAG, "stop()");
            mActView.removeJavascriptInterface("Android");
            mActView.setWebViewClient(null);
            mActView.setWebChromeClient(null);
            mActView.loadUrl("about:blank");
            mActView.setVisibility(View.GONE);
            mPlaying = false;
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        /**
         * YouTube web page callback.
         * Platform android:targetSdkVersion="17" up needs to add @JavascriptInterface.
         */
        private class YouTubeCallback implements YouTubeUtil.JsCallback {

            /**
             * All three numbers start at -1, meaning nothing reported yet. Each one is written by
             * a callback on the bridge thread.
             */
            private final MediaInfo media;
            private int duration = -1;
            private int error = -1;
            // Player state: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering.
            private int state = -1;

            protected YouTubeCallback(MediaInfo media) {
                this.media = media;
            }

            /**
             * Only records the duration, which makes isReady true. The next state change then acts
             * on it.
             */
            @Override
            @JavascriptInterface
            public void onReady(int duration) {
                Log.i(TAG, "YouTubeCallback.onReady(): " + duration);
                this.duration = duration;
            }

            /**
             * The error is stored before the holder is told, so any later state change sees
             * isError and is ignored.
             */
            @Override
            @JavascriptInterface
            public void onError(int errorCode) {
                Log.w(TAG, "YouTubeCallback.onError(): " + errorCode);
                this.error = errorCode;

                WebViewHolder.this.onError(this);
            }

            /**
             * The state is stored before the holder reacts to it, and the holder reads it back
             * through the predicates below.
             */
            @Override
            @JavascriptInterface
            public void onStateChange(int stateCode) {
                Log.i(TAG, "YouTubeCallback.onStateChange(): " + stateCode);
                this.state = stateCode;

                WebViewHolder.this.onStateChange(this);
            }

            /**
             * A reported duration of zero still counts as ready, because the check is greater than
             * or equal to zero.
             */
            private boolean isReady() {
                return duration >= 0;
            }

            /**
             * Only a positive error code counts as an error.
             */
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

        /**
         * YouTube ERROR.
         */
        private void onError(YouTubeCallback callback) {
            // Remove the pending autoplay retry.
            WebViewHolder.this.mActView.removeCallbacks(mAutoPlayTask);
            // Forwards the failing media to ActionHandler, which moves any pending act step to one
            // second from now.
            mActionHandler.onWebYouTubeError(callback.media);
        }

        /**
         * YouTube state change.
         */
        private void onStateChange(YouTubeCallback callback) {

            // Check error.
            if (callback.isError()) {
                // Once an error has been recorded, every later state change for this item is
                // ignored.
                return;
            }

            // Check ready.
            if (!callback.isReady()) {
                // Events that arrive before onReady are ignored, so the duration passed on below
                // is always zero or more.
                return;
            }

            // Check unStarted.
            if (callback.isUnStarted() || callback.isPaused()) {
                // Remove the pending autoplay retry.
                WebViewHolder.this.mActView.removeCallbacks(mAutoPlayTask);

                // Each unstarted or paused event replaces the earlier retry with a new
                // AutoPlayTask that runs 1000 ms later. A buffering, playing or ended event
                // cancels it.
                mAutoPlayTask = new YouTubeUtil.AutoPlayTask(WebViewHolder.this.mActView);
                WebViewHolder.this.mActView.postDelayed(
                        // Retry.
                        mAutoPlayTask
                        , ACTION_DELAY * 2
                );

                // Called on every unstarted or paused event. Each call reschedules the pending act
                // step from the current time.
                mActionHandler.onWebYouTubeReady(callback.media, callback.duration);
            }

            // Check buffering.
            if (callback.isBuffering()) {
                // Remove the pending autoplay retry.
                WebViewHolder.this.mActView.removeCallbacks(mAutoPlayTask);
            }

            // Check playing.
            if (callback.isPlaying()) {
                // Remove the pending autoplay retry.
                WebViewHolder.this.mActView.removeCallbacks(mAutoPlayTask);
            }

            // Check ended.
            if (callback.isEnded()) {
                // Remove the pending autoplay retry.
                WebViewHolder.this.mActView.removeCallbacks(mAutoPlayTask);
                // An ended video brings the pending act step forward to one second from now.
                mActionHandler.onWebYouTubeEnded(callback.media);
            }
        }
    }

    /**
     * Common lifecycle of the three holders. isPlaying reports the holder's own flag, not the
     * view's live playback state.
     */
    private interface IViewHolder {

        void init();

        void play(MediaInfo media);

        void stop();

        boolean isPlaying();
    }

    /**
     * Created with no Looper argument, so it runs on the thread that built the actor, and that
     * thread must have a Looper. Each act step schedules the next one, so removing messages ends a
     * loop. Whether MSG_ACT_DEFAULT or MSG_ACT_TARGET is pending tells the interaction methods
     * which list is live.
     */
    private class ActionHandler extends Handler {

        /**
         * Codes for this handler's messages. Only MSG_ACT_TARGET is sent solely by the interaction
         * methods inside this handler.
         */
        public static final int MSG_INIT = 1;
        public static final int MSG_PAUSE = 2;
        public static final int MSG_ACT_DEFAULT = 3;
        public static final int MSG_ACT_TARGET = 4;

        private final String TAG = ActorMutant.this.TAG + "#Act";

        // Point to current acting item.
        private int mActingMedia = -1;

        // Acting index of default list.
        private int
                mActDefaultMedia = 0,
                mActDefaultPage = 0,
                mActDefaultRepeat = 0;

        // Acting index of target list.
        private int
                mActTargetCount = 0,
                mActTargetMedia = 0,
                mActTargetPage = 0,
                mActTargetRepeat = 0;
        /**
         * Set by startPlaylist, startPartition and the next and previous interactions. It stays
         * null until one of them succeeds, and while it is null handleActTarget returns with
         * nothing scheduled.
         */
        private PlaylistInfo mActTargetPlaylist;

        /**
         * Messages with any other code are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_INIT:
                    handleInit();
                    break;

                case MSG_PAUSE:
                    handlePause();
                    break;

                case MSG_ACT_DEFAULT:
                    handleActDefault();
                    break;

                case MSG_ACT_TARGET:
                    handleActTarget();
                    break;
            }
        }

        /**
         * Resets the default counters, starting from a random index when the default list exists
         * and shuffle is on. It resets the target position counters, but not the target playlist
         * or its count.
         */
        private void handleInit() {

            // Default.
            mActingMedia = -1;
            mActDefaultMedia = mPartitionInfo.hasDefaultPlayList()
                    && mPartitionInfo.isShuffle()
                    ? mPartitionInfo.playListDefault.getRandomMediaIndex()
                    : 0;
            mActDefaultPage = 0;
            mActDefaultRepeat = 0;

            // Target.
            mActTargetMedia = 0;
            mActTargetPage = 0;
            mActTargetRepeat = 0;
        }

        /**
         * Moves the default index back by one with a floor of zero, for example 3 to 2 and 0 to 0.
         * It also clears the page and the acting item. The repeat count is kept.
         */
        private void handlePause() {

            // Default.
            mActingMedia = -1;
            mActDefaultMedia = mActDefaultMedia - 1 < 0 ? 0 : mActDefaultMedia - 1;
            mActDefaultPage = 0;
        }

        /**
         * Play partition default.
         * Maybe play target for a while.
         *
         * @see #onImageReady()
         */
        private void handleActDefault() {

            // CASE: Empty list.
            if (mActDefCount <= 0) {
                // Returning without scheduling ends the default loop. In this class it starts
                // again only through act().
                Log.w(TAG, "handleActDefault(): Cancel! Empty list! " + mPartitionInfo);
                return;
            }

            // CASE: Last item.
            if (mActDefaultMedia >= mActDefCount) {
                Log.w(TAG, "handleActDefault(): Cancel! Last item! " + mPartitionInfo);
                return;
            }

            // The rest of the step shows the item, rolls the play log, works out the delay,
            // advances the counters and queues the next step.
            PlaylistInfo playlist = mPartitionInfo.playListDefault;
            // The item is used without a null check, so the index must be inside the list.
            MediaInfo media = playlist.getMedia(mActDefaultMedia);

            // Recorded so that the interaction methods can find out which item is on screen.
            mActingMedia = mActDefaultMedia;
            Log.i(TAG, "handleActDefault(): act=" + mActDefaultMedia
                    + " repeat=" + mActDefaultRepeat
                    + " page=" + mActDefaultPage
                    + " " + media);

            // Each item type goes to its holder, and that holder's ready signal stops the others.
            // An unsupported type stops all holders right away and leaves the screen empty.
            if (media.type == EnumMediaType.IMAGE) {
                mImageViewHolder.play(media);
            } else if (media.type == EnumMediaType.PDF) {
                mImageViewHolder.playPdf(media, mActDefaultPage);
            } else if (media.type == EnumMediaType.VIDEO) {
                mVideoViewHolder.play(media);
            } else if (media.type == EnumMediaType.STREAM) {
                mVideoViewHolder.playRTSP(media);
            } else if (media.type == EnumMediaType.HTML || media.type == EnumMediaType.URL) {
                mWebViewHolder.play(media);
            } else if (media.type == EnumMediaType.YOUTUBE) {
                mWebViewHolder.playYouTube(media);
            } else {
                Log.w(TAG, "handleActDefault(): Not support display " + media.type);

                if (mImageViewHolder.isPlaying()) {
                    mImageViewHolder.stop();
                }
                if (mVideoViewHolder.isPlaying()) {
                    mVideoViewHolder.stop();
                }
                if (mWebViewHolder.isPlaying()) {
                    mWebViewHolder.stop();
                }
            }

            // MPS logging.

            // MPS end logging.
            if (media.type == EnumMediaType.PDF && mActDefaultPage == 0
                    && mLogBuilder.isTimeStartDefined()) {

                // A PDF on page 0 closes the open record. A later page of a PDF keeps it open so
                // one record covers the whole document. When no record is open, nothing is
                // emitted. Any other type closes the open record.
                mLogBuilder.setEvent(CSVLog.Play.Event.END);
                mLogBuilder.setTimeEnd(System.currentTimeMillis());
                if (mCallback != null) {
                    mCallback.onPlayLogging(mLogBuilder.create());
                }
            } else if ((media.type == EnumMediaType.PDF && mLogBuilder.isTimeStartDefined())
                    || !mLogBuilder.isTimeStartDefined()) {

                // NOTE: Already send \n.
            } else {
                mLogBuilder.setEvent(CSVLog.Play.Event.END);
                mLogBuilder.setTimeEnd(System.currentTimeMillis());
                if (mCallback != null) {
                    mCallback.onPlayLogging(mLogBuilder.create());
                }
            }

            // MPS new logging.
            mLogBuilder.setMedia(media.type == EnumMediaType.IMAGE ? CSVLog.Play.Media.IMAGE
                    : media.type == EnumMediaType.PDF ? CSVLog.Play.Media.PDF
                    : media.type == EnumMediaType.VIDEO ? CSVLog.Play.Media.VIDEO
                    : media.type == EnumMediaType.HTML ? CSVLog.Play.Media.HTML
                    : media.type == EnumMediaType.URL ? CSVLog.Play.Media.WEB
                    : media.type == EnumMediaType.YOUTUBE ? CSVLog.Play.Media.YOUTUBE
                    : media.type == EnumMediaType.STREAM ? CSVLog.Play.Media.STREAM
                    : CSVLog.Play.Media.UNKNOWN);
            // A PDF starts a record only on page 0. For example, pages 0, 1 and 2 of a three-page
            // PDF form one record that runs from page 0 to the next item.
            if (media.type == EnumMediaType.PDF && mActDefaultPage == 0) {
                mLogBuilder.setTimeFrom(System.currentTimeMillis());
                mLogBuilder.setTimeStart(System.currentTimeMillis());
            } else if (media.type != EnumMediaType.PDF) {
                mLogBuilder.setTimeFrom(System.currentTimeMillis());
                mLogBuilder.setTimeStart(System.currentTimeMillis());
            }
            // Only IMAGE, VIDEO and PDF items log a file name, as the base name. For example,
            // /media/a/clip.mp4 is logged as clip.mp4. Other types, and a null name, log an empty
            // string.
            mLogBuilder.setMediaFileName(
                    media.fileName != null
                            ? (
                            media.type == EnumMediaType.IMAGE ? new File(media.fileName).getName()
                                    : media.type == EnumMediaType.VIDEO ? new File(media.fileName).getName()
                                    : media.type == EnumMediaType.PDF ? new File(media.fileName).getName()
                                    : ""
                    )
                            : ""
            );
            mLogBuilder.setMediaName(media.title);

            // Act next if needed.
            long duration = media.duration < 0 ? 0 : media.duration * 1000L;    // Second to millisecond.

            // Redirect timeout if needed.
            if (duration <= 0) {

                // Redirect video.
                if (media.type == EnumMediaType.VIDEO) {

                    // A video with no configured duration uses the length parsed from its file. If
                    // that is not positive, it gets 60000 ms.
                    duration = VideoUtil.parseDuration(media.fileName);
                    if (duration <= 0) {
                        duration = 60 * 1000;
                    }
                    Log.w(TAG, "handleActDefault(): duration redirect " + duration);
                }

                // Redirect landing image/url/html if only one.
                else if (playlist.getMediaListSize() == 1
                        && (media.type == EnumMediaType.IMAGE
                        || media.type == EnumMediaType.URL
                        || media.type == EnumMediaType.HTML)) {

                    // A list with a single image, URL or HTML item shows it for one hour per step.
                    // A longer list keeps a zero delay, so the next step runs at once.
                    duration = 60 * 60 * 1000;
                    Log.w(TAG, "handleActDefault(): duration redirect " + duration);
                }

                // Redirect YouTube.
                else if (media.type == EnumMediaType.YOUTUBE && media.duration == 0) {

                    // A YouTube item with zero duration first gets 10 s. onWebYouTubeReady
                    // replaces this once the player reports. A negative duration has already
                    // become 0 and does not reach this branch.
                    duration = 10 * 1000;
                    Log.i(TAG, "handleActDefault(): duration timeout " + duration);
                }
            }

            // CASE: No media.
            if (media.type == EnumMediaType.UNKNOWN) {
                // An UNKNOWN item counts no repeats; the index just advances, or is drawn at
                // random with shuffle on, and wraps to 0 past the end.
                mActDefaultMedia = mPartitionInfo.isShuffle()
                        ? playlist.getRandomMediaIndex()
                        : mActDefaultMedia + 1;
                mActDefaultMedia = mActDefaultMedia >= playlist.getMediaListSize()
                        ? 0
                        : mActDefaultMedia;

                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), duration);

            }

            // CASE: PDF media.
            else if (media.type == EnumMediaType.PDF) {
                // Example with 3 pages and a repeat count of 2: steps show pages 0, 1 and 2, the
                // page counter reaches 3, which adds one pass and wraps to 0. After the second
                // full pass the index advances and the repeat count resets. A page count of zero
                // or less makes every step a full pass.
                int pages = PdfUtil.getPdfPageCount(media.fileName);
                mActDefaultPage++;
                mActDefaultRepeat += (mActDefaultPage >= pages ? 1 : 0);

                if (mActDefaultPage >= pages && mActDefaultRepeat >= media.repeatTime) {
                    mActDefaultMedia = mPartitionInfo.isShuffle()
                            ? playlist.getRandomMediaIndex()
                            : mActDefaultMedia + 1;
                }

                mActDefaultPage = mActDefaultPage >= pages ? 0 : mActDefaultPage;
                mActDefaultRepeat = mActDefaultRepeat >= media.repeatTime ? 0 : mActDefaultRepeat;
                mActDefaultMedia = mActDefaultMedia >= playlist.getMediaListSize() ? 0 : mActDefaultMedia;

                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), duration);

            }

            // CASE: Normal media.
            // DEFAULT CASE.
            else {
                // The count is incremented before the check. With a repeat count of 3, an item is
                // shown three times before the index moves on. A repeat count of 0 or 1 advances
                // after each showing.
                if (++mActDefaultRepeat >= media.repeatTime) {
                    mActDefaultRepeat = 0;
                    mActDefaultMedia = mPartitionInfo.isShuffle()
                            ? playlist.getRandomMediaIndex()
                            : mActDefaultMedia + 1;
                }
                // Wraps past the end to 0. In sequential order, the last item is followed by the
                // first.
                mActDefaultMedia = mActDefaultMedia >= playlist.getMediaListSize() ? 0 : mActDefaultMedia;

                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), duration);
            }
        }

        /**
         * Play partition target all list.
         * Maybe event start and stop by user.
         *
         * @see #onImageReady()
         */
        private void handleActTarget() {

            // CASE: Empty list.
            if (mActTargetPlaylist == null || mActTargetCount <= 0) {
                // Works like the default loop, but reads the target playlist and count. Returning
                // here ends the target loop, and nothing in this class switches back to the
                // default list except act().
                Log.w(TAG, "handleActTarget(): Cancel! Empty list! " + mPartitionInfo);
                return;
            }

            // CASE: Last item.
            if (mActTargetMedia >= mActTargetCount) {
                Log.w(TAG, "handleActTarget(): Cancel! Last item! " + mPartitionInfo);
                return;
            }

            // The list is read from the field at each step, so an interaction that replaces the
            // target playlist takes effect at the next step.
            PlaylistInfo playlist = mActTargetPlaylist;
            MediaInfo media = playlist.getMedia(mActTargetMedia);

            // Shares the acting-item field with the default loop, since only one loop is meant to
            // be live at a time.
            mActingMedia = mActTargetMedia;
            Log.i(TAG, "handleActTarget(): act=" + mActTargetMedia
                    + " repeat=" + mActTargetRepeat
                    + " page=" + mActTargetPage
                    + " " + media);

            // Uses the same type dispatch as the default loop. An unsupported type stops every
            // holder.
            if (media.type == EnumMediaType.IMAGE) {
                mImageViewHolder.play(media);
            } else if (media.type == EnumMediaType.PDF) {
                mImageViewHolder.playPdf(media, mActTargetPage);
            } else if (media.type == EnumMediaType.VIDEO) {
                mVideoViewHolder.play(media);
            } else if (media.type == EnumMediaType.STREAM) {
                mVideoViewHolder.playRTSP(media);
            } else if (media.type == EnumMediaType.HTML || media.type == EnumMediaType.URL) {
                mWebViewHolder.play(media);
            } else if (media.type == EnumMediaType.YOUTUBE) {
                mWebViewHolder.playYouTube(media);
            } else {
                Log.w(TAG, "handleActTarget(): Not support display " + media.type);

                if (mImageViewHolder.isPlaying()) {
                    mImageViewHolder.stop();
                }
                if (mVideoViewHolder.isPlaying()) {
                    mVideoViewHolder.stop();
                }
                if (mWebViewHolder.isPlaying()) {
                    mWebViewHolder.stop();
                }
            }

            // MPS logging.

            // MPS end logging.
            if (media.type == EnumMediaType.PDF && mActTargetPage == 0
                    && mLogBuilder.isTimeStartDefined()) {

                // Uses the same record-closing rules as the default loop, applied to the target
                // page counter.
                mLogBuilder.setEvent(CSVLog.Play.Event.END);
                mLogBuilder.setTimeEnd(System.currentTimeMillis());
                if (mCallback != null) {
                    mCallback.onPlayLogging(mLogBuilder.create());
                }
            } else if ((media.type == EnumMediaType.PDF && mLogBuilder.isTimeStartDefined())
                    || !mLogBuilder.isTimeStartDefined()) {

                // NOTE: Already send \n.
            } else {
                mLogBuilder.setEvent(CSVLog.Play.Event.END);
                mLogBuilder.setTimeEnd(System.currentTimeMillis());
                if (mCallback != null) {
                    mCallback.onPlayLogging(mLogBuilder.create());
                }
            }

            // MPS new logging.
            mLogBuilder.setMedia(media.type == EnumMediaType.IMAGE ? CSVLog.Play.Media.IMAGE
                    : media.type == EnumMediaType.PDF ? CSVLog.Play.Media.PDF
                    : media.type == EnumMediaType.VIDEO ? CSVLog.Play.Media.VIDEO
                    : media.type == EnumMediaType.HTML ? CSVLog.Play.Media.HTML
                    : media.type == EnumMediaType.URL ? CSVLog.Play.Media.WEB
                    : media.type == EnumMediaType.YOUTUBE ? CSVLog.Play.Media.YOUTUBE
                    : media.type == EnumMediaType.STREAM ? CSVLog.Play.Media.STREAM
                    : CSVLog.Play.Media.UNKNOWN);
            // A record is opened at page 0 of a PDF, or for any item that is not a PDF.
            if (media.type == EnumMediaType.PDF && mActTargetPage == 0) {
                mLogBuilder.setTimeFrom(System.currentTimeMillis());
                mLogBuilder.setTimeStart(System.currentTimeMillis());
            } else if (media.type != EnumMediaType.PDF) {
                mLogBuilder.setTimeFrom(System.currentTimeMillis());
                mLogBuilder.setTimeStart(System.currentTimeMillis());
            }
            // Logs the base file name only for image, video and PDF items, and an empty string
            // otherwise.
            mLogBuilder.setMediaFileName(
                    media.fileName != null
                            ? (
                            media.type == EnumMediaType.IMAGE ? new File(media.fileName).getName()
                                    : media.type == EnumMediaType.VIDEO ? new File(media.fileName).getName()
                                    : media.type == EnumMediaType.PDF ? new File(media.fileName).getName()
                                    : ""
                    )
                            : ""
            );
            mLogBuilder.setMediaName(media.title);

            // Act next if needed.
            long duration = media.duration < 0 ? 0 : media.duration * 1000L;    // Second to millisecond.

            // Redirect timeout if needed.
            if (duration <= 0) {

                // Redirect video.
                if (media.type == EnumMediaType.VIDEO) {

                    // A video with no configured duration falls back to its parsed length, then to
                    // 60 s.
                    duration = VideoUtil.parseDuration(media.fileName);
                    if (duration <= 0) {
                        duration = 60 * 1000;
                    }
                    Log.w(TAG, "handleActTarget(): duration redirect " + duration);
                }

                // Redirect landing image/url/html if only one.
                else if (playlist.getMediaListSize() == 1
                        && (media.type == EnumMediaType.IMAGE
                        || media.type == EnumMediaType.URL
                        || media.type == EnumMediaType.HTML)) {

                    // The one-hour hold applies to a target list that has a single image, URL or
                    // HTML item.
                    duration = 60 * 60 * 1000;
                    Log.w(TAG, "handleActTarget(): duration redirect " + duration);
                }

                // Redirect YouTube.
                else if (media.type == EnumMediaType.YOUTUBE && media.duration == 0) {

                    // A YouTube item gets a provisional 10 s, which the player's ready report
                    // replaces.
                    duration = 10 * 1000;
                    Log.i(TAG, "handleActTarget(): duration timeout " + duration);
                }
            }

            // CASE: No media.
            if (media.type == EnumMediaType.UNKNOWN) {
                // An UNKNOWN item is skipped with no repeat counting, and the index wraps to 0.
                mActTargetMedia = mPartitionInfo.isShuffle()
                        ? playlist.getRandomMediaIndex()
                        : mActTargetMedia + 1;
                mActTargetMedia = mActTargetMedia >= playlist.getMediaListSize()
                        ? 0
                        : mActTargetMedia;

                sendMessageDelayed(obtainMessage(MSG_ACT_TARGET), duration);

            }

            // CASE: PDF media.
            else if (media.type == EnumMediaType.PDF) {
                // Uses the same page and repeat stepping as the default loop, with the target
                // counters.
                int pages = PdfUtil.getPdfPageCount(media.fileName);
                mActTargetPage++;
                mActTargetRepeat += (mActTargetPage >= pages ? 1 : 0);

                if (mActTargetPage >= pages && mActTargetRepeat >= media.repeatTime) {
                    mActTargetMedia = mPartitionInfo.isShuffle()
                            ? playlist.getRandomMediaIndex()
                            : mActTargetMedia + 1;
                }

                mActTargetPage = mActTargetPage >= pages ? 0 : mActTargetPage;
                mActTargetRepeat = mActTargetRepeat >= media.repeatTime ? 0 : mActTargetRepeat;
                mActTargetMedia = mActTargetMedia >= playlist.getMediaListSize() ? 0 : mActTargetMedia;

                sendMessageDelayed(obtainMessage(MSG_ACT_TARGET), duration);

            }

            // CASE: Normal media.
            // DEFAULT CASE.
            else {
                // Advances once the item has been shown its repeat count of times, then wraps at
                // the end of the target list.
                if (++mActTargetRepeat >= media.repeatTime) {
                    mActTargetRepeat = 0;
                    mActTargetMedia = mPartitionInfo.isShuffle()
                            ? playlist.getRandomMediaIndex()
                            : mActTargetMedia + 1;
                }
                mActTargetMedia = mActTargetMedia >= playlist.getMediaListSize() ? 0 : mActTargetMedia;

                sendMessageDelayed(obtainMessage(MSG_ACT_TARGET), duration);
            }
        }

        /**
         * Receive event.
         */
        public void startPlaylist(String playlistFileName) {

            // Get playlist.
            PlaylistInfo target = mPartitionInfo.getPlayListByFileName(playlistFileName);

            // CASE: Invalid playlist.
            if (target == null) {
                // An unknown file name leaves the current loop and views as they are.
                Log.w(TAG, "startPlaylist(): Playlist not found! " + playlistFileName);
                return;
            }

            // CASE: Valid target playlist.
            // Update target status.
            mActTargetPlaylist = target;
            // The count is fixed here, and handleActTarget compares the index against it.
            mActTargetCount = target.getMediaListSize();
            // With shuffle on, the first target item is random; otherwise it is item 0.
            mActTargetMedia = mPartitionInfo.isShuffle() ? target.getRandomMediaIndex() : 0;
            mActTargetPage = 0;
            mActTargetRepeat = 0;

            // The callback hears about the switch before the first target item is shown.
            if (mCallback != null) {
                mCallback.onPlayInteraction(ActorMutant.this, mPartitionInfo.id, mActTargetPlaylist.id);
            }

            // Start target.
            removeCallbacksAndMessages(null);
            // Cancelling all messages ends the default loop and any pending reset, and the first
            // target step runs 500 ms later.
            sendEmptyMessageDelayed(MSG_ACT_TARGET, ACTION_DELAY);

            // Hook to stop other acting views.
            mImageViewHolder.init();
            // Stops and hides all three holders at once, so the screen stays empty until the first
            // target item becomes ready.
            mVideoViewHolder.init();
            mWebViewHolder.init();
        }

        /**
         * Receive event.
         */
        public void startPdfPageNext() {

            // Get target playlist.
            PlaylistInfo take = null;

            // CASE: Acting default playlist.
            if (hasMessages(MSG_ACT_DEFAULT) && mPartitionInfo.playListDefault != null) {
                // The live list is worked out from which act message is pending, then fetched
                // again by id. If neither is pending, for example after init() or pause(), the
                // event is dropped.
                take = mPartitionInfo.getPlayListByID(mPartitionInfo.playListDefault.id);
            }

            // CASE: Acting target playlist.
            else if (hasMessages(MSG_ACT_TARGET) && mActTargetPlaylist != null) {
                take = mPartitionInfo.getPlayListByID(mActTargetPlaylist.id);
            }

            // CASE: Unknown partition state.
            else {
                take = null;
            }

            // CASE: Nothing take.
            if (take == null) {
                Log.w(TAG, "startPdfPageNext(): Unknown playlist!");
                return;
            }

            // CASE: Invalid empty list.
            if (take.getMediaListSize() <= 0) {
                Log.w(TAG, "startPdfPageNext(): Empty media list " + take);
                return;
            }

            // CASE: Valid target playlist.
            // Update target status.
            mActTargetPlaylist = take;
            // When the default loop is live, its counters are copied across so the target loop
            // carries on from the same place in the same list.
            mActTargetCount = take.getMediaListSize();
            if (hasMessages(MSG_ACT_DEFAULT)) {
                mActTargetMedia = mActDefaultMedia;
                mActTargetPage = mActDefaultPage;
                mActTargetRepeat = mActDefaultRepeat;
            }

            // Update acting media if PDF.
            MediaInfo media = mActTargetPlaylist.getMedia(mActingMedia);
            if (media != null && media.type == EnumMediaType.PDF) {

                // Fix current page.
                if (mActTargetMedia != mActingMedia) {
                    // If the step already moved past the PDF after its last page, point back at it
                    // and show its last page again. For example, with 4 pages, the page becomes 3
                    // and the repeat count drops by one, but never below 0.
                    mActTargetMedia = mActingMedia;
                    mActTargetRepeat = --mActTargetRepeat < 0 ? 0 : mActTargetRepeat;
                    mActTargetPage = PdfUtil.getPdfPageCount(media.fileName) - 1;
                    mActTargetPage = mActTargetPage < 0 ? 0 : mActTargetPage;
                }

                // Keep old page by add more page.
                // Start target.
                removeCallbacksAndMessages(null);
                // The page counter already points one past the page shown, so queuing a target
                // step 500 ms from now shows the next page sooner. If the acting item is not a
                // PDF, nothing is rescheduled.
                sendEmptyMessageDelayed(MSG_ACT_TARGET, ACTION_DELAY);
            }

            if (mCallback != null) {
                mCallback.onPlayInteraction(ActorMutant.this, mPartitionInfo.id, mActTargetPlaylist.id);
            }
        }

        /**
         * Receive event.
         */
        public void startPdfPagePrev() {

            // Get target playlist.
            PlaylistInfo take = null;

            // CASE: Acting default playlist.
            if (hasMessages(MSG_ACT_DEFAULT) && mPartitionInfo.playListDefault != null) {
                // Uses the same way as the next-page call to find the live list.
                take = mPartitionInfo.getPlayListByID(mPartitionInfo.playListDefault.id);
            }

            // CASE: Acting target playlist.
            else if (hasMessages(MSG_ACT_TARGET) && mActTargetPlaylist != null) {
                take = mPartitionInfo.getPlayListByID(mActTargetPlaylist.id);
            }

            // CASE: Unknown partition state.
            else {
                take = null;
            }

            // CASE: Nothing take.
            if (take == null) {
                Log.w(TAG, "startPdfPagePrev(): Unknown playlist!");
                return;
            }

            // CASE: Invalid empty list.
            if (take.getMediaListSize() <= 0) {
                Log.w(TAG, "startPdfPagePrev(): Empty media list " + take);
                return;
            }

            // CASE: Valid target playlist.
            // Update target status.
            mActTargetPlaylist = take;
            // As with the next-page call, the default loop's counters move into the target state
            // when the default loop is live.
            mActTargetCount = take.getMediaListSize();
            if (hasMessages(MSG_ACT_DEFAULT)) {
                mActTargetMedia = mActDefaultMedia;
                mActTargetPage = mActDefaultPage;
                mActTargetRepeat = mActDefaultRepeat;
            }

            // Update acting media if PDF.
            MediaInfo media = mActTargetPlaylist.getMedia(mActingMedia);
            if (media != null && media.type == EnumMediaType.PDF) {

                // Fix current page.
                if (mActTargetMedia != mActingMedia) {
                    // If the step already moved past the PDF, point back at it and land on its
                    // second-to-last page. For example, with 5 pages, page 3 is shown, and the
                    // floor is 0.
                    mActTargetMedia = mActingMedia;
                    mActTargetRepeat = --mActTargetRepeat < 0 ? 0 : mActTargetRepeat;
                    mActTargetPage = PdfUtil.getPdfPageCount(media.fileName) - 2;
                    mActTargetPage = mActTargetPage < 0 ? 0 : mActTargetPage;
                }

                // Fix previous page.
                else {
                    // The counter is one past the page shown, so subtracting two lands on the page
                    // before it. For example, with page 3 shown the counter is 4 and becomes 2.
                    // With page 0 shown, the counter 1 clamps to 0.
                    mActTargetPage = mActTargetPage - 2 < 0 ? 0 : mActTargetPage - 2;
                }

                // Start partition target.
                removeCallbacksAndMessages(null);
                // The step runs 500 ms later. As with the next-page call, only a PDF as the acting
                // item causes a reschedule.
                sendEmptyMessageDelayed(MSG_ACT_TARGET, ACTION_DELAY);
            }

            if (mCallback != null) {
                mCallback.onPlayInteraction(ActorMutant.this, mPartitionInfo.id, mActTargetPlaylist.id);
            }
        }

        /**
         * Receive event.
         */
        public void startPlaylistNext() {

            // Get target playlist.
            PlaylistInfo take = null;

            // CASE: Acting default playlist.
            if (hasMessages(MSG_ACT_DEFAULT) && mPartitionInfo.playListDefault != null) {
                take = mPartitionInfo.getPlayListByID(mPartitionInfo.playListDefault.id);
            }

            // CASE: Acting target playlist.
            else if (hasMessages(MSG_ACT_TARGET) && mActTargetPlaylist != null) {
                take = mPartitionInfo.getPlayListByID(mActTargetPlaylist.id);
            }

            // CASE: Unknown partition state.
            else {
                take = null;
            }

            // CASE: Nothing take.
            if (take == null) {
                Log.w(TAG, "startPlaylistNext(): Unknown playlist!");
                return;
            }

            // CASE: Invalid empty list.
            if (take.getMediaListSize() <= 0) {
                Log.w(TAG, "startPlaylistNext(): Empty media list " + take);
                return;
            }

            // CASE: Valid target playlist.
            // Update target status.
            mActTargetPlaylist = take;
            mActTargetCount = take.getMediaListSize();
            // Page and repeat start over, so the next item begins on page 0 with a full repeat
            // count.
            mActTargetPage = 0;
            mActTargetRepeat = 0;
            if (hasMessages(MSG_ACT_DEFAULT)) {
                mActTargetMedia = mActDefaultMedia;
            }

            // Update acting media if PDF.
            MediaInfo media = mActTargetPlaylist.getMedia(mActingMedia);
            // A PDF that still has pages left keeps the counter on itself, so it is moved on here.
            // For example, with the acting PDF at index 3 in a list of 4, the index becomes 4 and
            // wraps to 0. Other items have usually been advanced already by the step that showed
            // them.
            if (media != null && media.type == EnumMediaType.PDF) {
                if (mActingMedia == mActTargetMedia) {
                    mActTargetMedia = mPartitionInfo.isShuffle()
                            ? mActTargetPlaylist.getRandomMediaIndex()
                            : mActTargetMedia + 1;
                    mActTargetMedia = mActTargetMedia >= mActTargetCount
                            ? 0
                            : mActTargetMedia;
                }
            }

            if (mCallback != null) {
                mCallback.onPlayInteraction(ActorMutant.this, mPartitionInfo.id, mActTargetPlaylist.id);
            }

            // The skip happens through a fresh target step in 500 ms, which also ends the default
            // loop.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(MSG_ACT_TARGET, ACTION_DELAY);
        }

        /**
         * Receive event.
         */
        public void startPlaylistPrev() {

            // Get target playlist.
            PlaylistInfo take = null;

            // Uses the same way as the other navigation calls to find the live list.
            if (hasMessages(MSG_ACT_DEFAULT) && mPartitionInfo.playListDefault != null) {
                take = mPartitionInfo.getPlayListByID(mPartitionInfo.playListDefault.id);
            } else if (hasMessages(MSG_ACT_TARGET) && mActTargetPlaylist != null) {
                take = mPartitionInfo.getPlayListByID(mActTargetPlaylist.id);
            } else {
                take = null;
            }

            // CASE: Nothing take.
            if (take == null) {
                Log.w(TAG, "startPlaylistPrev(): Unknown playlist!");
                return;
            }

            // CASE: Invalid empty list.
            if (take.getMediaListSize() <= 0) {
                Log.w(TAG, "startPlaylistPrev(): Empty media list " + take);
                return;
            }

            // CASE: Valid target playlist.
            // Update target status.
            mActTargetPlaylist = take;
            mActTargetCount = take.getMediaListSize();
            // Page and repeat reset, so the earlier item starts again from its beginning.
            mActTargetPage = 0;
            mActTargetRepeat = 0;
            if (hasMessages(MSG_ACT_DEFAULT)) {
                mActTargetMedia = mActDefaultMedia;
            }

            // Update acting media if PDF.
            MediaInfo media = mActTargetPlaylist.getMedia(mActingMedia);
            // A PDF that still holds the counter steps back one, wrapping from 0 to the last
            // index.
            if (media != null && media.type == EnumMediaType.PDF && mActingMedia == mActTargetMedia) {
                mActTargetMedia = mPartitionInfo.isShuffle()
                        ? mActTargetPlaylist.getRandomMediaIndex()
                        : mActTargetMedia - 1;
                mActTargetMedia = mActTargetMedia < 0
                        ? mActTargetCount - 1
                        : mActTargetMedia;
            } else {
                if (mPartitionInfo.isShuffle()) {
                    mActTargetMedia = mActTargetPlaylist.getRandomMediaIndex();
                } else {
                    // The counter already sits one past the item shown, so it steps back twice.
                    // For example, with item 2 shown the counter is 3 and becomes 1. With item 0
                    // of 4 shown, the counter 1 goes to 0 and then wraps to 3.
                    mActTargetMedia--;
                    mActTargetMedia = mActTargetMedia < 0 ? mActTargetCount - 1 : mActTargetMedia;

                    mActTargetMedia--;
                    mActTargetMedia = mActTargetMedia < 0 ? mActTargetCount - 1 : mActTargetMedia;
                }
            }

            if (mCallback != null) {
                mCallback.onPlayInteraction(ActorMutant.this, mPartitionInfo.id, mActTargetPlaylist.id);
            }

            // The previous item is shown by a fresh target step in 500 ms.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(MSG_ACT_TARGET, ACTION_DELAY);
        }

        /**
         * Does the same as startPlaylist but looks the playlist up by the request's id. The
         * callback gets the request's partition and playlist ids, not this partition's id.
         */
        public void startPartition(AtWebCommand.Request request) {

            // Get playlist.
            PlaylistInfo target = mPartitionInfo.getPlayListByID(request.getPlaylistID());

            // CASE: Invalid playlist.
            if (target == null) {
                Log.w(TAG, "startPartition(): Playlist not found! " + request);
                return;
            }

            // CASE: Valid target playlist.
            // Update target status.
            mActTargetPlaylist = target;
            mActTargetCount = target.getMediaListSize();
            // The target loop starts from item 0, or from a random item with shuffle on, and its
            // page and repeat counters reset.
            mActTargetMedia = mPartitionInfo.isShuffle() ? target.getRandomMediaIndex() : 0;
            mActTargetPage = 0;
            mActTargetRepeat = 0;

            if (mCallback != null) {
                mCallback.onPlayInteraction(ActorMutant.this, request.getPartitionID(), request.getPlaylistID());
            }

            // Start target.
            removeCallbacksAndMessages(null);
            // Ends the default loop and starts the target loop 500 ms later. The holder init calls
            // below then clear the screen at once.
            sendEmptyMessageDelayed(MSG_ACT_TARGET, ACTION_DELAY);

            // Hook to stop other acting views.
            mImageViewHolder.init();
            mVideoViewHolder.init();
            mWebViewHolder.init();
        }

        /**
         * On image ready, make sure other media stop playing.
         */
        protected void onImageReady() {

            // Runs on the UI thread from the post in onImageChange, after the new image has been
            // swapped in.
            if (mVideoViewHolder.isPlaying()) {
                mVideoViewHolder.stop();
            }
            if (mWebViewHolder.isPlaying()) {
                mWebViewHolder.stop();
            }
        }

        /**
         * On video ready, make sure other media stop playing.
         */
        protected void onVideoReady() {

            // Runs from the media player's info callback when the first video frame renders.
            if (mImageViewHolder.isPlaying()) {
                mImageViewHolder.stop();
            }
            if (mWebViewHolder.isPlaying()) {
                mWebViewHolder.stop();
            }
        }

        /**
         * On web ready, make sure other media stop playing.
         */
        protected void onWebReady() {

            // Runs synchronously at the end of both web play methods, right after loading starts.
            if (mImageViewHolder.isPlaying()) {
                mImageViewHolder.stop();
            }
            if (mVideoViewHolder.isPlaying()) {
                mVideoViewHolder.stop();
            }
        }

        /**
         * On YouTube ready, make acting media's duration redirect.
         *
         * @param duration Unit = seconds
         */
        protected void onWebYouTubeReady(MediaInfo media, int duration) {

            // Only a step that is already pending is moved. With no configured duration and a
            // reported 200 s, the default step waits 260000 ms, which includes 60 s of slack,
            // while the target step waits exactly 200000 ms.
            if (media.duration == 0 && duration > 0) {
                if (hasMessages(MSG_ACT_DEFAULT)) {
                    removeMessages(MSG_ACT_DEFAULT);
                    sendMessageDelayed(
                            obtainMessage(MSG_ACT_DEFAULT)
                            , (duration + 60) * 1000L
                    );
                }
                if (hasMessages(MSG_ACT_TARGET)) {
                    removeMessages(MSG_ACT_TARGET);
                    sendMessageDelayed(
                            obtainMessage(MSG_ACT_TARGET)
                            , duration * 1000L
                    );
                }
            } else if (media.duration == 0 && duration == 0) {
                // With neither a configured nor a reported duration, the step is held for 86400000
                // ms, one day. Only an ended or error event brings it forward sooner.
                if (hasMessages(MSG_ACT_DEFAULT)) {
                    removeMessages(MSG_ACT_DEFAULT);
                    sendMessageDelayed(
                            obtainMessage(MSG_ACT_DEFAULT)
                            , 24 * 60 * 60 * 1000
                    );
                }
                if (hasMessages(MSG_ACT_TARGET)) {
                    removeMessages(MSG_ACT_TARGET);
                    sendMessageDelayed(
                            obtainMessage(MSG_ACT_TARGET)
                            , 24 * 60 * 60 * 1000
                    );
                }
            } else if (media.duration > 0) {
                // A configured duration takes priority over the player's report, and the timer
                // restarts from now with that value.
                if (hasMessages(MSG_ACT_DEFAULT)) {
                    removeMessages(MSG_ACT_DEFAULT);
                    sendMessageDelayed(
                            obtainMessage(MSG_ACT_DEFAULT)
                            , media.duration * 1000L
                    );
                }
                if (hasMessages(MSG_ACT_TARGET)) {
                    removeMessages(MSG_ACT_TARGET);
                    sendMessageDelayed(
                            obtainMessage(MSG_ACT_TARGET)
                            , media.duration * 1000L
                    );
                }
            } else {
                // Reached only when the configured duration is 0 and the reported duration is
                // negative. In that case only a log line is written.
                Log.w(TAG, "onWebYouTubeReady(): Invalid YouTube duration " + (duration * 1000L));
            }
        }

        /**
         * On YouTube ended, end acting media right now.
         */
        protected void onWebYouTubeEnded(MediaInfo media) {

            // Brings whichever act step is pending forward to one second from now, so the loop
            // moves past the finished video.
            if (hasMessages(MSG_ACT_DEFAULT)) {
                removeMessages(MSG_ACT_DEFAULT);
                sendMessageDelayed(
                        obtainMessage(MSG_ACT_DEFAULT)
                        , 1000
                );
            }

            if (hasMessages(MSG_ACT_TARGET)) {
                removeMessages(MSG_ACT_TARGET);
                sendMessageDelayed(
                        obtainMessage(MSG_ACT_TARGET)
                        , 1000
                );
            }
        }

        /**
         * On YouTube error, end acting media right now.
         */
        protected void onWebYouTubeError(MediaInfo media) {

            // Treats a player error like the end of the video and moves the pending step to one
            // second from now.
            if (hasMessages(MSG_ACT_DEFAULT)) {
                removeMessages(MSG_ACT_DEFAULT);
                sendMessageDelayed(
                        obtainMessage(MSG_ACT_DEFAULT)
                        , 1000
                );
            }
            if (hasMessages(MSG_ACT_TARGET)) {
                removeMessages(MSG_ACT_TARGET);
                sendMessageDelayed(
                        obtainMessage(MSG_ACT_TARGET)
                        , 1000
                );
            }
        }
    }
}
