/*
 * Uploads one screenshot file to a CMS server as a multipart form POST on a new background thread,
 * one upload at a time. start() refuses a new task while mUploadTask is set. The UploadTask
 * runnable checks the URL, client ID and source, posts the file and reports through the shared
 * mCallback. It clears mUploadTask on each path shown, so the worker can accept the next task.
 * stop() cancels the HTTP call in flight from the caller's thread.
 */
package imm.cms.web;

import android.util.Log;
import android.webkit.URLUtil;

import imm.utils.FileHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP form to upload screenshot image file to the specified CMS administration server.
 * 
 */
public class UploadScreenshotWorker {

	/**
	 * Error message transmission.
	 */
	public interface Callback {
		public void onFinish();
		
		public void onStart();

		public void onException(Exception e);

		/**
		 * Used for failures tied to a running task, such as I/O errors or non-2xx replies; the
		 * one-argument form reports validation and busy errors.
		 */
		public void onException(Task task, Exception e);

		public void onUploaded(Task task, Object clientConfig);
	}

	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes, applied to connect, write and read alike.
	 */
	private static final long TIMEOUT_CONNECT = 1000 * 60 * 5;
	private static final long TIMEOUT_WRITE = 1000 * 60 * 5;
	private static final long TIMEOUT_READ = 1000 * 60 * 5;

	private final class UploadTask implements Runnable {
		/**
		 * Set at the start of run() and cleared by stop() or after upload; volatile because stop()
		 * is called from another thread.
		 */
		private volatile boolean bRunning = false;

		private final OkHttpClient mHttpClient;
		private final Task task;

		/**
		 * Written by the upload thread and read by stop() on the caller's thread, hence volatile.
		 */
		private volatile Call mHttpCall;

		protected UploadTask(Task task) {
			this.task = task;
			this.mHttpClient = (new OkHttpClient.Builder())
					.connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
					.writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
					.readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
					.build();
		}

		/**
		 * Send upload command to the CMS.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			bRunning = true;

			// sanity check
			if (!URLUtil.isNetworkUrl(task.destUrl)) {
                if (mCallback != null)
                	mCallback.onException(new IllegalArgumentException(
                			"Invalid destination! " + task.destUrl));
                
                // Clearing the busy marker before returning lets isBusy() report idle and start()
                // accept the next task.
                mUploadTask = null;
				return;
			}
			
			// sanity check
			if (task.clientID.isEmpty()) {
				if (mCallback != null)
                	mCallback.onException(new IllegalArgumentException(
                			"Invalid clientID! " + task.clientID));
				
                mUploadTask = null;
				return;
			}
			
            // A false result aborts with an invalid-source error, so onStart and onFinish are not
            // called for this task.
            if (!FileHandler.save(task.sourcePath, task.sourceFD)) {
                if (mCallback != null)
                	mCallback.onException(new IllegalArgumentException(
            				"Invalid source! " + task));
            	
                mUploadTask = null;
            	return;
            }

            if (mCallback != null)
            	mCallback.onStart();
			

			// run
			upload(task);
			
			// onFinish is reached only on this path, after upload() has already reported success
			// or failure.
			bRunning = false;
			
			mUploadTask = null;
			if (mCallback != null)
				mCallback.onFinish();
		}

		/**
		 * Stop running task.
		 */
		public void stop() {
			bRunning = false;

			if (mHttpCall != null && !mHttpCall.isCanceled())
				mHttpCall.cancel();
		}

		/**
		 * Deliver image file to the specified CMS server.
		 * 
		 * @param task
		 * @return true if the post message is successful.
		 */
		private boolean upload(final UploadScreenshotWorker.Task task) {
			final File infile = new File(task.sourcePath);
			// A single form part named PART_FILE carries the file bytes as octet-stream, with the
			// file's base name as filename.
			final RequestBody requestBody = new UploadMultipartBody.Builder()
					.setType(UploadMultipartBody.FORM)
					.addFormDataPart(
							PART_FILE,
							infile.getName(),
							RequestBody.create(
									MediaType.parse("application/octet-stream"),
									infile)).build();
			final Request request1 = new Request.Builder()
					.url(task.destUrl)
					.addHeader("Cache-Control", "no-cache")
					.post(requestBody)
					.build();
			
			Response response = null;
			try {
				mHttpCall = mHttpClient.newCall(request1);
				// If stop() ran before the call object existed, the call is cancelled here, so
				// execute() throws IOException and the failure goes to onException(task, e).
				if (!bRunning)
					mHttpCall.cancel();
				response = mHttpCall.execute();
				// Only the status code is read after this, so the response is closed at once.
				response.close();
			} catch (IOException e) {
				if (mCallback != null)
					mCallback.onException(task, e);

				return false;
			}

			// isSuccessful() is true for 2xx codes; onUploaded receives an empty string as the
			// client config.
			if (response.isSuccessful()) {
				if (mCallback != null)
					mCallback.onUploaded(task, "");
								
				return true;
			}

			if (mCallback != null)
				mCallback.onException(task, new IllegalStateException(
						"HTTP Failure!"));

			return false;
		}

		/**
		 * Blocking takes a quick nap.
		 * 
		 * @param millisecond
		 */
		@SuppressWarnings("unused")
		private void takeNap(long millisecond) {
			if (millisecond <= 0)
				return;

			try {
				Thread.sleep(millisecond);
			} catch (InterruptedException e) {
				Log.w(TAG,
						"takeNap(): " + e);
			}
		}

		/**
		 * Blocking takes a quick nap but may return if task is cancel.
		 * 
		 * @param millisecond
		 */
		@SuppressWarnings("unused")
		private void takeRunningNap(long millisecond) {
			if (millisecond <= 0)
				return;

			long m = 0;

			// Sleeps in 100 ms steps while bRunning holds, rounding down: for 250 ms, m becomes
			// 100 and 200, then 300 exceeds 250, giving two naps, 200 ms.
			while (bRunning && (m += 100) <= millisecond)
				takeNap(100);
		}
	}

	/**
	 * Wrapper of all parameters.
	 */
	public static class Task {
		public final FileDescriptor sourceFD;
		public final String sourcePath;
		
        public final String destUrl;
		public final String clientID;
		
		/**
		 * The Builder swaps null for "" or a new FileDescriptor, so no field here is null and
		 * run() can call isEmpty() directly.
		 */
		private Task(UploadScreenshotWorker.Task.Builder builder) {
			this.sourceFD = builder.sourceFD;
			this.sourcePath = builder.sourcePath;
			
			this.destUrl = builder.destUrl;
			this.clientID = builder.clientID;
		}
		
		@Override
		public String toString() {
			return "{source=" + sourcePath 
					+ ", dest=" + destUrl
					+ ", client=" + clientID + "}";
		}
		
		public static class Builder {
			private FileDescriptor sourceFD = new FileDescriptor();
			private String sourcePath = "";
			
			private String destUrl = "";
			private String clientID = "";
			
			private Builder() {
			}

			public static Builder newInstance() {
				return new Builder();
			}
			
			public UploadScreenshotWorker.Task create() {
				return new UploadScreenshotWorker.Task(this);
			}
			
			public UploadScreenshotWorker.Task.Builder setClientID(String clientID) {
				this.clientID = (clientID == null) ? "" : clientID;
				
				return this;
			}

			public Builder setDestUrl(String url) {
				this.destUrl = (url == null) ? "" : url;
				return this;
			}
			
			public UploadScreenshotWorker.Task.Builder setSource(FileDescriptor fd) {
				this.sourceFD = (fd == null ? new FileDescriptor() : fd);
				return this;
			}
			
			public UploadScreenshotWorker.Task.Builder setSourceFile(String path) {
				this.sourcePath = (path == null) ? "" : path;				
				return this;
			}
		}
	}

	// tag for log messages
	public final String TAG;
	
	// constants
	private static final String PART_FILE = "file";
	
	// status
	private UploadTask mUploadTask;

	// callback to page
	private Callback mCallback;

	public UploadScreenshotWorker(String name) {
		// Combines class name, the given name and the hash code in hex, such as
		// "UploadScreenshotWorker.main@1a2b3c".
		TAG = getClass().getSimpleName()
				+ "." + name
				+ "@" + Integer.toHexString(this.hashCode());
	}

	/**
	 * Reject new task while busy.
	 */
	public boolean isBusy() {
		// True from start() until the task's run() clears the field.
		return (mUploadTask != null);
	}

	/**
	 * Register callback handler.
	 * @param callback
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	/**
	 * Run task in a separated thread.
	 * @param task
	 */
	public void start(UploadScreenshotWorker.Task task) {
		// blocking while busy
		if (mUploadTask != null) {
			// The new task is dropped, not queued.
			if (mCallback != null)
				mCallback.onException(new IllegalStateException(
						"Cancel! Now busy! " + mUploadTask));

			return;
		}

		// The field is set before the thread starts, so a second start() right after already sees
		// the worker as busy.
		mUploadTask = new UploadTask(task);
		(new Thread(mUploadTask)).start();
	}

	/**
	 * Stop the task.
	 */
	public void stop() {
		// A local copy is taken because the upload thread may null the field between the check and
		// the call.
		final UploadTask uploadTask = mUploadTask;
		if (uploadTask != null)
			uploadTask.stop();
	}

}
