/*
 * Exports the device logcat to a file on a background thread, waits for that file to stop growing,
 * then posts it as a multipart form to a web service, and clears the logcat when the XML reply's
 * result is 0. A caller builds a Task through Task.Builder, registers a Callback and calls start.
 * The worker holds at most one UploadTask in mUploadTask: start sets it, and the task clears it
 * when its run ends, which is what isBusy reports. stop clears the task's running flag and cancels
 * any HTTP call in flight. Callbacks fire on the worker thread.
 */
package imm.cms.web;

import android.util.Log;
import android.webkit.URLUtil;

import imm.utils.AndroidUtil;
import imm.utils.FileHandler;
import imm.utils.data.PatternUtil;
import imm.utils.data.XmlHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressWarnings("WeakerAccess,unused")
public class UploadLogcatWorker {
    /**
     * Built once per instance from the runtime simple class name, the given name and the identity
     * hash in hex, so log lines from several workers can be told apart.
     */
    public final String TAG;

    private static final String PART_DISPATCH_ID = "dpid";
    private static final String PART_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String PART_TIME = "time";
    private static final String PART_FILE = "file";

    private static final String RESP_TAG_ROOT = "root";
    private static final String RESP_TAG_RESULT = "result";
    /**
     * The reply's result text must equal this exactly for the upload to count as accepted and for
     * the logcat to be cleared.
     */
    private static final String RESP_RESULT_SUCCESS = "0";

    /**
     * Each timeout is 5 × 60 × 1000 = 300000 ms (five minutes), so a stalled connection can hold
     * the worker thread that long unless stop cancels the call.
     */
    private static final long TIMEOUT_CONNECT = 5 * 60 * 1000;
    private static final long TIMEOUT_WRITE = 5 * 60 * 1000;
    private static final long TIMEOUT_READ = 5 * 60 * 1000;

    private Callback mCallback;
    /**
     * Volatile because start and isBusy read it on the caller's thread while the worker thread
     * clears it; non-null means a run is in progress.
     */
    private volatile UploadTask mUploadTask;

    // =========================================================================
    //  Public methods
    // =========================================================================
    public UploadLogcatWorker(String name) {
        TAG = UploadLogcatWorker.this.getClass().getSimpleName()
                + "." + name
                + "@" + Integer.toHexString(hashCode());
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isBusy() {
        return mUploadTask != null;
    }

    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    /**
     * Only one run at a time: while mUploadTask is still set, the new task is dropped and reported
     * through onException(Exception).
     */
    public void start(Task task) {
        if (mUploadTask != null) {
            if (mCallback != null) {
                mCallback.onException(new IllegalStateException("Cancel! Now busy! " + mUploadTask));
            }
            return;
        }

        mUploadTask = new UploadTask(task);
        new Thread(mUploadTask).start();
    }

    public void stop() {
        // Copying to a local means a concurrent clear by the worker thread cannot turn the null
        // check into a null dereference.
        final UploadTask uploadTask = mUploadTask;
        if (uploadTask != null) {
            uploadTask.stop();
        }
    }

    // =========================================================================
    //  Inner class and interface
    // =========================================================================
    public interface Callback {
        /**
         * onStart comes first. A failed check before the upload reports onException(Exception)
         * with no onFinish, and so does a rejected start. The upload stage reports onUploaded or
         * onException(Task, Exception), then onFinish. A stop during the file wait ends the run
         * with no further event.
         */
        void onStart();
        void onUploaded(Task task, Object obj);
        void onFinish();
        void onException(Task task, Exception e);
        void onException(Exception e);
    }

    /**
     * Immutable description of one export-and-upload job; the constructor is private, so instances
     * come only from Builder.create.
     */
    public static class Task {
        public final String sourcePath;
        public final String destUrl;
        public final String clientID;

        private Task(Builder builder) {
            sourcePath = builder.sourcePath;
            destUrl = builder.destUrl;
            clientID = builder.clientID;
        }

        @Override
        public String toString() {
            return "{"
                    + "source=" + sourcePath
                    + ", dest=" + destUrl
                    + ", client=" + clientID
                    + "}";
        }

        public static class Builder {

            private String sourcePath;
            private String destUrl;
            private String clientID;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
                // Fields start empty, and every setter maps null to empty, so run can call isEmpty
                // on each field without a null check.
                sourcePath = "";
                destUrl = "";
                clientID = "";
            }

            public Task create() {
                return new Task(this);
            }

            public Builder setClientID(String clientID) {
                this.clientID = clientID == null ? "" : clientID;
                return this;
            }

            public Builder setDestUrl(String url) {
                this.destUrl = url == null ? "" : url;
                return this;
            }

            // =========================================================================
            //  Setter
            // =========================================================================
            public Builder setSourceFile(String path) {
                this.sourcePath = path == null ? "" : path;
                return this;
            }
        }
    }

    // =========================================================================
    //  Inner class
    // =========================================================================
    private class UploadTask implements Runnable {
        private final Task task;
        private final OkHttpClient mHttpClient;
        /**
         * Volatile so that stop, running on another thread, sees the call that upload stores just
         * before execute and can cancel it mid-request.
         */
        private volatile Call mHttpCall;
        /**
         * Set true when run begins and cleared by stop; the wait loop, takeRunningNap and the
         * check after the wait read it to end early.
         */
        private volatile boolean bRunning = false;

        protected UploadTask(Task task) {
            this.task = task;
            mHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                    .build();
        }

        @Override
        public void run() {
            bRunning = true;

            if (mCallback != null) {
                mCallback.onStart();
            }

            Log.d(TAG, "run(): \n"
                    + AndroidUtil.getLogcatRingBuffer());

            // Checks run in this order: an http or https destination, a non-empty clientID, a
            // non-empty source path, then a successful logcat export. Each failure reports
            // onException(Exception), clears mUploadTask and returns.
            if (!URLUtil.isNetworkUrl(task.destUrl)) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Invalid destination! "
                            + task.destUrl));
                }
                mUploadTask = null;
                return;
            }

            if (task.clientID.isEmpty()) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Invalid clientID! "
                            + task.clientID));
                }
                mUploadTask = null;
                return;
            }

            Log.d(TAG, "run(): Start to export " + task.sourcePath);

            if (task.sourcePath.isEmpty()) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Empty source path!"));
                }
                mUploadTask = null;
                return;
            }
            if (!AndroidUtil.exportLogcat(task.sourcePath)) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Export logcat failure! "
                            + task.sourcePath));
                }
                mUploadTask = null;
                return;
            }

            // Wait until the exported file stops growing, or the overall wait runs out.
            long cycle = 100;
            // With 100 ms steps, the 10000 ms total budget allows at most 100 checks, and the 2000
            // ms idle budget ends the wait after 20 checks in a row with an unchanged size.
            // Example: a file that grows over its first 3 checks and then stays the same ends the
            // loop after 23 checks, about 2.3 s.
            long oCount = 10 * 1000;
            long oStableCount = 2 * 1000;
            long oWaitTotal = oCount;
            long oWaitIdle = oStableCount;
            // Starts at 0, so an export that is still empty at the first check already counts as
            // one idle step.
            long nLastLen = 0;

            while (bRunning && oWaitTotal > 0 && oWaitIdle > 0) {
                takeRunningNap(cycle);
                oWaitTotal -= cycle;

                final long nThisLen = FileHandler.sizeOf(task.sourcePath);
                if (nLastLen == nThisLen) {
                    oWaitIdle -= cycle;
                } else {
                    // Any size change refills the idle budget, so a file that keeps growing is
                    // only cut off by the 10 s total budget.
                    oWaitIdle = oStableCount;
                }
                nLastLen = nThisLen;
            }

            // A stop during the wait skips the upload; the run clears mUploadTask and returns
            // without onFinish.
            if (!bRunning) {
                mUploadTask = null;
                return;
            }

            Log.d(TAG, "run(): Start to upload...");

            // The logcat is cleared only after the service accepted the file, so after a failed
            // upload the logs are still there for another attempt.
            if (upload(task)) {
                AndroidUtil.clearLogcat();
            }

            bRunning = false;
            // Cleared before onFinish, so a callback that calls start from onFinish is not
            // rejected as busy.
            mUploadTask = null;

            if (mCallback != null) {
                mCallback.onFinish();
            }
        }

        /**
         * Clearing the flag ends the wait loop within one 100 ms nap. Cancelling the call makes a
         * blocking execute throw IOException, which upload reports through onException(Task,
         * Exception).
         */
        public void stop() {
            bRunning = false;

            if (mHttpCall != null && !mHttpCall.isCanceled()) {
                mHttpCall.cancel();
            }
        }

        private boolean upload(Task task) {

            File file = new File(task.sourcePath);

            // The form has three parts: dpid holds the client ID, time holds the current time as
            // yyyy-MM-dd HH:mm:ss, and file holds the exported file as application/octet-stream
            // under its own name.
            final UploadMultipartBody requestBody = new UploadMultipartBody
                    .Builder()
                    .setType(UploadMultipartBody.FORM)
                    .addFormDataPart(PART_DISPATCH_ID, task.clientID)
                    .addFormDataPart(PART_TIME, PatternUtil.getCurrentTime(PART_TIME_PATTERN))
                    .addFormDataPart(PART_FILE, file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();

            final Request request = new Request.Builder()
                    .url(task.destUrl)
                    .addHeader("Cache-Control", "no-cache")
                    .post(requestBody)
                    .build();

            final Response response;
            try {
               // The call is stored before execute blocks, which is what lets stop cancel it from
               // another thread.
               response = (mHttpCall = mHttpClient.newCall(request)).execute();
            } catch (IOException e) {
                if (mCallback != null) {
                    mCallback.onException(task, e);
                }
                return false;
            }

            // A non-2xx status closes the response and fails with a generic HTTP error; the body
            // is never read.
            if (!response.isSuccessful()) {
                try {
                    response.close();
                } catch (IllegalStateException e) {
                    Log.w(TAG,"upload(): " + e);
                }
                if (mCallback != null) {
                    mCallback.onException(task, new IllegalStateException("HTTP Failure!"));
                }

                return false;
            }

            String strResp = null;

            // Read failures are only logged; strResp then stays null, and the next check reports
            // it as response(1).
            try {
                strResp = response.body().string();
                response.close();
            } catch (IOException e) {
                Log.w(TAG,"upload(): " + e);
            } catch (IllegalStateException e) {
                Log.w(TAG,"upload(): " + e);
            }

            if (strResp == null) {
                if (mCallback != null) {
                    mCallback.onException(task, new IllegalAccessException("Unknown response(1)!"));
                }
                return false;
            }

            String strResult = null;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = factory.newDocumentBuilder();

                StringReader oStringReader = new StringReader(strResp);
                InputSource oInputSource = new InputSource(oStringReader);
                Document document = docBuilder.parse(oInputSource);

                // Expects a reply shaped like <root><result>0</result></root>. The text comes from
                // the first result element under the first root element. Any exception while
                // parsing or looking up fails the upload as response(2).
                Element eleResp = XmlHandler.getFirstNode(document, RESP_TAG_ROOT);
                Element eleResult = XmlHandler.getFirstNode(eleResp, RESP_TAG_RESULT);
                if (eleResult != null) {
                    strResult = eleResult.getTextContent();
                }

            } catch (Exception e) {
                Log.w(TAG,"upload(): " + e.getMessage());

                if (mCallback != null) {
                    mCallback.onException(task, new IllegalAccessException("Unknown response(2)! " + e));
                }
                return false;
            }

            // A missing result element leaves strResult null, which fails this comparison and is
            // reported as response(3), as is any other text.
            if (RESP_RESULT_SUCCESS.equals(strResult)) {
                if (mCallback != null) {
                    mCallback.onUploaded(task, strResult);
                }
                return true;
            } else {
                if (mCallback != null) {
                    mCallback.onException(task, new IllegalAccessException("Unknown response(3)! " + strResult));
                }
                return false;
            }
        }

        /**
         * Sleeps once; an interrupt is logged and swallowed, so the caller's loop simply goes on.
         */
        private void takeNap(long millis) {
            if (millis <= 0) {
                return;
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Log.w(TAG,"takeNap(): " + e);
            }
        }

        /**
         * Sleeps in 100 ms steps, counting only whole steps that fit within millis: 100 gives one
         * step, and 250 gives two (200 ms). Each step checks bRunning first, so a stop is noticed
         * before the next step.
         */
        private void takeRunningNap(long millis) {
            if (millis <= 0) {
                return;
            }
            long cycle = 100;
            long nTotal = 0;
            while (bRunning) {
                nTotal += cycle;
                if (nTotal > millis) {
                    break;
                }
                takeNap(cycle);
            }
        }
    }
}
