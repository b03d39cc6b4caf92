/*
 * Plays the default playlist of PDF files page by page in an ImageView. Rendering runs on a
 * private HandlerThread, and each media pass is recorded as a CSVLog play record. init schedules
 * MSG_INIT, which picks the first or a random media and shows its first page. act schedules
 * MSG_ACT_DEFAULT, which renders the current page, advances the page, repeat and media counters,
 * and reschedules itself after the media's duration. mLogBuilder is shared by the handler thread
 * and by callers of pause and stop, and both sides synchronize on it. Bitmaps and log records
 * reach the view's thread by posting on the view's handler.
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

import imm.cms.info.MediaInfo;
import imm.cms.info.PdfPartition;
import imm.cms.info.PlaylistInfo;
import imm.cms.logging.CSVLog;
import imm.utils.graphics.PdfUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionPDF extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Delay in milliseconds before the first init or act step and between retries while the view
     * still has no size.
     */
    private static final long ACTION_DELAY = 500;

    private final PdfPartition mPartitionInfo;
    private final ImageView mPartitionView;
    private final ActionHandler mActionHandler;

    /**
     * A single builder is reused for every play record: each new pass overwrites its fields. It
     * also serves as the lock between the handler thread and pause or stop.
     */
    private final CSVLog.Play.Builder mLogBuilder =
            CSVLog.Play.Builder.newInstance()
                    .setEventSource(CSVLog.Play.EventSource.MEDIA)
                    .setMedia(CSVLog.Play.Media.PDF);

    public PartitionPDF(PdfPartition partitionInfo, ImageView partitionView) {
        super(partitionInfo);
        mPartitionInfo = partitionInfo;
        mPartitionView = partitionView;

        final HandlerThread thread = new HandlerThread(TAG);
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
        Log.i(TAG, "init(): " + mPartitionInfo);

        mActionHandler.removeCallbacksAndMessages(null);
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_INIT, ACTION_DELAY);
    }

    @Override
    public void act() {
        Log.d(TAG, "act(): " + mPartitionInfo);

        mActionHandler.removeCallbacksAndMessages(null);
        // act does not reset the position. Right after init it renders page 0 of the same media
        // again; because the page is 0, it closes the record init opened with END and starts a new
        // one.
        mActionHandler.sendEmptyMessageDelayed(ActionHandler.MSG_ACT_DEFAULT, ACTION_DELAY);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
        // The lock keeps this from interleaving with handleMessage. The counters are kept, so a
        // later act resumes on the saved page.
        synchronized (mLogBuilder) {
            mActionHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
        synchronized (mLogBuilder) {
            mActionHandler.removeCallbacksAndMessages(null);

            // stop writes a FORCE_END record for the current pass only if a start time is set. It
            // does this on the caller's thread, not by posting like onPlayLogging. It then sets
            // the from and start times to Long.MIN_VALUE, and the page counters stay as they are.
            mLogBuilder
                    .setEvent(CSVLog.Play.Event.FORCE_END)
                    .setTimeEnd(System.currentTimeMillis());

            if (mCallback != null && mLogBuilder.isTimeStartDefined()) {
                mCallback.onPlayLogging(mLogBuilder.create());
            }

            mLogBuilder
                    .setTimeFrom(Long.MIN_VALUE)
                    .setTimeStart(Long.MIN_VALUE);
        }
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
        mActionHandler.removeCallbacksAndMessages(null);
        // After the looper quits, later init or act messages are not delivered.
        mActionHandler.getLooper().quit();
    }

    /**
     * Called on the handler thread. If the view is detached the bitmap is dropped; otherwise it is
     * set on the view's thread.
     */
    private void onImageChange(final Bitmap bitmap) {
        if (mPartitionView.getHandler() == null) {
            return;
        }

        mPartitionView.getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        mPartitionView.setImageBitmap(bitmap);
                    }
                }
        );
    }

    /**
     * Null records and records produced while the view is detached are dropped. Otherwise the
     * callback runs on the view's thread, and mCallback is checked there at run time.
     */
    private void onPlayLogging(final CSVLog.Play log) {
        if (mPartitionView.getHandler() == null || log == null) {
            return;
        }

        mPartitionView.getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onPlayLogging(log);
                        }
                    }
                }
        );
    }

    private class ActionHandler extends Handler {

        private final String TAG;

        private static final int MSG_INIT = 1;
        private static final int MSG_ACT_DEFAULT = 2;

        /**
         * mActMedia indexes the playlist, mActPage is the zero-based page to render next, and
         * mActPageRepeat counts finished passes through the current media.
         */
        private int mActMedia;
        private int mActPage;
        private int mActPageRepeat;

        private ActionHandler(Looper looper) {
            super(looper);
            TAG = "PartitionPDF#" + this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
            mActMedia = 0;
            mActPage = 0;
            mActPageRepeat = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            synchronized (mLogBuilder) {
                switch (msg.what) {
                    case MSG_INIT:
                        handleInit();
                        break;

                    case MSG_ACT_DEFAULT:
                        handleActDefault();
                        break;
                }
            }
        }

        /**
         * Resets the position and renders the first page without scheduling any further step.
         * Continuous playback needs a following act.
         */
        private void handleInit() {
            final PlaylistInfo list = mPartitionInfo.playListDefault;
            if (list == null) {
                Log.w(
                        TAG,
                        "handleInit(): Cancel! Empty play list! " + mPartitionInfo
                );
                return;
            }
            if (list.getMediaListSize() <= 0) {
                Log.w(
                        TAG,
                        "handleInit(): Cancel! Empty media list! " + mPartitionInfo
                );
                return;
            }

            // With shuffle the starting media is random; otherwise playback starts at index 0.
            final int act = mPartitionInfo.isShuffle() ?
                    list.getRandomMediaIndex() : 0;
            final int actPage = 0;
            final int actPageRepeat = 0;

            // The counters are stored before the file check, so even an unreadable file leaves the
            // position at the chosen media, page 0.
            mActMedia = act;
            mActPage = actPage;
            mActPageRepeat = actPageRepeat;

            final MediaInfo media = list.getMedia(act);
            final File file = new File(media.fileName);
            // An unreadable file ends the step with no retry.
            if (!file.isFile() || !file.exists() || !file.canRead()) {
                Log.w(
                        TAG,
                        "handleInit(): Invalid " + file.getAbsolutePath()
                );
                return;
            }

            if (mPartitionView.getWidth() <= 0 || mPartitionView.getHeight() <= 0) {
                sendMessageDelayed(obtainMessage(MSG_INIT), ACTION_DELAY);
                return;
            }

            // This opens a record for the pass but writes no END for any record still open.
            mLogBuilder
                    .setTimeFrom(System.currentTimeMillis())
                    .setTimeStart(System.currentTimeMillis())
                    .setMediaFileName(file.getName())
                    .setMediaName(media.title);

            Log.i(
                    TAG,
                    "handleInit(): " + media.fileName +
                            " media=" + mActMedia +
                            " repeat=" + mActPageRepeat +
                            " page=" + mActPage
            );

            final int width = mPartitionView.getWidth();
            final int height = mPartitionView.getHeight();

            final Bitmap bitmap = PdfUtil.render(
                    media.fileName, mActPage, width, height
            );

            onImageChange(bitmap);
        }

        /**
         * One playback step; unless an early check returns, it always schedules the next step
         * itself.
         */
        private void handleActDefault() {
            final PlaylistInfo list = mPartitionInfo.playListDefault;
            if (list == null) {
                Log.w(
                        TAG,
                        "handleActDefault(): Cancel! Empty play list! " + mPartitionInfo
                );
                return;
            }
            if (list.getMediaListSize() <= 0) {
                Log.w(
                        TAG,
                        "handleActDefault(): Cancel! Empty media list! " + mPartitionInfo
                );
                return;
            }

            final MediaInfo media = list.getMedia(mActMedia);
            final File file = new File(media.fileName);
            // Returning here schedules nothing, so playback halts until the next init or act.
            if (!file.isFile() || !file.exists() || !file.canRead()) {
                Log.w(
                        TAG,
                        "handleActDefault(): Invalid " + file.getAbsolutePath()
                );
                return;
            }

            if (mPartitionView.getWidth() <= 0 || mPartitionView.getHeight() <= 0) {
                sendMessageDelayed(obtainMessage(MSG_ACT_DEFAULT), ACTION_DELAY);
                return;
            }

            // Page 0 marks the start of a pass, including each repeat of the same media. The
            // previous pass is closed with END, and a fresh record is opened.
            if (mActPage == 0) {
                if (mLogBuilder.isTimeStartDefined()) {
                    mLogBuilder.setEvent(CSVLog.Play.Event.END)
                            .setTimeEnd(System.currentTimeMillis());
                    onPlayLogging(mLogBuilder.create());
                }

                mLogBuilder
                        .setTimeFrom(System.currentTimeMillis())
                        .setTimeStart(System.currentTimeMillis())
                        .setMediaFileName(file.getName())
                        .setMediaName(media.title);
            }

            Log.i(
                    TAG,
                    "handleActDefault(): act=" + mActMedia +
                            " repeat=" + mActPageRepeat +
                            " page=" + mActPage +
                            " " + media
            );

            // The page count is read on every step rather than cached.
            final int pageCount = PdfUtil.getPdfPageCount(media.fileName);
            final int width = mPartitionView.getWidth();
            final int height = mPartitionView.getHeight();

            final Bitmap bitmap = PdfUtil.render(
                    media.fileName, mActPage, width, height
            );

            onImageChange(bitmap);

            // Example with 3 pages and repeatTime 2. After page 2 is rendered, mActPage becomes 3
            // and the repeat count becomes 1, so the media stays and the page resets to 0. After
            // the second pass the repeat count reaches 2, so the media advances (or is picked at
            // random), with page and repeat back at 0.
            mActPage++;
            mActPageRepeat += mActPage >= pageCount ? 1 : 0;
            if (mActPage >= pageCount && mActPageRepeat >= media.repeatTime) {
                mActMedia = mPartitionInfo.isShuffle() ? list.getRandomMediaIndex() : mActMedia + 1;
            }
            if (mActPage >= pageCount) {
                mActPage = 0;
            }
            if (mActPageRepeat >= media.repeatTime) {
                mActPageRepeat = 0;
            }
            // Past the last media the index wraps to 0. Example: 4 media and index 3 advancing to
            // 4 wraps to 0.
            if (mActMedia >= list.getMediaListSize()) {
                mActMedia = 0;
            }

            // duration is in seconds and applies to every page. A duration of 5 waits 5000 ms, and
            // a negative duration shows the next page at once.
            sendMessageDelayed(
                    obtainMessage(MSG_ACT_DEFAULT),
                    media.duration < 0 ? 0L : media.duration * 1000L
            );
        }
    }
}
