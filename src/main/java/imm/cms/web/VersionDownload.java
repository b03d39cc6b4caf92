package imm.cms.web;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import imm.cms.config.AtCmsConfig;
import imm.cms.config.SystemConfig;
import imm.cms.info.cmd.UpgradeCfg;
import imm.utils.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * single thread to check download new firmware version.
 * 
 */
public class VersionDownload {
	public interface Callback {
		/**
		 * Get the list of all new Android apk or new setup property indicators of fonts.
		 * @param admin system upgrade configs in new firmware.
		 */
		public void onGotApps(UpgradeCfg.PSAdmin admin);

		public void onGotApps(List<String> apks);

		/**
		 * Hide or clean up all installed fonts.
		 */
		public void onRemoveFonts();

		/**
		 * Get the list of font files.
		 * @param admin system upgrade configs in new firmware.
		 */
		public void onGotFonts(UpgradeCfg.PSAdmin admin);

		/**
		 * Download skipped as it repeats the previous one.
		 */
		public void onCancel(String url);

		/**
		 * Error information for tracing.
		 * @param e
		 */
		public void onFailure(Exception e);
	}

	/**
	 * Wrapper of all parameters.
	 */
	public static class Task {
		public final AtCmsConfig cmsConfig;

		public final String url;

		private Task(Task.Builder builder) {
			this.cmsConfig = builder.cmsConfig;

			this.url = builder.url;
		}

		public String toString() {
			return STAG + "." + this.getClass().getSimpleName()
					+ " {zip=" + cmsConfig.resUpgradeZip
					+ " url=" + url + "}";
		}

		public static class Builder {
			private AtCmsConfig cmsConfig = AtCmsConfig.Builder.newInstance()
					.create();

			private String url = "";

			private Builder() {
			}

			public static Builder newInstance() {
				return new Builder();
			}

			public Task create() {
				return new Task(this);
			}

			public Task.Builder set(AtCmsConfig cfg) {
				this.cmsConfig = (cfg == null ? AtCmsConfig.Builder
						.newInstance()
						.create() : cfg);
				return this;
			}

			public Task.Builder setUrl(String bootUrl) {
				this.url = (bootUrl == null) ? "" : bootUrl;
				return this;
			}
		}
	}

	private static final String STAG = VersionDownload.class.getSimpleName();
	private static VersionDownload INSTANCE;

	private static final int MSG_START_DOWNLOAD = 4096;
	private static final int VALUE_DOWNLOAD_THREAD_DELAY = 2000;

	public static VersionDownload getInstance() {
		if (INSTANCE == null)
			INSTANCE = new VersionDownload();

		return INSTANCE;
	}

	private final String TAG = this.getClass().getSimpleName()
			+ "@" + Integer.toHexString(this.hashCode());

	private final HandlerThread mHandlerThread = new HandlerThread(TAG);
	private final Handler mHandler;
	private final VersionDownload.HandlerTask mHandlerTask;

	private Callback listener;

	private VersionDownload() {
		mHandlerThread.start();
		this.mHandlerTask = new HandlerTask();
		this.mHandler = new Handler(mHandlerThread.getLooper(), mHandlerTask);
	}

	public void setCallback(Callback cb) {
		this.listener = cb;
	}

	/**
	 * Start the download in the handler thread after a 2 sec delay.
	 * 
	 * @param task
	 */
	public void start(VersionDownload.Task task) {
		mHandler.removeMessages(MSG_START_DOWNLOAD);
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(MSG_START_DOWNLOAD, task),
				VALUE_DOWNLOAD_THREAD_DELAY);
	}

	/**
	 * Stop all downloading threads if any.
	 */
	public void stop() {
		mHandler.removeMessages(MSG_START_DOWNLOAD);
		mHandlerTask.stop();
	}

	private class HandlerTask implements Handler.Callback {

		private static final long TIMEOUT_CONNECT = 1000 * 10;
		private static final long TIMEOUT_WRITE = 1000 * 10;
		private static final long TIMEOUT_READ = 1000 * 10;

		private final OkHttpClient mHttpClient = (new OkHttpClient.Builder())
				.connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
				.writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
				.readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
				.build();

		public HandlerTask() {
		}

		/**
		 * Check all download requests.
		 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
		 */
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_START_DOWNLOAD:
					handleDownload((Task) msg.obj);
					break;
			}

			return false;
		}

		/**
		 * Get bytes from the remote system upgrade server.
		 * @param task
		 */
		private void handleDownload(VersionDownload.Task task) {
			// remote headers carry content-length and last-modified
			if (!handleGetRemoteHeaders(task)) {
				Log.w(TAG, "handleDownload(): Get remote header failure! "
						+ task.url);

				if (listener != null)
					listener.onFailure(
							new Exception("Get remote header failure! "
									+ task.url));

				return;
			}

			// NULL LocalHeaders means no previous download record
			handleGetLocalHeaders();

			// should terminate repeat updating
			if (isRepeatedDownload(task)) {
				Log.w(TAG, "handleDownload(): Repeated upgrade! "
						+ task.url);

				// should not stop current running task.
				if (listener != null)
					listener.onCancel(task.url);

				return;
			}

			// perform the remote data downloading
			if (!handleGetRemoteContent(task)) {
				Log.w(TAG, "handleDownload(): Failure to download "
						+ task.url);

				if (listener != null)
					listener.onFailure(
							new Exception("Failure to download "
									+ task.url));

				return;
			}

			// put address
			FileHandler.save(SystemConfig.getCmsServerUpgradeSource(), task.url);

			// save HTTP headers into the default file
			FileHandler.save(SystemConfig.getCmsServerUpgradeHeaders(),
					mRespHeaders.headers().toString());

			// Explode upgrade.zip
			FileHandler.delete(task.cmsConfig.resUpgrade);

			FileHandler.createFolder(task.cmsConfig.resUpgrade);

			FileHandler.unZip(
					task.cmsConfig.resUpgradeZip,
					task.cmsConfig.resUpgrade);

			// parse upgrade configuration file
			UpgradeCfg.PSAdmin admin = UpgradeCfg.PSAdmin.parseFile(task.cmsConfig.resUpgradePSAdmin);

			// parse upgrade resources according to the configuration file
			UpgradeCfg.PSAdmin.Builder adminBuilder = UpgradeCfg.PSAdmin.Builder.newInstance();

			// construct new-apps package
			for (UpgradeCfg.PSAdmin.Task task1 : admin.getTasks()) {
				if (task1.fileName == null
						|| task1.fileName.isEmpty())
					continue;

				// assign absolute path
				File apk = new File(
						task.cmsConfig.resUpgrade,
						task1.fileName);
				if (!apk.isFile())
					continue;

				// formal collection
				adminBuilder.add(task1.getBuilder()
						.setFilePath(apk.getAbsolutePath())
						.create());
			}

			// construct new-fonts package
			for (UpgradeCfg.PSAdmin.Font font : admin.getFonts()) {
				if (font == null)
					continue;

				if (font.family == null || font.family.isEmpty())
					continue;

				if (font.file == null || font.file.isEmpty())
					continue;

				// assign absolute path
				File file = new File(
						task.cmsConfig.resUpgrade,
						font.file);
				if (!file.isFile())
					continue;

				// formal collection
				adminBuilder.add(font.getBuilder()
						.setFamily(font.family)
						.setFile(file.getAbsolutePath())
						.create());
			}

			UpgradeCfg.PSAdmin collected = adminBuilder.setFontsSetup(admin.fontsSetup)
					.create();

			// construct upgrade required applications
			if (collected.hasTask() && listener != null)
				listener.onGotApps(collected);
			else if (listener != null) {
				List<File> filesList = FileHandler.listFiles(
						task.cmsConfig.resUpgrade,
						"apk");

				List<String> pathList = new ArrayList<String>();
				for (File apk : filesList) {
					pathList.add(apk.getAbsolutePath());
				}

				listener.onGotApps(pathList);
			}

			// check whether fonts have to be removed?
			if (admin.isRemoveFonts() && listener != null)
				listener.onRemoveFonts();
			else if (admin.isUpgradeFonts() && listener != null)
				listener.onGotFonts(collected);
		}

		private Response mRespHeaders;
		private volatile Call mCallHeaders;

		/**
		 * Retrieving HTTP headers from remote server.
		 * 
		 * @param task
		 * @return false upon exception thrown.
		 */
		private boolean handleGetRemoteHeaders(VersionDownload.Task task) {
			try {
				final Request request1 = (new Request.Builder())
						.url(task.url)
						.head()
						.build();

				mCallHeaders = mHttpClient.newCall(request1);

				// blocking call
				mRespHeaders = mCallHeaders.execute();

				// cleanup
				mCallHeaders = null;

				return true;
			} catch (NullPointerException e) {
				Log.w(TAG, "handleGetRemoteHeaders(): " + e
						+ " @ " + task.url);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "handleGetRemoteHeaders(): " + e
						+ " @ " + task.url);
			} catch (IOException e) {
				Log.w(TAG, "handleGetRemoteHeaders(): " + e
						+ " @ " + task.url);
			} catch (IllegalStateException e) {
				Log.w(TAG, "handleGetRemoteHeaders(): " + e
						+ " @ " + task.url);
			}

			return false;
		}

		private volatile Call mCallDownload;

		/**
		 * Saving remote file into the zip file.
		 * 
		 * @param task
		 * @return false upon exception thrown.
		 */
		private boolean handleGetRemoteContent(VersionDownload.Task task) {
			Response response = null;
			try {
				final Request request1 = (new Request.Builder())
						.url(task.url)
						.build();

				mCallDownload = mHttpClient.newCall(request1);

				// blocking call
				response = mCallDownload.execute();

			} catch (NullPointerException e) {
				Log.w(TAG, "handleGetRemoteContent(1): " + e
						+ " @ " + task.url);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "handleGetRemoteContent(1): " + e
						+ " @ " + task.url);
			} catch (IOException e) {
				Log.w(TAG, "handleGetRemoteContent(1): " + e
						+ " @ " + task.url);
			} catch (IllegalStateException e) {
				Log.w(TAG, "handleGetRemoteContent(1): " + e
						+ " @ " + task.url);
			}

			if (response == null
					|| !response.isSuccessful()) {
				if (response != null)
					response.close();

				// cleanup
				mCallDownload = null;

				return false;
			}

			FileOutputStream output = null;
			try {
				File tmpZip = new File(task.cmsConfig.resUpgradeZip + ".tmp");
				File actualZip = new File(task.cmsConfig.resUpgradeZip);

				if (!tmpZip.getParentFile().exists())
					FileHandler.createFolder(tmpZip.getParentFile()
							.getAbsolutePath());

				InputStream input = response.body().byteStream();

				output = new FileOutputStream(tmpZip);

				byte[] buffer = new byte[2 * 1024];
				int byteCount = 0;
				while ((byteCount = input.read(buffer)) >= 0) {
					output.write(buffer, 0, byteCount);
				}
				output.flush();
				output.close();
				input.close();

				// hot swapping
				tmpZip.renameTo(actualZip);
			} catch (Exception e) {
				Log.w(TAG, "handleGetRemoteContent(2): " + e
						+ " @ " + task.url);

				if (output != null) {
					try {
						output.close();
					} catch (IOException e1) {
						Log.w(TAG, "handleGetRemoteContent(3): " + e1);
					}
				}
				response.close();

				// cleanup
				mCallDownload = null;

				return false;
			}

			// cleanup
			mCallDownload = null;

			return true;
		}

		private Headers mLocalHeaders;

		/**
		 * Loading saved HTTP headers from the local file.
		 * 
		 * @return false upon exception thrown.
		 */
		private boolean handleGetLocalHeaders() {
			try {
				List<String> headers = FileHandler
						.loadLines(SystemConfig
								.getCmsServerUpgradeHeaders());

				Headers.Builder builder = new Headers.Builder();

				for (String line : headers) {
					builder.add(line);
				}

				mLocalHeaders = builder.build();

				return true;
			} catch (NullPointerException e) {
				Log.w(TAG, "handleGetLocalHeaders(): " + e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "handleGetLocalHeaders(): " + e);
			}

			mLocalHeaders = null;

			return false;
		}

		/**
		 * Validate element pair of Last-Modified and Content-Length.
		 * 
		 * @param task
		 * @return true if the same download was already done.
		 */
		private boolean isRepeatedDownload(VersionDownload.Task task) {
			if (task.url == null
					|| mLocalHeaders == null
					|| mRespHeaders == null)
				return false;

			try {
				File zip = new File(task.cmsConfig.resUpgradeZip);

				// without file, should always do updating
				if (!zip.isFile() || !zip.exists())
					return false;
			} catch (SecurityException e) {
				Log.w(TAG, "isRepeatedDownload(): " + e);
			}

			// saved run-time url
			String urlAddr = "";
			List<String> urlLine = FileHandler.loadLines(SystemConfig
					.getCmsServerUpgradeSource());
			if (!urlLine.isEmpty()) {
				urlAddr = urlLine.get(0);
			}

			// saved HTTP headers
			String localLastModified = mLocalHeaders.get("Last-Modified");
			String localContentLength = mLocalHeaders.get("Content-Length");

			// current HTTP headers
			String respLastModified = mRespHeaders.header("Last-Modified");
			String respContentLength = mRespHeaders.header("Content-Length");

			if (urlAddr.equals(task.url)
					&& !TextUtils.isEmpty(localLastModified)
					&& !TextUtils.isEmpty(localContentLength)
					&& localLastModified.equals(respLastModified)
					&& localContentLength.equals(respContentLength))
				return true;

			return false;
		}

		/**
		 * Stop http client to break blocking session.
		 */
		private void stop() {
			final Call callHeaders = mCallHeaders;
			if (callHeaders != null) {
				if (!callHeaders.isCanceled()) {
					Log.w(TAG, "stop(): Repeat checking! "
							+ callHeaders.request().url());

					callHeaders.cancel();
				}

				mCallHeaders = null;
			}

			final Call callDownload = mCallDownload;
			if (callDownload != null) {
				if (!callDownload.isCanceled()) {
					Log.w(TAG, "stop(): Download task! "
							+ callDownload.request().url());
					callDownload.cancel();
				}

				mCallDownload = null;
			}
		}
	}
}
