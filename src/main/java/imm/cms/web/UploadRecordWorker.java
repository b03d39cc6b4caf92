/*
 * Uploads the matching files in one folder to a web service on a background thread, one multipart
 * POST per file. start stores the folder, suffix filter, destination and client ID in an
 * UploadTask and runs it on a new thread. run validates them, renames each newly matching file by
 * appending .uploading, queues those files together with any that already carry that suffix, and
 * passes them to upload one by one. A file counts as uploaded only when the XML reply's result
 * text equals a fixed sentence. mUploadTask stays set from start until the run ends, which is what
 * isBusy and start's busy check read.
 */
package imm.cms.web;

import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("WeakerAccess,unused")
public class UploadRecordWorker {
    /**
     * Built from the runtime simple class name, the given name and the identity hash in hex, so
     * several workers log under distinct tags.
     */
    public final String TAG;

    /**
     * Appended to a file's name once it is queued. A file that already ends with it is taken as
     * queued by an earlier run and uploaded again without a second rename.
     */
    public static final String EXTENSION = ".uploading";

    private static final String PART_DISPATCH_ID = "dpid";
    private static final String PART_DATE = "date";
    private static final String PART_FILE = "file";

    private static final String RESP_TAG_ROOT = "root";
    private static final String RESP_TAG_RESULT = "result";
    /**
     * The reply's result text must equal this sentence exactly; added whitespace or different
     * casing counts as a failure.
     */
    private static final String RESP_RESULT_SUCCESS = "Log file was uploaded successfully";

    /**
     * Each timeout is 300000 ms (five minutes), applied to every file's request.
     */
    private static final long TIMEOUT_CONNECT = 5 * 60 * 1000;
    private static final long TIMEOUT_WRITE = 5 * 60 * 1000;
    private static final long TIMEOUT_READ = 5 * 60 * 1000;

    private Callback mCallback;
    /**
     * Volatile because start and isBusy read it on the caller's thread while the worker thread
     * clears it.
     */
    private volatile UploadTask mUploadTask;

    // =========================================================================
    //  Public methods
    // =========================================================================
    public UploadRecordWorker(String name) {
        TAG = UploadRecordWorker.this.getClass().getSimpleName()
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
     * @param srcPath folder holding the files to upload.
     * @param exclusion only files ending with this are uploaded; null or empty takes all files.
     * @param dest url of web service.
     */
    public void start(String srcPath, String exclusion, String dest, String clientID) {
        // While a run is active, the call only reports busy through onException(Exception) and
        // drops the new arguments.
        if (mUploadTask != null) {
            if (mCallback != null) {
                mCallback.onException(new IllegalStateException("Cancel! Now busy! " + mUploadTask));
            }
            return;
        }

        mUploadTask = new UploadTask(srcPath, exclusion, dest, clientID);
        new Thread(mUploadTask).start();
    }

    /**
     * Only clears the running flag: a request already in flight still completes, and run's loop
     * stops before the next file.
     */
    public void stop() {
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
         * onStart gets the number of queued files. onUploaded and the three-argument onException
         * report each file by its queue index, and onFinish gives the successes against that
         * total. The single-argument onException covers busy starts and failed checks, after which
         * neither onStart nor onFinish fires.
         */
        void onStart(int total);
        void onUploaded(int index, Task task, Object obj);
        void onFinish(int success, int total);
        void onException(int index, Task task, Exception e);
        void onException(Exception e);
    }

    /**
     * Immutable record of one file upload: its queue index, the absolute path of the .uploading
     * file and the destination URL. Nulls become empty strings, and only UploadTask creates
     * instances.
     */
    public static class Task {
        public final int index;
        public final String source;
        public final String dest;

        private Task(int index, String source, String dest) {
            this.index = index;
            this.source = source == null ? "" : source;
            this.dest = dest == null ? "" : dest;
        }

        @Override
        public String toString() {
            return "{"
                    + "index=" + index
                    + ", source=" + source
                    + ", dest=" + dest
                    + "}";
        }
    }

    // =========================================================================
    //  Inner class
    // =========================================================================
    private class UploadTask implements Runnable {
        public final String sourcePath;
        public final String fileExtension;
        public final String destUrl;
        public final String clientID;

        private final OkHttpClient mHttpClient;
        /**
         * Volatile because stop writes it from another thread; run reads it only between files.
         */
        private volatile boolean bRunning = false;

        protected UploadTask(String srcPath, String exclusion, String dest, String clientID) {
            this.sourcePath = srcPath;
            this.fileExtension = exclusion;
            this.destUrl = dest;
            this.clientID = clientID;

            mHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                    .build();
        }

        @Override
        public void run() {
            bRunning = true;

            // Checks run in order: a non-null path, a readable directory, an http or https
            // destination, and a non-empty client ID. Each failure reports onException(Exception),
            // clears mUploadTask and returns before onStart.
            if (sourcePath == null) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Null source path!"));
                }
                mUploadTask = null;
                return;
            }

            final File srcFolder = new File(sourcePath);
            if (!srcFolder.isDirectory() || !srcFolder.exists() || !srcFolder.canRead()) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Invalid source path! "
                            + sourcePath));
                }
                mUploadTask = null;
                return;
            }

            if (!URLUtil.isNetworkUrl(destUrl)) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Invalid destination! "
                            + destUrl));
                }
                mUploadTask = null;
                return;
            }

            if (clientID == null || clientID.isEmpty()) {
                if (mCallback != null) {
                    mCallback.onException(new IllegalArgumentException("Invalid clientID! "
                            + clientID));
                }
                mUploadTask = null;
                return;
            }

            final File[] files = srcFolder.listFiles();
            final List<File> uploading = new LinkedList<>();
            File uploadFile;

            // Pick up leftovers from earlier runs and mark newly matched files as uploading.
            for (int idx=0; idx < files.length; idx++) {
                // Directories and unreadable entries are skipped before any suffix test.
                if (!files[idx].isFile() || !files[idx].canRead()) {
                    continue;
                }

                // Files already ending with .uploading are queued as they are, so files left by a
                // stopped or failed run are retried.
                if (files[idx].getName().endsWith(EXTENSION)) {
                    uploading.add(files[idx]);
                    continue;
                }

                // With a non-empty filter, only names ending with it go on. Example: filter .log
                // over a.log, b.txt and c.log.uploading renames a.log and queues a.log.uploading
                // and c.log.uploading, a total of 2, in listFiles order.
                if (fileExtension != null && !fileExtension.isEmpty()) {
                    if (!files[idx].getName().endsWith(fileExtension)) {
                        continue;
                    }
                }

                // The new name is the old absolute path plus the suffix, and this File object, not
                // the original one, is what gets uploaded.
                uploadFile = new File(files[idx].getAbsolutePath() + EXTENSION);
                files[idx].renameTo(uploadFile);
                uploading.add(uploadFile);
            }

            if (mCallback != null) {
                mCallback.onStart(uploading.size());
            }

            int oSuccess = 0;
            Task task;

            // Files are sent one at a time on this thread, and stop takes effect before the next
            // file. idx serves as both the Task index and the callback index.
            for (int idx = 0; idx < uploading.size() && bRunning; idx++) {
                task = new Task(idx, uploading.get(idx).getAbsolutePath(), destUrl);
                if (upload(idx, task)) {
                    oSuccess++;
                }
            }

            // mUploadTask is cleared before onFinish, so onFinish may start a new run. The total
            // passed there counts every queued file, even if a stop cut the loop short.
            bRunning = false;
            mUploadTask = null;

            if (mCallback != null) {
                mCallback.onFinish(oSuccess, uploading.size());
            }
        }

        public void stop() {
            bRunning = false;
        }

        /**
         * Returns true only when the service replied with the success sentence. Each failure path
         * reports through onException with the watcher index, then returns false.
         */
        private boolean upload(int watcher, Task task) {

            File file = new File(task.source);

            // The form has three parts: dpid holds the client ID, date holds the file name with
            // its .uploading suffix, and file holds the content as application/octet-stream.
            final UploadMultipartBody requestBody = new UploadMultipartBody
                    .Builder()
                    .setType(UploadMultipartBody.FORM)
                    .addFormDataPart(PART_DISPATCH_ID, clientID)
                    .addFormDataPart(PART_DATE, file.getName())
                    .addFormDataPart(PART_FILE, file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();

            final Request request = new Request.Builder()
                    .url(destUrl)
                    .addHeader("Cache-Control", "no-cache")
                    .post(requestBody)
                    .build();

            final Response response;
            try {
               // Blocks until the reply arrives; a timeout or network error throws IOException,
               // which is reported as a failure for this file.
               response = mHttpClient.newCall(request).execute();

            } catch (IOException e) {
                if (mCallback != null) {
                    mCallback.onException(watcher, task, e);
                }
                return false;
            }

            // A non-2xx status closes the response, and the body is never read.
            if (!response.isSuccessful()) {
                response.close();
                if (mCallback != null) {
                    mCallback.onException(watcher, task, new IllegalStateException("Unknown! "
                            + task));
                }
                return false;
            }

            String strResp = null;

            // A read failure is only logged; strResp stays null and becomes response(1) below.
            try {
                strResp = response.body().string();

            } catch (IOException e) {
                Log.w(TAG,"upload(): " + e);
            }

            if (strResp == null) {
                if (mCallback != null) {
                    mCallback.onException(watcher, task, new IllegalAccessException("Unknown response(1)! "
                            + task));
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

                Element eleResp = null;
                // getElementsByTagName searches at any depth, so the first root element in
                // document order is used. A missing root is response(2), and a missing result
                // under it is response(3).
                NodeList list = document.getElementsByTagName(RESP_TAG_ROOT);
                if (list != null && list.getLength() > 0) {
                    eleResp = (Element) list.item(0);
                }

                if (eleResp == null) {
                    if (mCallback != null) {
                        mCallback.onException(watcher, task,
                                new IllegalAccessException("Unknown response(2)! " + task));
                    }
                    return false;
                }

                Element eleResult = null;
                list = eleResp.getElementsByTagName(RESP_TAG_RESULT);
                if (list != null && list.getLength() > 0) {
                    eleResult = (Element) list.item(0);
                }

                if (eleResult == null) {
                    if (mCallback != null) {
                        mCallback.onException(watcher, task,
                                new IllegalAccessException("Unknown response(3)! " + task));
                    }
                    return false;
                }
                strResult = eleResult.getTextContent();

            } catch (ParserConfigurationException e) {
                Log.w(TAG,"upload(): " + e.toString());
                if (mCallback != null) {
                    mCallback.onException(watcher, task,
                            new IllegalAccessException("Unknown response(4)! " + task + " " + e));
                }
                return false;

            } catch (SAXException e) {
                Log.w(TAG,"upload(): " + e.toString());
                if (mCallback != null) {
                    mCallback.onException(watcher, task,
                            new IllegalAccessException("Unknown response(4)! " + task + " " + e));
                }
                return false;

            } catch (IOException e) {
                Log.w(TAG,"upload(): " + e.toString());
                if (mCallback != null) {
                    mCallback.onException(watcher, task,
                            new IllegalAccessException("Unknown response(4)! " + task + " " + e));
                }
                return false;
            }

            // Worked case: the reply <root><result>Log file was uploaded
            // successfully</result></root> gives true and onUploaded with that sentence. Any other
            // text, such as an error message, is response(5).
            if (RESP_RESULT_SUCCESS.equals(strResult)) {
                if (mCallback != null) {
                    mCallback.onUploaded(watcher, task, strResult);
                }
                return true;
            } else {
                if (mCallback != null) {
                    mCallback.onException(watcher, task, new IllegalAccessException("Unknown response(5)! "
                            + task + " " + strResult));
                }
                return false;
            }
        }
    }
}
