/*
 * Fetches content packages over HTTP, or unpacks a local zip, into the resDownload tree of an
 * AtCmsConfig, on one background thread at a time. start() clears the shared running flag, cancels
 * any OkHttp call in flight, joins the previous thread and then launches a DownloadThread. That
 * thread picks a path from the task's delivery type and relay setup: blob relay, relay V1 or V2,
 * server V1 or V2, or import. Each path reports through the Callback: onStart with a total, one or
 * more onDownload calls per 1-based index, then onDownloadFinish or onImportFinish or onStop. The
 * volatile running flag and mCallDownload are shared between caller threads and the worker, and
 * every loop, nap, hash and copy checks the flag so that stop() ends work early. Before any
 * transfer, the server's Content-MD5 header is compared with local files so that matching copies
 * are reused.
 */
package imm.cms.web;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import imm.cms.config.AtCmsConfig;
import imm.cms.enums.EnumMediaType;
import imm.cms.info.AtState;
import imm.cms.info.MediaInfo;
import imm.cms.info.cmd.DispatchSetup;
import imm.cms.info.cmd.RelaySetup;
import imm.utils.AndroidUtil;
import imm.utils.FileHandler;
import imm.utils.data.XmlHandler;
import imm.utils.graphics.VideoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadWorker
{
    /**
     * Used as the Android log tag and as the prefix of Task.toString().
     */
    private static final String TAG = "DownloadWorker";
    /**
     * Created eagerly. The private constructor makes this the only instance, so the running flag,
     * the call field and the thread fields below are shared by every caller.
     */
    private static final DownloadWorker INSTANCE = new DownloadWorker();
    public static DownloadWorker getInstance() { return INSTANCE; }

    /**
     * These millisecond timeouts are applied to mHttpClient. TIMEOUT_CONNECT also serves as the
     * wait budget for syncing the blob zip in waitHostSync, where 10000 ms allows about three HEAD
     * rounds spaced 5000 ms apart.
     */
    private static final long TIMEOUT_CONNECT = 10000;//http-connect
    private static final long TIMEOUT_READ = 20000;//http-read
    private static final long TIMEOUT_WRITE = 10000;//http-write
    /**
     * This is the wait budget per preview or media file while waiting for a blob CDN copy to match
     * the relay. waitHostSync subtracts 5000 per round, so 3600000 allows up to 720 rounds before
     * it gives up.
     */
    private static final long BLOB_CDN_SYNC_TIMEOUT = 3600000;
    /**
     * Size of the read buffer used when streaming a response body to disk in downloadFile.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 2048;
    /**
     * Upper bound on bytes per transferFrom call in copyFile. For example, a 70 MB file copies in
     * chunks of 30, 30 and 10 MB.
     */
    private static final long FILE_COPY_BUFFER_SIZE = 30*1024*1024;//30 MB
    /**
     * One client serves both the HEAD requests in getHostHeaders and the GET requests in
     * downloadFile, so the same timeouts apply to both.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Holds the call currently executing on the worker thread, so that start() or stop() on
     * another thread can cancel it. downloadFile and getHostHeaders set it before execute() and
     * null it afterwards. It is volatile because it is written and read on different threads.
     */
    private volatile Call mCallDownload;
    /***************************************************************************/
    public static class Task
    {
        /**
         * Chooses the path taken in DownloadThread.run(). IMPORT uses only cmsConfig and
         * importSetup.
         */
        public final AtState.DeliveryType delivery;
        public final AtCmsConfig cmsConfig;
        public final RelaySetup cmsRelay;
        public final DispatchSetup setup;
        /**
         * Read only by runFromImport, which takes the zip location and the extraction folder names
         * from it.
         */
        public final PSData.Config importSetup;
        /**
         * Counts the schedule as one slot when it has data, plus every program, playlist and file.
         * For example, a schedule, 2 programs, 1 playlist and 3 files give 7. The V1 paths and the
         * interrupt V2 paths use this as their total, while the dispatch V2 paths count 1 +
         * programs + files instead.
         */
        public int getDownloadCount() { return (setup.download.schedule.hasData()?1:0)
                + setup.download.getProgramCount()
                + setup.download.getPlayListCount()
                + setup.download.getFileCount();
        }
        /**
         * Sums the declared sizeLong of the schedule and of every program, playlist and file.
         * isOutOfStorage compares the sum with free space. The schedule's size is added whether or
         * not hasData() is true.
         */
        public long getTotalSpace() {
            long valueSize = setup.download.schedule.sizeLong;
            for (int i=0; i<setup.download.getProgramCount(); i++) {
                valueSize += setup.download.getProgram(i).sizeLong;
            }
            for (int i=0; i<setup.download.getPlayListCount(); i++) {
                valueSize += setup.download.getPlayList(i).sizeLong;
            }
            for (int i=0; i<setup.download.getFileCount(); i++) {
                valueSize += setup.download.getFile(i).sizeLong;
            }
            return valueSize;
        }
        public boolean hasSchedule() { return setup.download.schedule.hasData(); }
        /**
         * The import form prints only config, delivery and importSetup. Every other form also
         * prints relay, setup and the summed total space.
         */
        @Override
        public String toString() {
            if (delivery == AtState.DeliveryType.IMPORT)
                return TAG+"."+this.getClass().getSimpleName()+"{"+cmsConfig+" delivery="+delivery+" "+"import="+importSetup+"}";
            return TAG+"."+this.getClass().getSimpleName()+" {"+cmsConfig+" "+cmsRelay+" delivery="+delivery+" task="+setup+" totalSpace="+getTotalSpace()+"}";
        }
        /********************************************************************/
        public static class Builder
        {
            public static Builder newInstance() { return new Builder(); }
            private Builder() {}
            /**
             * Every field starts as a freshly created default, so a Task built from this builder
             * never holds a null component.
             */
            private AtCmsConfig cmsConfig = AtCmsConfig.Builder.newInstance().create();
            private RelaySetup cmsRelay = RelaySetup.Builder.newInstance().create();
            private AtState.DeliveryType delivery = AtState.DeliveryType.UNKNOWN;
            private DispatchSetup setup = DispatchSetup.Builder.newInstance().create();
            private PSData.Config importSetup = PSData.Config.Builder.newInstance().create();
            public Task create() { return new Task(this); }
            /**
             * Each set overload replaces a null argument with a new default. The overloads are
             * chosen by static type, so a null must be passed through a typed variable, because an
             * untyped null literal would match several overloads.
             */
            public Builder set(AtCmsConfig cmsConfig) {
                this.cmsConfig = (cmsConfig == null?AtCmsConfig.Builder.newInstance().create():cmsConfig);
                return this; }
            public Builder set(RelaySetup cmsRelay) {
                this.cmsRelay = (cmsRelay == null?RelaySetup.Builder.newInstance().create():cmsRelay);
                return this; }
            public Builder set(AtState.DeliveryType delivery) {
                this.delivery = (delivery == null?AtState.DeliveryType.UNKNOWN:delivery);
                return this; }
            public Builder set(DispatchSetup setup) {
                this.setup = (setup == null?DispatchSetup.Builder.newInstance().create():setup);
                return this; }
            public Builder set(PSData.Config importSetup) {
                this.importSetup = (importSetup == null?PSData.Config.Builder.newInstance().create():importSetup);
                return this; }
        }
        /********************************************************************/
        private Task(Builder builder) {
            // Task keeps the builder's references as final fields. Changing the builder after
            // create() does not affect an existing task.
            cmsConfig = builder.cmsConfig;
            cmsRelay = builder.cmsRelay;
            delivery = builder.delivery;
            setup = builder.setup;
            importSetup = builder.importSetup;
        }
    }
    /***************************************************************************/
    public interface Callback
    {
        /**
         * total is the count that the chosen path will use as the denominator of later onDownload
         * calls. It is 1 for import.
         */
        void onStart(AtState.DeliveryType delivery, int total);
        void onStop();
        void onMessage(AtState.Error error);
        /**
         * size may be the sum of a main file and its preview. It is 0 when a stop during a
         * transfer turned the result into an empty success.
         */
        void onDownload(int i, int total, long size);
        /**
         * Can fire more than once for the same index, for example once for a media file and once
         * for its preview. A size report for that index may still follow.
         */
        void onDownload(int i, int total, Exception e);
        /**
         * Fires only if running is still true when a download path reaches its end. Otherwise
         * onStop fires instead.
         */
        void onDownloadFinish(AtState.DeliveryType delivery);
        /**
         * Receives FileNotFoundException when the import zip is missing and DataFormatException
         * when extraction produced no files. Each is followed by onStop.
         */
        void onImport(Exception e);
        void onImportFinish();
    }
    /***************************************************************************/
    private DownloadWorker() {}
    /**
     * A plain field read on the worker thread. Set it before start() so the new thread sees it.
     */
    private Callback listener;
    public void setCallback(Callback callback) { this.listener = callback; }
    /**
     * Shared stop signal. start() and stop() clear it on the caller's thread, and every loop and
     * nap on the worker polls it. Each worker path also clears it on exit.
     */
    private volatile boolean running = false;
    /**
     * Blocks the caller until any previous worker has finished, then starts a new one. A null task
     * is ignored and leaves the old worker running.
     */
    public void start(Task task) {
        if (task == null) {
            Log.w(TAG,"start(): Cancel! Null task!");
            return;
        }
        // Clearing the flag first makes the old thread's loops, naps, retries and hash reads wind
        // down, so the join below can return.
        running = false;//clean up
        // Read the volatile field once, because the worker may null it at any moment.
        Call call = mCallDownload;
        if (call != null) {
            if (!call.isCanceled()) {
                Log.w(TAG, "start(): Cancel download task! " + call.request().url());
                call.cancel();//okHttp
            }
            mCallDownload = null;//gc
        }
        // lastThread is never cleared, so after the first run this joins a thread that may already
        // have ended, which returns at once. An interrupt while waiting is logged, and start then
        // proceeds without the join.
        Thread oldThread = lastThread;
        if (oldThread != null) {
            Log.w(TAG,"start(): Wait to stop old download...");
            try { oldThread.join(); } catch (InterruptedException e) { Log.w(TAG,"start(): "+e); }
        }
        Log.d(TAG,"start(): "+task);
        // The flag is set only after the join. This way the old thread's final running = false
        // cannot overwrite the new task's true.
        running = true;
        downloadThread = new DownloadThread(task);
        lastThread = downloadThread;
        downloadThread.start();
    }
    /**
     * Does not wait for the worker. The worker notices the cleared flag and, on paths that reach
     * their end, reports onStop. The call field is read once into a local for the same reason as
     * in start().
     */
    public void stop() {
        Log.d(TAG,"stop()");
        running = false;//clean up
        Call call = mCallDownload;
        if (call != null) {
            if (!call.isCanceled()) {
                Log.w(TAG,"stop(): Download task! "+call.request().url());
                call.cancel();//okHttp
            }
            mCallDownload = null;//gc
        }
    }
    /**
     * Set by start(). Worker paths null it when they end.
     */
    private Thread downloadThread = null;
    /**
     * The previous worker, which start() joins before launching a new one.
     */
    private Thread lastThread = null;
    private class DownloadThread extends Thread
    {
        private final Task task;
        /**
         * These delivery flags are fixed at construction. Only one of isDispatch, isInterrupt and
         * isImport can be true, and an unknown delivery leaves all three false.
         */
        private final boolean isDispatch;
        private final boolean isInterrupt;
        private final boolean hasDpZip;
        private final boolean isImport;
        public DownloadThread(Task task) {//server or relay
            this.task = task;
            this.isDispatch = task.delivery == AtState.DeliveryType.DISPATCH;
            this.isInterrupt = task.delivery == AtState.DeliveryType.INTERRUPT;
            // When true, dispatch and interrupt on the server or a non-blob relay take the V2
            // paths, which get the schedule data as one zip.
            this.hasDpZip = task.setup.hasDispatchZip();
            this.isImport = task.delivery == AtState.DeliveryType.IMPORT;
        }
        /***********************************************************************/
        @Override
        public void run()
        {
            // A relay is used only for dispatch or interrupt. A relay named exactly "Blob" takes
            // the blob path. Any other delivery type, such as UNKNOWN, falls through with no
            // callback.
            if ((isDispatch || isInterrupt) && task.cmsRelay.isEnable()) {
                if (task.cmsRelay.name.equals("Blob")) {
                    runFromCmsBlobRelay();
                } else {//run from relay
                    if (hasDpZip) runFromCmsRelayV2();//new
                    else runFromCmsRelay();//old
                }
            } else if (isDispatch || isInterrupt) {//run from server
                if (hasDpZip) runFromCmsServerV2();//new
                else runFromCmsServer();//old
            } else if (isImport) {
                runFromImport();
            }
        }
        /***********************************************************************/
        @Deprecated
        private void runFromCmsServer() {
            if (listener != null) {
                listener.onStart(task.delivery,task.getDownloadCount());//get total file count
            }
            // A full delete rather than resetDownloads, so nothing from the previous run can be
            // reused here.
            FileHandler.delete(task.cmsConfig.resDownload);//delete old
            // takeRunningNap returns as soon as running is false, so a stopped run recreates the
            // folders at once.
            takeRunningNap(3000);//allow ability to create folder
            FileHandler.createFolder(task.cmsConfig.resDownload);//new folder
            FileHandler.createFolder(task.cmsConfig.resDownloadProgram);
            FileHandler.createFolder(task.cmsConfig.resDownloadPlaylist);
            FileHandler.createFolder(task.cmsConfig.resDownloadFile);
            FileHandler.createFolder(task.cmsConfig.resDownloadPreviewProgram);
            FileHandler.createFolder(task.cmsConfig.resDownloadPreviewMedia);
            takeRunningNap(1000);//allow ability to create folder
            // The space check comes after the delete, so space freed by the old files counts. This
            // early return sends onMessage but not onStop.
            if (isOutOfStorage(task)) {
                Log.w(TAG,"runFromCmsServer(): Disk full!");
                if (listener != null) {
                    listener.onMessage(AtState.Error.DISK_FULL);
                }
                downloadThread = null;
                running = false;
                return;
            }
            Log.d(TAG,"runFromCmsServer(): "+task);
            int total = task.getDownloadCount();
            // dph.xml is written from the in-memory setup before any download, so it exists even
            // if every download fails.
            FileHandler.save(task.cmsConfig.resDownloadDphXml,task.setup.toXml());//dph.xml, dispatch-playlist
            int index = 0;
            if (task.hasSchedule()) {
                DispatchSetup.Download.Schedule schedule = task.setup.download.schedule;
                String filename = schedule.name;
                // Dispatch fetches from the dispatch API into the downloads root, and interrupt
                // fetches from the interrupt API into the resInterrupt folder. The final 10 is the
                // retry limit passed to downloadFile.
                ItemResult result = downloadFile(
                        (isDispatch?WebAPI.getDownloadApiV2Dispatch(task.cmsConfig, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null)),
                        (isDispatch?task.cmsConfig.getResDownloads(filename):(
                        isInterrupt?task.cmsConfig.getResInterrupt(filename):null)), 10);
                // The index advances whether or not the download worked, so later items keep fixed
                // positions. For example, with a schedule the first program is index 2.
                index += 1;
                if (result.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.size);//schedule-playlist
                    }
                } else {
                    Log.w(TAG, "runFromCmsServer(): Invalid schedule! " + schedule);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//schedule-playlist
                    }
                }
            }
            // running is part of the loop condition, so stop() ends the loop between items rather
            // than in the middle of one.
            for (int i=0; running && i<task.setup.download.getProgramCount(); i++) {
                DispatchSetup.Download.Program program = task.setup.download.getProgram(i);
                String filename = program.name;
                // Collects the bytes of the program and its preview so they are reported as one
                // onDownload for this index.
                long valueSize = 0;
                ItemResult result = downloadFile(
                        (isDispatch?WebAPI.getDownloadApiV2Dispatch(task.cmsConfig, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null)),
                        (isDispatch?task.cmsConfig.getResDownloadsProgram(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchProgram(filename):null)), 10);
                index += 1;
                if (result.success) {
                    valueSize += result.size;
                } else {
                    Log.w(TAG, "runFromCmsServer(): Invalid program! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//program
                    }
                }
                result = downloadFile(
                        WebAPI.getDownloadApiProgramPreview(task.cmsConfig, filename),
                        task.cmsConfig.getResDownloadsPreviewProgram(filename), 10);
                if (result.success) {
                    valueSize += result.size;
                } else if (result.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsServer(): Null program preview! " + program);
                } else {
                    Log.w(TAG, "runFromCmsServer(): Invalid program preview! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//program-preview
                    }
                }
                // Sent even when one of the two transfers failed, so the listener can get an
                // exception and then a size for the same index.
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//program+program-preview
                }
            }
            for (int i=0; running && i<task.setup.download.getPlayListCount(); i++) {
                DispatchSetup.Download.PlayList playList = task.setup.download.getPlayList(i);
                String filename = playList.name;
                ItemResult result = downloadFile(
                        (isDispatch?WebAPI.getDownloadApiV2Dispatch(task.cmsConfig, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null)),
                        (isDispatch?task.cmsConfig.getResDownloadsPlaylist(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchPlaylist(filename):null)), 10);
                index += 1;
                if (result.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.size);//playlist
                    }
                } else {
                    Log.w(TAG, "runFromCmsServer(): Invalid playlist! " + playList);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//playlist
                    }
                }
            }
            // Media files use the V2 stuff API for both delivery types. Only the local target
            // folder depends on the delivery type.
            for (int i=0; running && i<task.setup.download.getFileCount(); i++) {
                DispatchSetup.Download.File file = task.setup.download.getFile(i);
                String filename = file.name;
                long valueSize = 0;
                ItemResult result = downloadFile(
                        WebAPI.getDownloadApiV2Stuff(task.cmsConfig, filename),
                        (isDispatch?task.cmsConfig.getResDownloadsFile(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchFile(filename):null)), 10);
                index += 1;
                if (result.success) {
                    valueSize += result.size;
                } else {
                    Log.w(TAG, "runFromCmsServer(): Invalid media file! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//media-file
                    }
                }
                result = downloadFile(
                        WebAPI.getDownloadApiMediaPreview(task.cmsConfig, filename),
                        task.cmsConfig.getResDownloadsPreviewMedia(filename), 10);
                if (result.success) {
                    valueSize += result.size;
                } else if (result.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsServer(): Null media preview! " + file);
                } else {
                    Log.w(TAG, "runFromCmsServer(): Invalid media preview! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//media-preview
                    }
                }
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//media-file+media-preview
                }
            }
            // Exactly one of onDownloadFinish and onStop fires, depending on the flag at this
            // moment. The thread then clears the shared state.
            if (running && listener != null) {
                listener.onDownloadFinish(task.delivery);
            }
            if (!running && listener != null) {
                listener.onStop();//cancel
            }
            downloadThread = null;
            running = false;//clean up
        }

        /**
         * Server V2 path: one zip carries the schedule, program and playlist XML, and only
         * previews and media files are fetched one by one. Files already on disk are reused when
         * their MD5 matches the server's Content-MD5 header. After the downloads, video durations
         * are written into each dispatch playlist.
         */
        private void runFromCmsServerV2() {
            // The zip takes slot 1, and the schedule and playlists arrive inside it, so they get
            // no slot. For example, 2 programs and 3 files give a total of 6.
            int total = 1 + task.setup.download.getProgramCount()
                    + task.setup.download.getFileCount();
            if (listener != null) {
                listener.onStart(task.delivery, total);//get total file count
            }
            // Prunes instead of wiping, so files matching the current setup stay and can pass the
            // MD5 check below.
            resetDownloads();//delete old files
            if (isOutOfStorage(task)) {
                Log.w(TAG, "runFromCmsServerV2(): Disk full!");
                if (listener != null) {
                    listener.onMessage(AtState.Error.DISK_FULL);
                }
                downloadThread = null;
                running = false;
                return;
            }
            Log.d(TAG, "runFromCmsServerV2(): " + task);
            String sourceUrl;
            ItemResult download;
            // The zip's local name is the encoded clientID plus .zip. resetDownloads spares a file
            // of exactly this name in the downloads root.
            String zipFile = WebAPI.encodeUTF8(task.cmsConfig.clientID)+".zip";
            String outFolder = task.cmsConfig.resDownload;
            String downloadUrl = (isDispatch?WebAPI.getDownloadApiV2DispatchZip(task.cmsConfig):(
                    isInterrupt?WebAPI.getDownloadApiV2InterruptZip(task.cmsConfig):null));
            String zipSource = task.cmsConfig.getResDownloads(zipFile);//got dispatch-file
            String zipLoaded = task.cmsConfig.getResDispatch(zipFile);//last dispatch-file
            // Three sources are tried in order. The first is the copy already in downloads:
            // copyFile with the same source and target only returns its length. The second is the
            // zip from the last dispatch. The third is the network. An empty header never matches,
            // because getFileMD5 also returns "" on failure, so the check requires a non-empty
            // hash.
            String httpMD5 = getHostMD5(downloadUrl);
            if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(zipSource))) {
                download = copyFile(zipSource,zipSource);//already present
            } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(zipLoaded))) {
                download = copyFile(zipLoaded,zipSource);//from last dispatch
            } else {
                download = downloadFile(downloadUrl,zipSource,10);
            }
            if (download.success) {
                if (running && listener != null) {
                    listener.onDownload(1, total, download.size);//dp-all-zip
                }
            } else {
                Log.w(TAG, "runFromCmsServerV2(): Invalid zip! " + downloadUrl);
                if (running && listener != null) {
                    listener.onDownload(1, total, download.exception);//dp-all-zip
                }
            }
            // Unzipping runs whatever the transfer result was, so on failure any zip already at
            // zipSource is extracted. unZip returns the extracted paths.
            List<String> files = FileHandler.unZip(zipSource, outFolder);//return all UnZipped files
            for (String stuff : files) {
                File file = new File(stuff);
                // Skips directory entries, since only regular files are routed.
                if (!file.isFile()) continue;
                // dph.xml is wrapped in place, with its received timestamp, before any move. For
                // dispatch it then stays in the downloads root.
                if (PSData.isDphXml(file.getName())) wrapDphXml(stuff);
                // For dispatch, program XML goes to the program folder and other XML to the
                // playlist folder. dph.xml, play-ref XML and non-XML files stay where they were
                // extracted.
                if (isDispatch) {
                    if (!PSData.isDphXml(file.getName()) && !PSData.isPlayRefXml(file.getName())) {
                        if (PSData.isProgramXml(file.getName())) {
                            String xmlFile = task.cmsConfig.getResDownloadsProgram(file.getName());
                            FileHandler.moveFile(file.getAbsolutePath(),xmlFile);
                        } else if (PSData.isXml(file.getName())) {
                            String xmlFile = task.cmsConfig.getResDownloadsPlaylist(file.getName());
                            FileHandler.moveFile(file.getAbsolutePath(),xmlFile);
                        }
                    }
                }
                // For interrupt, dph.xml and play-ref XML go to the resInterrupt folder, while
                // programs and playlists go to the dispatch folders rather than the downloads
                // ones.
                if (isInterrupt) {
                    if (PSData.isDphXml(file.getName())) {
                        String xmlFile = task.cmsConfig.getResInterrupt(file.getName());
                        FileHandler.moveFile(file.getAbsolutePath(),xmlFile);
                    } else if (PSData.isPlayRefXml(file.getName())) {
                        String xmlFile = task.cmsConfig.getResInterrupt(file.getName());
                        FileHandler.moveFile(file.getAbsolutePath(),xmlFile);
                    } else if (PSData.isProgramXml(file.getName())) {
                        String xmlFile = task.cmsConfig.getResDispatchProgram(file.getName());
                        FileHandler.moveFile(file.getAbsolutePath(),xmlFile);
                    } else if (PSData.isXml(file.getName())) {
                        String xmlFile = task.cmsConfig.getResDispatchPlaylist(file.getName());
                        FileHandler.moveFile(file.getAbsolutePath(),xmlFile);
                    }
                }
            }
            // Starts at 1 because the zip took slot 1. The first program preview is reported as
            // index 2.
            int index = 1;//zip is first
            for (int i=0; running && i<task.setup.download.getProgramCount(); i++) {
                DispatchSetup.Download.Program program = task.setup.download.getProgram(i);
                index += 1;//repeat for each i
                String filename = program.name;
                String httpUrl = WebAPI.getDownloadApiProgramPreview(task.cmsConfig, filename);
                String pathSrc = task.cmsConfig.getResDownloadsPreviewProgram(filename);
                // A preview already in the interaction preview folder can be copied instead of
                // downloaded when its hash matches.
                String svrBak = task.cmsConfig.getResInteractionPreviewProgram(filename);
                httpMD5 = getHostMD5(httpUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from interaction
                } else {
                    download = downloadFile(httpUrl,pathSrc,10);
                }
                // Program XML arrived in the zip, so each program index reports only its preview's
                // size.
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//program-preview
                    }
                } else if (download.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsServerV2(): Null program preview! " + program);
                } else {
                    Log.w(TAG, "runFromCmsServerV2(): Invalid program preview! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//program-preview
                    }
                }
            }
            for (int i=0; running && i<task.setup.download.getFileCount(); i++) {
                DispatchSetup.Download.File file = task.setup.download.getFile(i);
                // Resets the byte sum for each file, so the report covers only this file and its
                // preview.
                long valueSize = 0;//repeat for each i
                index += 1;//repeat for each i
                String filename = file.name;
                sourceUrl = WebAPI.getDownloadApiV2Stuff(task.cmsConfig, filename);
                String pathSrc = (isDispatch?task.cmsConfig.getResDownloadsFile(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchFile(filename):null));
                // For interrupt, pathSrc and svrBak are the same path, so the backup check repeats
                // the first one, and a miss goes straight to download.
                String svrBak = task.cmsConfig.getResDispatchFile(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from last dispatch
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    valueSize += download.size;
                } else {
                    Log.w(TAG, "runFromCmsServerV2(): Invalid media file! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//media-file
                    }
                }
                sourceUrl = WebAPI.getDownloadApiMediaPreview(task.cmsConfig, filename);
                pathSrc = task.cmsConfig.getResDownloadsPreviewMedia(filename);
                svrBak = task.cmsConfig.getResInteractionPreviewMedia(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from interaction
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    valueSize += download.size;//media-preview
                } else if (download.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsServerV2(): Null media preview! " + file);
                } else {
                    Log.w(TAG, "runFromCmsServerV2(): Invalid media preview! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//media-preview
                    }
                }
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//media-file+media-preview
                }
            }
            // Runs after all media files are in place, because wrapPlaylistXml reads each video
            // from resDownloadFile to get its duration. Only dispatch does this.
            List<File> xmlFiles = FileHandler.listFiles(task.cmsConfig.resDownloadPlaylist, "xml");
            for (int i=0; running && isDispatch && i<xmlFiles.size(); i++) {
                wrapPlaylistXml(xmlFiles.get(i).getAbsolutePath(),task.cmsConfig.resDownloadFile);//sort media
            }
            if (running && listener != null) {
                listener.onDownloadFinish(task.delivery);
            }
            if (!running && listener != null) {
                listener.onStop();//cancel
            }
            downloadThread = null;
            running = false;//clean up
        }

        @Deprecated
        private void runFromCmsRelay() {
            // Builds a config from task.cmsConfig's builder with the relay ip and port as host.
            // Only URLs are built from it.
            AtCmsConfig cmsConfigRelay = task.cmsConfig.getBuilder().setHostName(task.cmsRelay.ip).setHostPort(task.cmsRelay.port).create();
            // An unusable relay host ends the thread before onStart, so the listener hears
            // nothing.
            if (!cmsConfigRelay.isHostValid()) {
                Log.w(TAG, "runFromCmsRelay(): Invalid " + cmsConfigRelay);
                downloadThread = null;
                running = false;
                return;
            }
            if (listener != null) {
                listener.onStart(task.delivery,task.getDownloadCount());//get total file count
            }
            FileHandler.delete(task.cmsConfig.resDownload);//delete old
            takeRunningNap(3000);//allow ability to create folder
            FileHandler.createFolder(task.cmsConfig.resDownload);//new folder
            FileHandler.createFolder(task.cmsConfig.resDownloadProgram);
            FileHandler.createFolder(task.cmsConfig.resDownloadPlaylist);
            FileHandler.createFolder(task.cmsConfig.resDownloadFile);
            FileHandler.createFolder(task.cmsConfig.resDownloadPreviewProgram);
            FileHandler.createFolder(task.cmsConfig.resDownloadPreviewMedia);
            takeRunningNap(1000);//allow ability to create folder
            if (isOutOfStorage(task)) {
                Log.w(TAG,"runFromCmsRelay(): Disk full!");
                if (listener != null) {
                    listener.onMessage(AtState.Error.DISK_FULL);
                }
                downloadThread = null;
                running = false;
                return;
            }
            Log.d(TAG,"runFromCmsRelay(): "+task);
            int total = task.getDownloadCount();
            // As in server V1, dph.xml is written from the setup before the first download.
            FileHandler.save(task.cmsConfig.resDownloadDphXml,task.setup.toXml());//dph.xml, dispatch-playlist
            int index = 0;
            if (task.hasSchedule()) {
                DispatchSetup.Download.Schedule schedule = task.setup.download.schedule;
                String filename = schedule.name;
                ItemResult result = downloadFile(
                        (isDispatch?WebAPI.getDownloadApiV2Dispatch(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null)),
                        (isDispatch?task.cmsConfig.getResDownloads(filename):(
                        isInterrupt?task.cmsConfig.getResInterrupt(filename):null)), 10);
                index += 1;
                if (result.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.size);//schedule-playlist
                    }
                } else {
                    Log.w(TAG, "runFromCmsRelay(): Invalid schedule! " + schedule);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//schedule-playlist
                    }
                }
            }
            // As in the server path, a program and its preview share one index, and their sizes
            // are summed into a single report.
            for (int i=0; running && i<task.setup.download.getProgramCount(); i++) {
                DispatchSetup.Download.Program program = task.setup.download.getProgram(i);
                String filename = program.name;
                long valueSize = 0;
                ItemResult result = downloadFile(
                        (isDispatch?WebAPI.getDownloadApiV2Dispatch(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null)),
                        (isDispatch?task.cmsConfig.getResDownloadsProgram(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchProgram(filename):null)), 10);
                index += 1;
                if (result.success) {
                    valueSize += result.size;
                } else {
                    Log.w(TAG, "runFromCmsRelay(): Invalid program! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//program
                    }
                }
                result = downloadFile(
                        WebAPI.getDownloadApiProgramPreview(cmsConfigRelay, filename),
                        task.cmsConfig.getResDownloadsPreviewProgram(filename), 10);
                if (result.success) {
                    valueSize += result.size;
                } else if (result.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsRelay(): Null program preview! " + program);
                } else {
                    Log.w(TAG, "runFromCmsRelay(): Invalid program preview! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//program-preview
                    }
                }
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//program+program-preview
                }
            }
            for (int i=0; running && i<task.setup.download.getPlayListCount(); i++) {
                DispatchSetup.Download.PlayList playList = task.setup.download.getPlayList(i);
                String filename = playList.name;
                ItemResult result = downloadFile(
                        (isDispatch?WebAPI.getDownloadApiV2Dispatch(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null)),
                        (isDispatch?task.cmsConfig.getResDownloadsPlaylist(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchPlaylist(filename):null)), 10);
                index += 1;
                if (result.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.size);//playlist
                    }
                } else {
                    Log.w(TAG, "runFromCmsRelay(): Invalid playlist! " + playList);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//playlist
                    }
                }
            }
            // Media files come from the relay for both delivery types. Their previews are fetched
            // from the relay too.
            for (int i=0; running && i<task.setup.download.getFileCount(); i++) {
                DispatchSetup.Download.File file = task.setup.download.getFile(i);
                String filename = file.name;
                long valueSize = 0;
                ItemResult result = downloadFile(
                        WebAPI.getDownloadApiV2Stuff(cmsConfigRelay, filename),
                        (isDispatch?task.cmsConfig.getResDownloadsFile(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchFile(filename):null)), 10);
                index += 1;
                if (result.success) {
                    valueSize += result.size;
                } else {
                    Log.w(TAG, "runFromCmsRelay(): Invalid media file! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//media-file
                    }
                }
                result = downloadFile(
                        WebAPI.getDownloadApiMediaPreview(cmsConfigRelay, filename),
                        task.cmsConfig.getResDownloadsPreviewMedia(filename), 10);
                if (result.success) {
                    valueSize += result.size;
                } else if (result.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsRelay(): Null media preview! " + file);
                } else {
                    Log.w(TAG, "runFromCmsRelay(): Invalid media preview! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, result.exception);//media-preview
                    }
                }
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//media-file+media-preview
                }
            }
            // Durations are added only for dispatch, after all media files have arrived.
            List<File> files = FileHandler.listFiles(task.cmsConfig.resDownloadPlaylist, "xml");
            for (int i=0; running && isDispatch && i<files.size(); i++) {
                wrapPlaylistXml(files.get(i).getAbsolutePath(),task.cmsConfig.resDownloadFile);//sort media
            }
            if (running && listener != null) {
                listener.onDownloadFinish(task.delivery);
            }
            if (!running && listener != null) {
                listener.onStop();//cancel
            }
            downloadThread = null;
            running = false;//clean up
        }

        /**
         * Relay V2 path. Dispatch gets the zip from the relay and then previews and media files,
         * with MD5 reuse. Interrupt skips the zip and fetches the schedule, programs and playlists
         * one by one from task.cmsConfig, reusing a file only when its own target already matches.
         */
        private void runFromCmsRelayV2() {
            AtCmsConfig cmsConfigRelay = task.cmsConfig.getBuilder().setHostName(task.cmsRelay.ip).setHostPort(task.cmsRelay.port).create();
            if (!cmsConfigRelay.isHostValid()) {
                Log.w(TAG, "runFromCmsRelayV2(): Invalid " + cmsConfigRelay);
                downloadThread = null;
                running = false;
                return;
            }
            // Dispatch counts the zip plus programs and files. Interrupt uses getDownloadCount,
            // because its schedule and playlists are fetched one by one. With a schedule, 2
            // programs, 1 playlist and 3 files, interrupt gives 7.
            int total = 0;
            if (isDispatch) {
                total = 1 + task.setup.download.getProgramCount()
                         + task.setup.download.getFileCount();
            } else if (isInterrupt) {
                total = task.getDownloadCount();
            }
            if (listener != null) {
                listener.onStart(task.delivery, total);//get total file count
            }
            resetDownloads();//delete old files
            if (isOutOfStorage(task)) {
                Log.w(TAG, "runFromCmsRelayV2(): Disk full!");
                if (listener != null) {
                    listener.onMessage(AtState.Error.DISK_FULL);
                }
                downloadThread = null;
                running = false;
                return;
            }
            Log.d(TAG, "runFromCmsRelayV2(): " + task);
            String sourceUrl;
            ItemResult download;
            String pathSrc;//path-source
            String svrBak;//svr-backup
            String httpMD5;
            // Stays 0 for interrupt until the schedule block below and becomes 1 for dispatch
            // after the zip.
            int index = 0;
            if (isDispatch) {
                sourceUrl = WebAPI.getDownloadApiV2DispatchZip(cmsConfigRelay);
                String zipFile = WebAPI.encodeUTF8(cmsConfigRelay.clientID)+".zip";
                pathSrc = task.cmsConfig.getResDownloads(zipFile);//got dispatch-file
                svrBak = task.cmsConfig.getResDispatch(zipFile);//last dispatch-file
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from last dispatch
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                index += 1;
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//index@dp-all-zip
                    }
                } else {
                    Log.w(TAG, "runFromCmsRelayV2(): Invalid zip! " + sourceUrl);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@dp-all-zip
                    }
                }
                // The zip is extracted from the downloads copy whatever its transfer result, as in
                // server V2.
                String zipSource = pathSrc;
                String outFolder = task.cmsConfig.resDownload;
                List<String> files = FileHandler.unZip(zipSource, outFolder);//return all UnZipped files
                for (String stuff : files) {
                    File file = new File(stuff);
                    if (!file.isFile()) continue;
                    if (PSData.isDphXml(file.getName())) {
                        wrapDphXml(stuff);
                    } else if (!PSData.isPlayRefXml(file.getName())) {
                        File dstFile;
                        if (PSData.isProgramXml(file.getName())) {
                            String xmlFile = task.cmsConfig.getResDownloadsProgram(file.getName());
                            dstFile = new File(xmlFile);
                        } else {
                            String xmlFile = task.cmsConfig.getResDownloadsPlaylist(file.getName());
                            dstFile = new File(xmlFile);
                        }
                        FileHandler.moveFile(file,dstFile);
                    }
                }
            }
            // Interrupt never enters the zip block above, so its index is set here from the
            // schedule alone.
            if (isInterrupt) {
                // Slot 1 belongs to the schedule when it has data, so program indices then start at 2.
                index = (task.hasSchedule()?1:0);//schedule slot
                if (task.hasSchedule()) {
                    String filename = task.setup.download.schedule.name;
                    sourceUrl = WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename);
                    pathSrc = task.cmsConfig.getResInterrupt(filename);
                    httpMD5 = getHostMD5(sourceUrl);
                    // Only the target path is checked. There is no second local copy to fall back
                    // on for these interrupt items.
                    if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                        download = copyFile(pathSrc,pathSrc);//repeat download
                    } else {
                        download = downloadFile(sourceUrl,pathSrc,10);
                    }
                    if (download.success) {
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.size);//index@schedule
                        }
                    } else {
                        Log.w(TAG, "runFromCmsRelayV2(): Invalid schedule! " + sourceUrl);
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.exception);//index@schedule
                        }
                    }
                }
            }
            // For interrupt, a program gets two transfers under the same index: the program XML
            // into the dispatch program folder, then a second fetch into the preview path.
            for (int i=0; running && i<task.setup.download.getProgramCount(); i++) {
                DispatchSetup.Download.Program program = task.setup.download.getProgram(i);
                index += 1;//repeat for each i
                if (isInterrupt) {
                    String filename = program.name;
                    sourceUrl = WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename);
                    pathSrc = task.cmsConfig.getResDispatchProgram(filename);
                    httpMD5 = getHostMD5(sourceUrl);
                    if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                        download = copyFile(pathSrc,pathSrc);//repeat download
                    } else {
                        download = downloadFile(sourceUrl,pathSrc,10);
                    }
                    if (download.success) {
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.size);//index@program
                        }
                    } else {
                        Log.w(TAG, "runFromCmsRelayV2(): Invalid program! " + program);
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.exception);//index@program
                        }
                    }
                }
                String filename = program.name;
                // The URL for the second fetch depends on delivery: the relay preview API for
                // dispatch, the interrupt API from task.cmsConfig for interrupt.
                sourceUrl = (isDispatch?WebAPI.getDownloadApiProgramPreview(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null));
                pathSrc = task.cmsConfig.getResDownloadsPreviewProgram(filename);
                svrBak = task.cmsConfig.getResInteractionPreviewProgram(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from interaction
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//index@program-preview
                    }
                } else if (download.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsRelayV2(): Null program preview! " + program);
                } else {
                    Log.w(TAG, "runFromCmsRelayV2(): Invalid program! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@program-preview
                    }
                }
            }
            // Only interrupt fetches playlists here. Dispatch got them from the zip.
            for (int i=0; running && isInterrupt && i<task.setup.download.getPlayListCount(); i++) {
                DispatchSetup.Download.PlayList playList = task.setup.download.getPlayList(i);
                index += 1;//repeat for each i
                String filename = playList.name;
                sourceUrl = WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename);
                pathSrc = task.cmsConfig.getResDispatchPlaylist(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//repeat download
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//index@playlist
                    }
                } else {
                    Log.w(TAG, "runFromCmsRelayV2(): Invalid playlist! " + playList);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@playlist
                    }
                }
            }
            for (int i=0; running && i<task.setup.download.getFileCount(); i++) {
                DispatchSetup.Download.File file = task.setup.download.getFile(i);
                long valueSize = 0;//repeat for each i
                index += 1;//repeat for each i
                String filename = file.name;
                // Dispatch files come from the relay and interrupt files from task.cmsConfig. Both
                // use the stuff API.
                sourceUrl = (isDispatch?WebAPI.getDownloadApiV2Stuff(cmsConfigRelay, filename):(
                            isInterrupt?WebAPI.getDownloadApiV2Stuff(task.cmsConfig, filename):null));
                pathSrc = (isDispatch?task.cmsConfig.getResDownloadsFile(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchFile(filename):null));
                svrBak = task.cmsConfig.getResDispatchFile(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from dispatch
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    valueSize += download.size;
                } else {
                    Log.w(TAG, "runFromCmsRelayV2(): Invalid media file! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//media-file
                    }
                }
                sourceUrl = (isDispatch?WebAPI.getDownloadApiMediaPreview(cmsConfigRelay, filename):(
                            isInterrupt?WebAPI.getDownloadApiMediaPreview(task.cmsConfig, filename):null));
                pathSrc = task.cmsConfig.getResDownloadsPreviewMedia(filename);
                svrBak = task.cmsConfig.getResInteractionPreviewMedia(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from interaction
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    valueSize += download.size;//media-preview
                } else if (download.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsRelayV2(): Null media preview! " + file);
                } else {
                    Log.w(TAG, "runFromCmsRelayV2(): Invalid media preview! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@media-preview
                    }
                }
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//index@media-file+index@media-preview
                }
            }
            // As in the other V2 paths, durations are written only for dispatch and only after all
            // media files are present.
            List<File> files = FileHandler.listFiles(task.cmsConfig.resDownloadPlaylist, "xml");
            for (int i=0; running && isDispatch && i<files.size(); i++) {
                wrapPlaylistXml(files.get(i).getAbsolutePath(),task.cmsConfig.resDownloadFile);//sort media
            }
            if (running && listener != null) {
                listener.onDownloadFinish(task.delivery);
            }
            if (!running && listener != null) {
                listener.onStop();//cancel
            }
            downloadThread = null;
            running = false;//clean up
        }

        /**
         * Blob relay path: the same flow as relay V2, but dispatch URLs use the blob APIs. When
         * the relay names a valid CDN, each dispatch transfer first waits until the CDN copy
         * reports the same Last-Modified and Content-Length as the relay, and only then fetches
         * from the CDN.
         */
        private void runFromCmsBlobRelay() {
            AtCmsConfig cmsConfigRelay = task.cmsConfig.getBuilder().setHostName(task.cmsRelay.ip).setHostPort(task.cmsRelay.port).create();
            // The CDN is considered only for dispatch. Interrupt always uses the direct URLs.
            boolean isBlobCdn = (isDispatch && task.cmsRelay.isValidCdn());
            // Without a usable CDN, this config points at the relay ip. Its URLs then differ from
            // the relay's only by the appended time query, and they are never used because
            // isBlobCdn is false.
            AtCmsConfig cmsConfigCDN = task.cmsConfig.getBuilder().setHostName(isBlobCdn?task.cmsRelay.cdnHost:task.cmsRelay.ip).setHostPort(task.cmsRelay.port).create();
            if (!cmsConfigRelay.isHostValid()) {
                Log.w(TAG, "runFromCmsBlobRelay(): Invalid " + cmsConfigRelay);
                downloadThread = null;
                running = false;
                return;
            }
            int total = 0;
            if (isDispatch) {
                total = 1 + task.setup.download.getProgramCount()
                        + task.setup.download.getFileCount();
            } else if (isInterrupt) {
                total = task.getDownloadCount();
            }
            if (listener != null) {
                listener.onStart(task.delivery, total);//get total file count
            }
            resetDownloads();//delete old files
            if (isOutOfStorage(task)) {
                Log.w(TAG, "runFromCmsBlobRelay(): Disk full!");
                if (listener != null) {
                    listener.onMessage(AtState.Error.DISK_FULL);
                }
                downloadThread = null;
                running = false;
                return;
            }
            Log.d(TAG, "runFromCmsBlobRelay(): " + task);
            String sourceUrl;//source-url
            String sourceUrlCdn;//cdn url
            ItemResult download;
            String pathSrc;//path-source
            String svrBak;//svr-backup
            String httpMD5;
            int index = 0;
            if (isDispatch) {
                sourceUrl = WebAPI.getBlobDownloadApiDispatch(cmsConfigRelay);
                // Appending the current millisecond time as a query makes each CDN URL unique per
                // call. It also means waitHostSync never takes its equal-URL shortcut.
                sourceUrlCdn = WebAPI.getBlobDownloadApiDispatch(cmsConfigCDN)+"?"+System.currentTimeMillis();
                // The zip waits at most TIMEOUT_CONNECT (10 s), far less than the hour allowed per
                // file below. If sync fails or the run is stopped, the relay URL is kept.
                if (isBlobCdn && waitHostSync(sourceUrl, sourceUrlCdn, TIMEOUT_CONNECT)) {
                    sourceUrl = sourceUrlCdn;//use synced cdn
                }
                String zipFile = WebAPI.encodeUTF8(cmsConfigRelay.clientID)+".zip";
                pathSrc = task.cmsConfig.getResDownloads(zipFile);//got dispatch-file
                svrBak = task.cmsConfig.getResDispatch(zipFile);//last dispatch-file
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from last dispatch
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                index += 1;
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//index@dp-all-zip
                    }
                } else {
                    Log.w(TAG, "runFromCmsBlobRelay(): Invalid zip! " + sourceUrl);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@dp-all-zip
                    }
                }
                String zipSource = pathSrc;
                String outFolder = task.cmsConfig.resDownload;
                List<String> files = FileHandler.unZip(zipSource, outFolder);//return all UnZipped files
                for (String stuff : files) {
                    File file = new File(stuff);
                    if (!file.isFile()) continue;
                    // The extracted files are routed exactly as in relay V2: dph.xml is wrapped in
                    // place, play-ref XML stays, programs go to the program folder and everything
                    // else to the playlist folder.
                    if (PSData.isDphXml(file.getName())) {
                        wrapDphXml(stuff);
                    } else if (!PSData.isPlayRefXml(file.getName())) {
                        File dstFile;
                        if (PSData.isProgramXml(file.getName())) {
                            String xmlFile = task.cmsConfig.getResDownloadsProgram(file.getName());
                            dstFile = new File(xmlFile);
                        } else {
                            String xmlFile = task.cmsConfig.getResDownloadsPlaylist(file.getName());
                            dstFile = new File(xmlFile);
                        }
                        FileHandler.moveFile(file,dstFile);
                    }
                }
            }
            // The interrupt schedule, programs and playlists are fetched from task.cmsConfig
            // exactly as in relay V2, with no CDN wait.
            if (isInterrupt) {
                index = (task.hasSchedule()?1:0);//schedule slot
                if (task.hasSchedule()) {
                    String filename = task.setup.download.schedule.name;
                    sourceUrl = WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename);
                    pathSrc = task.cmsConfig.getResInterrupt(filename);
                    httpMD5 = getHostMD5(sourceUrl);
                    if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                        download = copyFile(pathSrc,pathSrc);//repeat download
                    } else {
                        download = downloadFile(sourceUrl,pathSrc,10);
                    }
                    if (download.success) {
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.size);//index@schedule
                        }
                    } else {
                        Log.w(TAG, "runFromCmsBlobRelay(): Invalid schedule! " + sourceUrl);
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.exception);//index@schedule
                        }
                    }
                }
            }
            for (int i=0; running && i<task.setup.download.getProgramCount(); i++) {
                DispatchSetup.Download.Program program = task.setup.download.getProgram(i);
                index += 1;//repeat for each i
                if (isInterrupt) {
                    String filename = program.name;
                    sourceUrl = WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename);
                    pathSrc = task.cmsConfig.getResDispatchProgram(filename);
                    httpMD5 = getHostMD5(sourceUrl);
                    if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                        download = copyFile(pathSrc,pathSrc);//repeat download
                    } else {
                        download = downloadFile(sourceUrl,pathSrc,10);
                    }
                    if (download.success) {
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.size);//index@program
                        }
                    } else {
                        Log.w(TAG, "runFromCmsBlobRelay(): Invalid program! " + program);
                        if (running && listener != null) {
                            listener.onDownload(index, total, download.exception);//index@program
                        }
                    }
                }
                String filename = program.name;
                sourceUrl = (isDispatch?WebAPI.getBlobDownloadApiProgramPreview(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename):null));
                // The CDN URL is built for every program, but it is only used when isBlobCdn is
                // true and waitHostSync confirms the CDN matches the relay.
                sourceUrlCdn = WebAPI.getBlobDownloadApiProgramPreview(cmsConfigCDN, filename)+"?"+System.currentTimeMillis();
                // Each preview may wait up to BLOB_CDN_SYNC_TIMEOUT. If the wait times out, the
                // relay URL is used instead, so the transfer still proceeds.
                if (isBlobCdn && waitHostSync(sourceUrl, sourceUrlCdn, BLOB_CDN_SYNC_TIMEOUT)) {
                    sourceUrl = sourceUrlCdn;//use synced cdn
                }
                pathSrc = task.cmsConfig.getResDownloadsPreviewProgram(filename);
                svrBak = task.cmsConfig.getResInteractionPreviewProgram(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from interaction
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//index@program-preview
                    }
                } else if (download.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsBlobRelay(): Null program preview! " + program);
                } else {
                    Log.w(TAG, "runFromCmsBlobRelay(): Invalid program! " + program);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@program-preview
                    }
                }
            }
            for (int i=0; running && isInterrupt && i<task.setup.download.getPlayListCount(); i++) {
                DispatchSetup.Download.PlayList playList = task.setup.download.getPlayList(i);
                index += 1;//repeat for each i
                String filename = playList.name;
                sourceUrl = WebAPI.getDownloadApiV2Interrupt(task.cmsConfig, filename);
                pathSrc = task.cmsConfig.getResDispatchPlaylist(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//repeat download
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.size);//index@playlist
                    }
                } else {
                    Log.w(TAG, "runFromCmsBlobRelay(): Invalid playlist! " + playList);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@playlist
                    }
                }
            }
            for (int i=0; running && i<task.setup.download.getFileCount(); i++) {
                DispatchSetup.Download.File file = task.setup.download.getFile(i);
                long valueSize = 0;//repeat for each i
                index += 1;//repeat for each i
                String filename = file.name;
                sourceUrl = (isDispatch?WebAPI.getBlobDownloadApiStuff(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiV2Stuff(task.cmsConfig, filename):null));
                pathSrc = (isDispatch?task.cmsConfig.getResDownloadsFile(filename):(
                        isInterrupt?task.cmsConfig.getResDispatchFile(filename):null));
                // The CDN URL for media files uses the blob stuff API on cmsConfigCDN. For
                // interrupt it is built but never used.
                sourceUrlCdn = WebAPI.getBlobDownloadApiStuff(cmsConfigCDN, filename)+"?"+System.currentTimeMillis();
                if (isBlobCdn && waitHostSync(sourceUrl, sourceUrlCdn, BLOB_CDN_SYNC_TIMEOUT)) {
                    sourceUrl = sourceUrlCdn;//use synced cdn
                }
                svrBak = task.cmsConfig.getResDispatchFile(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from dispatch
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    valueSize += download.size;
                } else {
                    Log.w(TAG, "runFromCmsBlobRelay(): Invalid media file! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//media-file
                    }
                }
                sourceUrl = (isDispatch?WebAPI.getBlobDownloadApiMediaPreview(cmsConfigRelay, filename):(
                        isInterrupt?WebAPI.getDownloadApiMediaPreview(task.cmsConfig, filename):null));
                pathSrc = task.cmsConfig.getResDownloadsPreviewMedia(filename);
                sourceUrlCdn = WebAPI.getBlobDownloadApiMediaPreview(cmsConfigCDN, filename)+"?"+System.currentTimeMillis();
                if (isBlobCdn && waitHostSync(sourceUrl, sourceUrlCdn, BLOB_CDN_SYNC_TIMEOUT)) {
                    sourceUrl = sourceUrlCdn;//use synced cdn
                }
                svrBak = task.cmsConfig.getResInteractionPreviewMedia(filename);
                httpMD5 = getHostMD5(sourceUrl);
                if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(pathSrc))) {
                    download = copyFile(pathSrc,pathSrc);//already present
                } else if (!httpMD5.isEmpty() && httpMD5.equals(getFileMD5(svrBak))) {
                    download = copyFile(svrBak,pathSrc);//from interaction
                } else {
                    download = downloadFile(sourceUrl,pathSrc,10);
                }
                if (download.success) {
                    valueSize += download.size;//media-preview
                } else if (download.exception instanceof NullPointerException) {
                    Log.w(TAG, "runFromCmsBlobRelay(): Null media preview! " + file);
                } else {
                    Log.w(TAG, "runFromCmsBlobRelay(): Invalid media preview! " + file);
                    if (running && listener != null) {
                        listener.onDownload(index, total, download.exception);//index@media-preview
                    }
                }
                if (running && listener != null) {
                    listener.onDownload(index, total, valueSize);//index@media-file+index@media-preview
                }
            }
            // Durations are written into the playlists only for dispatch, after all media has been
            // fetched.
            List<File> files = FileHandler.listFiles(task.cmsConfig.resDownloadPlaylist, "xml");
            for (int i=0; running && isDispatch && i<files.size(); i++) {
                wrapPlaylistXml(files.get(i).getAbsolutePath(),task.cmsConfig.resDownloadFile);//sort media
            }
            if (running && listener != null) {
                listener.onDownloadFinish(task.delivery);
            }
            if (!running && listener != null) {
                listener.onStop();//cancel
            }
            downloadThread = null;
            running = false;//clean up
        }

        /**
         * Unpacks a local package zip instead of downloading. Each extracted file is routed by its
         * parent folder or its exact path into the downloads tree, and dph.xml is built from the
         * schedule meta file. The extraction folder is then deleted, video durations are filled
         * in, and onImportFinish is followed by onStop.
         */
        private void runFromImport()
        {
            Log.d(TAG,"runFromImport(): "+task);
            AtCmsConfig cmsConfig = task.cmsConfig;
            PSData.Config config = task.importSetup;
            if (listener != null) {
                // An import counts as a single slot, whatever the zip contains.
                listener.onStart(task.delivery,1);//get total file count
            }
            File fileZip = new File(config.zipSource);
            // A missing zip ends the import before anything is deleted.
            if (!fileZip.isFile()) {
                Log.w(TAG,"runFromImport(): Invalid file "+config.zipSource);
                if (listener != null) {
                    listener.onImport(new FileNotFoundException(config.zipSource));
                    listener.onStop();//cancel
                }
                downloadThread = null;
                running = false;
                return;
            }
            FileHandler.delete(config.src);//delete old
            // Both the extraction folder and the whole download tree are cleared before unzipping,
            // so nothing from earlier runs is reused.
            FileHandler.delete(cmsConfig.resDownload);//delete old
            takeRunningNap(3000);//allow ability to create folder
            List<String> files = FileHandler.unZip(config.zipSource,config.src);
            boolean isEventScriptUnzipped = false;
            for (String filePath : files) {
                File file = new File(filePath);//src-file
                String filename = file.getName();
                String folder = file.getParent();
                if (!file.isFile()) continue;//just in case
                // Folders are matched by exact string equality of getParent() with the configured
                // path. A file in a deeper subfolder matches none of these branches and is removed
                // later, when config.src is deleted.
                if (config.srcCont.equals(folder)) {//src-contents
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloadsFile(filename));
                } else if (config.srcIntMedia.equals(folder)) {//src-interaction-media
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloadsPreviewMedia(filename));
                } else if (config.srcIntProg.equals(folder)) {//src-interaction-program
                    // Left-pads short names with zeros to 11 characters, extension included. For
                    // example, "5.png" (5 characters) becomes "0000005.png". Names of 11
                    // characters or more are kept as they are.
                    if (filename != null && filename.length() < 11) {
                        StringBuilder sb = new StringBuilder();
                        for (int i=0; i<11 - filename.length(); i++) {
                            sb.append("0");//zero-pad name to 11 characters
                        }
                        filename = sb.append(filename).toString();
                    }
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloadsPreviewProgram(filename));
                } else if (config.srcIntEventScript.equals(filePath)) {//src-interaction-eventScript
                    FileHandler.moveFile(filePath,cmsConfig.resInteractionEventScript);
                    isEventScriptUnzipped = true;
                } else if (config.srcContMani.equals(filePath)) {//src-contents-manifest.xml
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloads(filename));
                } else if (config.srcScheMeta.equals(filePath)) {//src-schedule-meta.txt
                    // The first line gives the schedule name and the second the resume timeout.
                    // Missing lines give "" and null. The start time is a fixed string.
                    List<String> lines = FileHandler.loadLines(filePath);
                    DispatchSetup setup = DispatchSetup.Builder.newInstance()
                            .setStartTime("000101010000")
                            .setScheduleName((lines.size() > 0?lines.get(0):""))
                            .setResumeScheduleTimeout((lines.size() > 1?lines.get(1):null))
                            .create();
                    FileHandler.save(cmsConfig.resDownloadDphXml,setup.toXml());//dph.xml, dispatch-playlist
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloads(filename));
                } else if (config.srcSche.equals(folder) && PSData.isPlayRefXml(filename)) {
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloads(filename));
                } else if (config.srcSche.equals(folder) && PSData.isProgramXml(filename)) {
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloadsProgram(filename));
                } else if (config.srcSche.equals(folder)) {
                    FileHandler.moveFile(filePath,cmsConfig.getResDownloadsPlaylist(filename));
                }
            }
            // Deletes what is left of the extraction, which includes every file no branch above
            // matched.
            FileHandler.delete(config.src);
            // Checked after the cleanup. At this point resDownload has already been deleted, so a
            // failed import leaves the download tree empty.
            if (files.isEmpty()) {
                Log.w(TAG,"runFromImport(): Empty or invalid file "+config.zipSource);
                if (listener != null) {
                    listener.onImport(new DataFormatException(config.zipSource));
                    listener.onStop();//cancel
                }
                downloadThread = null;
                running = false;
                return;
            }
            // Removes any event script left from an earlier import when this package has none.
            if (!isEventScriptUnzipped) {
                FileHandler.delete(cmsConfig.resInteractionEventScript);
            }
            List<File> xmlFiles = FileHandler.listFiles(cmsConfig.resDownloadPlaylist, "xml");
            for (int i=0; running && i<xmlFiles.size(); i++) {
                wrapPlaylistXml(xmlFiles.get(i).getAbsolutePath(),cmsConfig.resDownloadFile);//sort media
            }
            // Finish is followed at once by onStop, so the listener always gets onStop at the end
            // of an import, whether it finished or was stopped.
            if (running && listener != null) {
                listener.onImportFinish();
                listener.onStop();
            }
            if (!running && listener != null) {
                listener.onStop();//cancel
            }
            downloadThread = null;
            running = false;//clean up
        }
        /***********************************************************************/
        private void resetDownloads()
        {
            File downDir = new File(task.cmsConfig.resDownload);
            File progDir = new File(task.cmsConfig.resDownloadProgram);
            File plistDir = new File(task.cmsConfig.resDownloadPlaylist);
            File fileDir = new File(task.cmsConfig.resDownloadFile);
            File mediaPreview = new File(task.cmsConfig.resDownloadPreviewMedia);
            File progPreview = new File(task.cmsConfig.resDownloadPreviewProgram);
            File timingFile = new File(task.cmsConfig.resDownloadDphXml);
            File zipFile = new File(task.cmsConfig.getResDownloads(WebAPI.encodeUTF8(task.cmsConfig.clientID)+".zip"));
            List<File> files = FileHandler.listFilesAndDirs(downDir);
            for (File file : files) {
                if (file.isFile()) {
                    // Any other file in the root is deleted, including extracted play-ref XML from
                    // the previous run.
                    if (!file.equals(timingFile) && !file.equals(zipFile)) {//keep dph.xml and zip
                        Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                        FileHandler.delete(file);//delete file
                    }
                }
                else if (file.isDirectory()) {
                    if (!file.equals(progDir) && !file.equals(plistDir) && !file.equals(fileDir)
                            && !file.equals(mediaPreview) && !file.equals(progPreview))
                    {//recursive delete
                        Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                        FileHandler.delete(file);
                    }
                }
                else {
                    Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                    FileHandler.delete(file);
                }//each old file
            }
            files = FileHandler.listFilesAndDirs(progDir);
            for (File file : files) {
                boolean match = false;
                for (DispatchSetup.Download.Program item : task.setup.download.getPrograms()) {
                    // A match needs both the same name and a regular file, so a directory named
                    // like an item is deleted.
                    match = (file.getName().equals(item.name) && file.isFile());
                    if (match) break;
                }
                if (!match) {
                    Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                    FileHandler.delete(file);
                }
            }
            files = FileHandler.listFilesAndDirs(plistDir);
            for (File file : files) {
                boolean match = false;
                for (DispatchSetup.Download.PlayList item : task.setup.download.getPlayLists()) {
                    match = (file.getName().equals(item.name) && file.isFile());
                    if (match) break;
                }
                if (!match) {
                    Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                    FileHandler.delete(file);
                }
            }
            files = FileHandler.listFilesAndDirs(fileDir);
            for (File file : files) {
                boolean match = false;
                for (DispatchSetup.Download.File item : task.setup.download.getFiles()) {
                    match = (file.getName().equals(item.name) && file.isFile());
                    if (match) break;
                }
                if (!match) {
                    Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                    FileHandler.delete(file);
                }
            }
            files = FileHandler.listFilesAndDirs(mediaPreview);
            for (File file : files) {
                boolean match = false;
                for (DispatchSetup.Download.File item : task.setup.download.getFiles()) {
                    // Previews are matched through the full path that getResDownloadsPreviewMedia
                    // builds, so whatever naming that method applies is honored. The program
                    // previews below are handled the same way.
                    String path = task.cmsConfig.getResDownloadsPreviewMedia(item.name);
                    match = (file.equals(new File(path)) && file.isFile());
                    if (match) break;
                }
                if (!match) {
                    Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                    FileHandler.delete(file);
                }
            }
            files = FileHandler.listFilesAndDirs(progPreview);
            for (File file : files) {
                boolean match = false;
                for (DispatchSetup.Download.Program item : task.setup.download.getPrograms()) {
                    String path = task.cmsConfig.getResDownloadsPreviewProgram(item.name);
                    match = (file.equals(new File(path)) && file.isFile());
                    if (match) break;
                }
                if (!match) {
                    Log.v(TAG,"resetDownloads(): delete "+file.getAbsolutePath());
                    FileHandler.delete(file);
                }
            }
            // The nap is skipped as soon as running is false. The folders are then created at
            // once.
            takeRunningNap(3000);//allow ability to create folder
            FileHandler.createFolder(task.cmsConfig.resDownload);//new folder
            FileHandler.createFolder(task.cmsConfig.resDownloadProgram);
            FileHandler.createFolder(task.cmsConfig.resDownloadPlaylist);
            FileHandler.createFolder(task.cmsConfig.resDownloadFile);
            FileHandler.createFolder(task.cmsConfig.resDownloadPreviewProgram);
            FileHandler.createFolder(task.cmsConfig.resDownloadPreviewMedia);
            takeRunningNap(1000);//allow ability to create folder
        }

        /**
         * Compares the free bytes at resRoot with the task's summed sizes. Equal counts as enough:
         * 500 free against 500 needed returns false. The full total is required even when kept
         * files will be reused.
         */
        private boolean isOutOfStorage(Task task)
        {
            long free = AndroidUtil.Storage.getAvailableSize(task.cmsConfig.resRoot);
            long total = task.getTotalSpace();
            boolean isEnoughSpace = (free >= total);
            return !isEnoughSpace;
        }

        /**
         * Sleeps the worker thread. An interrupt is logged and swallowed, so the caller simply
         * continues.
         */
        private void takeNap(long maxTime) {
            if (maxTime <= 0) return;//protect
            try { sleep(maxTime); }
            catch (InterruptedException e) {
                Log.w(TAG,"takeNap(): "+e);
            }
        }

        /**
         * Sleeps in 100 ms slices while running is true, so a stop takes effect within about one
         * slice. The counter rises before each sleep: maxTime 3000 gives 30 sleeps, and a maxTime
         * of 50 breaks before sleeping at all.
         */
        private void takeRunningNap(long maxTime) {
            if (maxTime <= 0) return;//protect
            long total = 0;
            while (running) {
                long chunk = 100;//0.1 sec
                total += chunk;
                if (total > maxTime) break;
                takeNap(chunk);
            }
        }

        /**
         * Returns the file's MD5 as Base64 without line wrapping, the same form as a Content-MD5
         * header, so callers can compare the strings directly. It returns "" for an empty path, a
         * missing file, a read error or a stop during the read. Callers also require a non-empty
         * header, so "" never counts as a match.
         */
        private String getFileMD5(String sourcePath)
        {
            try {
                if (TextUtils.isEmpty(sourcePath)) {
                    return "";//invalid source
                }
                File sourceFile = new File(sourcePath);
                if (sourceFile.exists() && sourceFile.isFile())
                {
                    byte[] buffer = new byte[8192];//8K buffer
                    FileInputStream fis = new FileInputStream(sourceFile);
                    MessageDigest mdObj = MessageDigest.getInstance("MD5");
                    // Stops hashing when running clears. The digest is then discarded and "" is
                    // returned, which sends the caller to downloadFile, and downloadFile returns
                    // at once because the run is stopped.
                    while (running) {//to break: force to stop
                        int numRead = fis.read(buffer);
                        if (numRead == -1) {
                            break;
                        } else {
                            mdObj.update(buffer,0,numRead);
                        }
                    }
                    fis.close();
                    if (running) {
                        byte[] md5Bytes = mdObj.digest();
                        String md5Base64 = Base64.encodeToString(md5Bytes,Base64.NO_WRAP);
                        return md5Base64;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG,"getFileMD5(): "+e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG,"getFileMD5(): "+e.getMessage());
            } catch (IOException e) {
                Log.w(TAG,"getFileMD5(): "+e.getMessage());
            }
            return "";
        }

        /**
         * Copies a local file into the resource tree and returns its size as an ItemResult.
         * Failures come back as an IOException result rather than being thrown. With the same
         * source and target it copies nothing and returns the length, which the callers use for
         * the already-present case.
         */
        private ItemResult copyFile(String pathSrc, String pathDst)
        {
            if (TextUtils.isEmpty(pathSrc)) {
                IOException e = new IOException("Null >> "+pathDst);//incomplete path
                return new ItemResult(e);
            }
            if (TextUtils.isEmpty(pathDst)) {
                IOException e = new IOException(pathSrc+" >> Null");//invalid pathDst
                return new ItemResult(e);
            }
            // The target must resolve inside resRoot, otherwise nothing is touched.
            if (!isInsideRoot(pathDst)) {
                IOException e = new IOException("Invalid target! "+pathDst);
                Log.w(TAG,"copyFile(): "+e.getMessage());
                return new ItemResult(e);
            }
            try
            {
                File fileSrc = new File(pathSrc);
                File fileDst = new File(pathDst);
                if (fileSrc.canRead() && fileSrc.isFile())
                {
                    // File.equals compares the path as given, so two different spellings of one
                    // path would not be caught here.
                    if (fileSrc.equals(fileDst)) {
                        Log.d(TAG,"copyFile(): src == dst! "+pathDst);//avoid self copy
                        return new ItemResult(fileSrc.length());
                    }
                    // An existing target is deleted first, so a shorter source cannot leave stale
                    // bytes at the end.
                    if (fileDst.exists()) {//reset
                        FileHandler.delete(fileDst);
                    }
                    if (!fileDst.getParentFile().exists()) {
                        FileHandler.createFolder(fileDst.getParentFile().getAbsolutePath());
                    }
                    Log.d(TAG,"copyFile(): "+pathSrc+" >> "+pathDst);
                    FileInputStream src = new FileInputStream(fileSrc);
                    FileOutputStream dst = null;
                    long size;
                    try {
                        FileChannel inChannel = src.getChannel();
                        dst = new FileOutputStream(fileDst);
                        FileChannel outChannel = dst.getChannel();
                        size = inChannel.size();
                        // Copies at most FILE_COPY_BUFFER_SIZE per call and checks running between
                        // chunks. A zero-byte transfer ends the loop, and the length check below
                        // then reports the short copy.
                        for (long valueSize=0; running && valueSize<size;)
                        {//to break: force to stop
                            long remain = size - valueSize;
                            long maxBuffer = (remain > FILE_COPY_BUFFER_SIZE?FILE_COPY_BUFFER_SIZE:remain);
                            long valueDone = outChannel.transferFrom(inChannel,valueSize,maxBuffer);
                            if (valueDone == 0) break;
                            else valueSize += valueDone;
                        }
                    } finally {
                        // The nested finally closes the source stream even if closing the target
                        // throws.
                        try { if (dst != null) dst.close(); } finally { src.close(); }
                    }
                    // A stopped copy is a failure, unlike in downloadFile, where a stop returns an
                    // empty success.
                    if (!running) {
                        IOException e = new IOException("Force to stop copy "+pathSrc+" >> "+pathDst);
                        Log.w(TAG,"copyFile(): "+e.getMessage());
                        return new ItemResult(e);
                    }
                    long srcSize = fileSrc.length();
                    long dstSize = fileDst.length();
                    if (srcSize != dstSize) {
                        IOException e = new IOException("Failed to copy contents "+pathSrc+" >> "+pathDst+" ("+srcSize+"/"+dstSize+")");
                        Log.w(TAG,"copyFile(): "+e.getMessage());
                        return new ItemResult(e);
                    }
                    // Reports the channel size read before the copy, which the length check has
                    // just confirmed equals the target's size.
                    return new ItemResult(size);
                }
                else {
                    IOException e = new IOException("Invalid source! "+pathSrc);
                    return new ItemResult(e);
                }
            } catch (IOException e) {
                Log.w(TAG,"copyFile(): "+e.getMessage());
                return new ItemResult(e);
            }
        }

        /**
         * Downloads a URL to pathSave with up to maxRetry attempts while running. Connect, timeout
         * and SSL errors during execute() wait 3 s and try again. A bad URL, a null or an illegal
         * state fails at once, and a non-2xx response fails without retry. Socket and SSL errors
         * while writing the body wait 2 s and retry until the last attempt. A stop turns the
         * result into a success of size 0.
         */
        private ItemResult downloadFile(String urlDownload, String pathSave, int maxRetry)
        {
            // A null URL or path gives a NullPointerException result. The callers read that as a
            // missing preview, not as an error.
            if (urlDownload == null) {
                NullPointerException e = new NullPointerException("Null url! "+pathSave);
                return new ItemResult(e);
            }
            if (pathSave == null) {
                NullPointerException e = new NullPointerException(urlDownload+" Null target!");
                return new ItemResult(e);
            }
            if (!isInsideRoot(pathSave)) {
                IOException e = new IOException(urlDownload+" Invalid target! "+pathSave);
                Log.w(TAG,"downloadFile(): "+e.getMessage());
                return new ItemResult(e);
            }
            // i starts at 1, so maxRetry 10 means up to 10 attempts. Clearing running ends the
            // loop before the next attempt.
            for (int i = 1; running && i <= maxRetry; i++) {
                Response res;
                try {
                    Log.d(TAG,"downloadFile(): i="+i+" "+urlDownload+" to "+pathSave);
                    Request req = new Request.Builder().url(urlDownload).build();
                    // Published before execute() so that stop() can cancel the blocking call. The
                    // cancelled call then throws an IOException, caught below.
                    mCallDownload = mHttpClient.newCall(req);
                    res = mCallDownload.execute();//okHttp
                } catch (NullPointerException e) {
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    return new ItemResult(e);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    return new ItemResult(e);
                } catch (ConnectException e) {
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    takeRunningNap(3000);//wait retry
                    continue;
                } catch (SocketTimeoutException e) {
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    takeRunningNap(3000);//wait retry
                    continue;
                } catch (SSLException e) {
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    takeRunningNap(3000);//wait retry
                    continue;
                } catch (IOException e) {
                    if (!running) {//force dispatch stop
                        Log.d(TAG,"downloadFile(1): Cancel! "+urlDownload);
                        // Cancellation is reported as a success of size 0, so callers report an
                        // empty item rather than an exception.
                        return new ItemResult(0);//valid but no effect
                    }
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    return new ItemResult(e);
                } catch (IllegalStateException e) {
                    Log.w(TAG,"downloadFile(1): i="+i+" "+e+" @ "+urlDownload);
                    return new ItemResult(e);
                }
                // Any non-2xx status fails without retry, as a ConnectException with a not-found
                // message.
                if (res == null || !res.isSuccessful()) {
                    if (res != null) res.close();
                    mCallDownload = null;//gc
                    IOException e = new ConnectException(urlDownload+" not found!");
                    return new ItemResult(e);
                }
                FileOutputStream fos = null;
                try {
                    File fileZip = new File(pathSave);
                    // The old target is deleted before the body is written, so a failed transfer
                    // never leaves old and new bytes mixed together.
                    FileHandler.delete(fileZip);
                    if (!fileZip.getParentFile().exists()) {
                        FileHandler.createFolder(fileZip.getParentFile().getAbsolutePath());
                    }
                    InputStream is = res.body().byteStream();
                    fos = new FileOutputStream(fileZip);
                    byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                    int len;
                    long total = 0;
                    // Streams until end of body. A cancel during the read throws, lands in the
                    // generic branch below and becomes a size-0 success once running is false.
                    while ((len = is.read(buffer)) >= 0) {
                        fos.write(buffer,0,len);
                        total += len;
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    res.close();
                    mCallDownload = null;//gc
                    return new ItemResult(total);
                } catch (SocketTimeoutException e) {
                    Log.w(TAG,"downloadFile(2): i="+i+" "+e+" @ "+urlDownload);
                    mCallDownload = null;//gc
                    // Only the last attempt returns the error. Earlier attempts fall out of the
                    // try, run the finally, nap 2 s and loop again.
                    if (i >= maxRetry) {
                        return new ItemResult(e);
                    }
                } catch (SocketException e) {
                    Log.w(TAG,"downloadFile(2): i="+i+" "+e+" @ "+urlDownload);
                    mCallDownload = null;//gc
                    if (i >= maxRetry) {
                        return new ItemResult(e);
                    }
                } catch (SSLException e) {
                    Log.w(TAG,"downloadFile(2): i="+i+" "+e+" @ "+urlDownload);
                    mCallDownload = null;//gc
                    if (i >= maxRetry) {
                        return new ItemResult(e);
                    }
                } catch (Exception e) {
                    Log.w(TAG,"downloadFile(2): i="+i+" "+e+" @ "+urlDownload);
                    mCallDownload = null;//gc
                    if (!running) {//force dispatch stop
                        Log.d(TAG,"downloadFile(2): Cancel! "+urlDownload);
                        return new ItemResult(0);//valid but no effect
                    }
                    return new ItemResult(e);
                } finally {
                    res.close();
                    if (fos != null) {
                        try { fos.close(); } catch (IOException e) { Log.w(TAG,"downloadFile(2): "+e); }
                    }
                }
                takeRunningNap(2000);//wait retry
            }
            // The loop also ends when running clears during a retry nap. That case is reported as
            // an empty success, not as a failure.
            if (!running) {//force dispatch stop
                Log.d(TAG,"downloadFile(3): Cancel! "+urlDownload);
                return new ItemResult(0);//valid but no effect
            }
            IOException e = new ConnectException("Retry failure! "+urlDownload);
            Log.w(TAG,"downloadFile(3): Retry failure! "+urlDownload);
            return new ItemResult(e);
        }
        /**
         * The path must lie inside resRoot (FileHandler.isInside). An empty resRoot accepts every
         * path, and a path that cannot be resolved is rejected.
         */
        private boolean isInsideRoot(String path)
        {
            // copyFile and downloadFile call this before any write, so a target outside resRoot
            // yields an IOException result and nothing is written.
            String root = task.cmsConfig.resRoot;
            if (TextUtils.isEmpty(root)) return true;
            try {
                return FileHandler.isInside(new File(root), new File(path));
            } catch (IOException e) {
                Log.w(TAG,"isInsideRoot(): "+e.getMessage());
                return false;
            }
        }
        /**
         * Result of one copy or transfer. exception is never null, because a success carries a
         * placeholder, so callers can test it with instanceof without a null check. A failure
         * always has size 0.
         */
        private class ItemResult {
            public final boolean success;
            public final long size;
            public final Exception exception;
            protected ItemResult(long size) {
                this.success = true;
                this.size = size;
                this.exception = new Exception("None");
            }
            protected ItemResult(Exception e) {
                this.success = false;
                this.size = 0;
                this.exception = (e==null?new Exception("None"):e);
            }
        }

        /**
         * Polls HEAD on both URLs until the CDN's Last-Modified and Content-Length equal the
         * source's. Each round that does not match takes 5000 from the budget. With 10000: the
         * first miss leaves 5000 and naps, the second leaves 0 and naps, the third reaches -5000
         * and exits, so three HEAD pairs and false. A budget of 0 or less becomes 1, which allows
         * a single round.
         */
        private boolean waitHostSync(String httpSrc, String httpCdn, long maxTimeout)
        {
            if (TextUtils.isEmpty(httpSrc) || TextUtils.isEmpty(httpCdn)) {
                return false;//invalid host
            }
            if (httpSrc.equals(httpCdn)) {
                return true;//same
            }
            if (maxTimeout <= 0) {
                maxTimeout = 1;
            }
            while (running && maxTimeout >= 0) {
                Headers headsSrc = getHostHeaders(httpSrc);
                Headers headsCdn = getHostHeaders(httpCdn);
                // Failed HEAD requests give empty Headers, so get() returns null. A missing source
                // value counts as the source not being ready yet, and a null CDN value makes
                // equalsIgnoreCase false.
                String timestampSrc = headsSrc.get("Last-Modified");
                String lengthSrc = headsSrc.get("Content-Length");
                String timestampCdn = headsCdn.get("Last-Modified");
                String lengthCdn = headsCdn.get("Content-Length");
                if (TextUtils.isEmpty(timestampSrc) || TextUtils.isEmpty(lengthSrc)) {
                    // When the source has no headers, the nap runs even if the budget has just
                    // gone negative. The loop then exits on its next check.
                    maxTimeout -= 5000;//continue source-sync
                    takeRunningNap(5000);
                } else if (timestampSrc.equalsIgnoreCase(timestampCdn)
                        && lengthSrc.equalsIgnoreCase(lengthCdn)) {
                    return true;//in sync
                } else {
                    maxTimeout -= 5000;//continue cdn-sync
                    if (maxTimeout >= 0) {
                        Log.w(TAG, "waitHostSync(): " + timestampSrc + ", " + lengthSrc
                                + " << " + timestampCdn + ", " + lengthCdn + "; " + httpSrc + " << " + httpCdn);
                        takeRunningNap(5000);
                    }
                }
            }
            // A stop and a timeout both return false. Callers then keep the direct URL.
            if (!running) {
                Log.d(TAG,"waitHostSync(): Cancel! "+httpSrc+" << "+httpCdn);
                return false;//busy
            }
            Log.w(TAG,"waitHostSync(): Timeout! "+httpSrc+" "+httpCdn);
            return false;//no sync
        }

        /**
         * Returns the Content-MD5 value from a HEAD request, or "" when the header is missing or
         * the request failed. The value is compared unchanged with getFileMD5's Base64 string.
         */
        private String getHostMD5(String httpUrl)
        {
            Headers heads = getHostHeaders(httpUrl);
            String md5Base64 = heads.get("Content-MD5");
            if (md5Base64 == null) md5Base64 = "";
            return md5Base64;
        }

        /**
         * Sends a HEAD request through the shared call field, so it can be cancelled like a
         * download. Any error, including a null or bad URL, gives an empty Headers, so callers see
         * null values rather than an exception.
         */
        private Headers getHostHeaders(String httpUrl)
        {
            try {
                Request req = new Request.Builder().url(httpUrl).head().build();
                mCallDownload = mHttpClient.newCall(req);
                Response res = mCallDownload.execute();//okHttp
                // The headers remain readable on the Response after close(), because close()
                // releases only the body.
                res.close();
                mCallDownload = null;//gc
                return res.headers();
            } catch (NullPointerException e) {
                Log.w(TAG,"getHostHeaders(): "+e+" @ "+httpUrl);
            } catch (IllegalArgumentException e) {
                Log.w(TAG,"getHostHeaders(): "+e+" @ "+httpUrl);
            } catch (IOException e) {
                Log.w(TAG,"getHostHeaders(): "+e+" @ "+httpUrl);
            } catch (IllegalStateException e) {
                Log.w(TAG,"getHostHeaders(): "+e+" @ "+httpUrl);
            }
            return new Headers.Builder().build();
        }
        /***********************************************************************/
        private boolean wrapDphXml(String xmlPath)
        {
            if (xmlPath == null) {
                Log.w(TAG,"wrapDphXml(): Null xml path!");//invalid file
                return false;
            }
            String strTag = XmlHandler.getMarkup("android_received_timestamp", DispatchSetup.createReceivedTimestamp());
            String strData = strTag + FileHandler.loadText(xmlPath);
            String strXml = XmlHandler.enclose(strData,"root");
            return FileHandler.save(xmlPath,strXml);
        }

        /**
         * Fills in video durations for the media listed in a playlist XML, in whole seconds taken
         * from the files under mediaPath. An entry that repeats an earlier file name reuses that
         * entry's duration instead of reading the video again. Non-video entries and videos whose
         * duration cannot be read are skipped.
         */
        private boolean wrapPlaylistXml(String xmlPath, String mediaPath)
        {
            List<MediaInfo> media = MediaInfo.parseFile(xmlPath);
            if (media.size() <= 0) return false;//nothing to do
            if (mediaPath == null) {
                Log.w(TAG,"wrapPlaylistXml(): Invalid media "+mediaPath);
                return false;
            }
            for (int j=0; running && j<media.size(); j++) {
                MediaInfo ma = media.get(j);
                if (ma.type != EnumMediaType.VIDEO) {
                    continue;//only videos need a duration
                }
                boolean isSorted = false;
                // Scans earlier entries for the same file name. Because updates are stored back
                // into the list, a repeat picks up a duration computed earlier in this call.
                for (int k=0; running && k<j; k++) {
                    MediaInfo mb = media.get(k);
                    if (ma.fileName.equals(mb.fileName)) {//duplicate video
                        isSorted = true;//reuse earlier duration
                        // Only the in-memory list is updated for a repeat. No separate
                        // wrapVideoData call is made for it.
                        media.set(j,ma.getBuilder().setDuration(mb.duration).create());
                        break;
                    }
                }
                if (!isSorted) {
                    String filePath = mediaPath+"/"+ma.fileName;
                    // The path is built by joining mediaPath and fileName with a slash. A duration
                    // of zero or less marks a video that could not be read, and the entry is left
                    // unchanged.
                    long msDuration = VideoUtil.parseDuration(filePath);
                    if (msDuration <= 0) {
                        Log.w(TAG, "wrapPlaylistXml(): Invalid media "+filePath);//invalid video
                        continue;
                    }
                    // Rounds up to whole seconds: 12001 ms gives 13 and 12000 ms gives 12. The
                    // result is narrowed to int for setDuration.
                    long secDuration = (long) Math.ceil(msDuration / 1000.0);
                    media.set(j,ma.getBuilder().setDuration((int)secDuration).create());
                    if (MediaInfo.wrapVideoData(xmlPath,media.get(j))) {//updated
                        Log.i(TAG, "wrapPlaylistXml(): " + xmlPath + " << " + media.get(j));
                    }
                }
            }
            return false;
        }
    }
}
