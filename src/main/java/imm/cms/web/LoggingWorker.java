/*
 * Appends serialized CSV records to per-day log files on a background HandlerThread. append checks
 * its arguments, wraps the record with the current time and a destination directory in a
 * DataHolder, and posts it to CSVLogger. CSVLogger writes one line per record to
 * destPath/yyyyMMdd.log and reports the outcome through the optional Callback. Writes run one at a
 * time in posting order on the single thread. stop discards queued records and quits the thread,
 * after which the handler no longer processes posted messages.
 */
package imm.cms.web;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import imm.cms.logging.CSVLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingWorker {

    public final String TAG;

    private final HandlerThread mHandlerThread;

    // A Handler to interface with CSVLogger for the logging data
    private final Handler mLoggingHandler;

    public static final String EXTENSION = ".log";
    public static String getDateFromTimestamp(final long timestamp) {
        // Formats in the default time zone to an eight-digit year-month-day name plus .log, so all
        // records stamped on one local day share one file.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(timestamp)) + EXTENSION;
    }

    public LoggingWorker(final String tag) {
        TAG = getClass().getSimpleName() + "." + tag + "@" + Integer.toHexString(hashCode());

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        mLoggingHandler = new Handler(mHandlerThread.getLooper(), new CSVLogger());
    }

    public void append(final String destPath, final CSVLog.Serialization log) {
        if(destPath == null || log == null) {
            Log.w(TAG, "append(): Invalid parameter! destPath=" + destPath + ", log=" + log);
            return;
        }

        // The timestamp is taken when the record is posted, not when it is written, so a record
        // queued just before midnight still lands in that day's file.
        final DataHolder holder = DataHolder.Builder.newInstance()
                .resetTimestamp()
                .setDestPath(destPath)
                .setData(log)
                .create();
        mLoggingHandler
                .obtainMessage(CSVLogger.MSG_DATA_HOLDER, holder)
                .sendToTarget();
    }

    private Callback mCallback;
    public void setCallback(final Callback callback) {
        this.mCallback = callback;
    }

    public void stop() {
        // Remove delayed message while stop.
        mLoggingHandler.removeCallbacksAndMessages(null);

        // Quit the Logging Thread
        if (mHandlerThread.isAlive()) {
            mHandlerThread.quit();
        }
    }

    /**
     * Immutable record handed from the caller's thread to the logging thread; destPath names a
     * directory, not a file.
     */
    private static class DataHolder {
        public final long timestamp;
        public final String destPath;
        public final CSVLog.Serialization data;

        public static class Builder {
            /**
             * Defaults to the builder's creation time; resetTimestamp reads the clock again.
             */
            private long timestamp = System.currentTimeMillis();
            private String destPath = "";
            private CSVLog.Serialization data;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {}

            public Builder resetTimestamp() {
                timestamp = System.currentTimeMillis();
                return this;
            }

            public Builder setDestPath(final String destPath) {
                this.destPath = destPath == null ? "" : destPath;
                return this;
            }

            public Builder setData(final CSVLog.Serialization data) {
                this.data = data;
                return this;
            }

            public DataHolder create() {
                return new DataHolder(this);
            }
        }

        private DataHolder(final Builder builder) {
            this.timestamp = builder.timestamp;
            this.destPath = builder.destPath;
            this.data = builder.data;
        }
    }

    /**
     * Both methods run on the logging thread, not the thread that called append.
     */
    public interface Callback {
        void onAppended(final DataHolder holder);
        void onException(final DataHolder holder);
    }

    private class CSVLogger implements Handler.Callback {

        /**
         * Message to log a CSV line to the log file.
         */
        public static final int MSG_DATA_HOLDER = 4096;

        /**
         * Designed for CSV.
         * @return true if handled.
         */
        @Override
        public boolean handleMessage(Message msg) {
            if(msg == null) return false;

            // Only messages with the right code and a DataHolder payload are consumed; anything
            // else returns false and falls through to the Handler.
            if (msg.what == MSG_DATA_HOLDER && msg.obj instanceof DataHolder) {

                handleDataHolder((DataHolder) msg.obj);
                return true;

            }

            return false;
        }

        private void handleDataHolder(final DataHolder holder) {
            final File logFile = new File(holder.destPath);

            if(!logFile.exists()) {
                Log.i(TAG, "handleDataHolder(): create " + logFile.getAbsolutePath());

                // mkdirs also creates missing parent directories; its result is ignored, so a
                // failure shows up as a FileNotFoundException when the file is opened.
                logFile.mkdirs();
            }

            FileOutputStream writer = null;
            boolean result = false;

            try {
                final File file = new File(holder.destPath, getDateFromTimestamp(holder.timestamp));

                // Append if the file exists
                writer = new FileOutputStream(file, file.exists());

                // Output Entry
                writer.write(holder.data.toCSV().getBytes());

                // Ends line and append
                writer.write('\r'); // Carriage Return
                writer.write('\n');

                writer.flush();
                writer.close();

                result = true;
            } catch (FileNotFoundException e) {
                Log.w(TAG, "handleDataHolder(): " + e);
            } catch (SecurityException e) {
                Log.w(TAG, "handleDataHolder(): " + e);
            } catch (IOException e) {
                Log.w(TAG, "handleDataHolder(): " + e);
            }

            // Covers the case where an exception was thrown before the close inside the try.
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.w(TAG, "handleDataHolder(): " + e);
                }
            }
            // Fires once per record: onAppended after a complete write, onException after any
            // caught failure; with no callback set, nothing is reported.
            if(mCallback != null && result) {
                mCallback.onAppended(holder);
            } else if(mCallback != null) {
                mCallback.onException(holder);
            }
        }
    }
}
