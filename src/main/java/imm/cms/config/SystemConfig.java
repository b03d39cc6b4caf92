/*
 * Supplies settings that are not tied to client business logic: the device identifier, file paths
 * under the app's private files directory, and fixed local interaction ports. init must run with a
 * non-null Context before the path getters return anything other than "". Both identifier methods
 * need no Context.
 */
package imm.cms.config;

import android.content.Context;

import imm.utils.AndroidUtil;

import java.util.UUID;

/**
 * 全局配置(与客户端业务无关)
 */
public class SystemConfig {
	private static final String TAG = "SystemConfig";

	/**
	 * Stays null until init succeeds, and every path getter checks it first.
	 */
	private static Context CONTEXT;
	public static void init(Context context) {
		if (context == null)
			throw new RuntimeException("Null Context");
		CONTEXT = context;
	}

	/**
	 * 客户端唯一ID
	 */
	public static String getClientID() {
		// case 1. Try get MAC(:)
		String deviceId = AndroidUtil.getMacAddress();
		// A MAC of "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". When no MAC is available, the
		// AndroidUtil unique ID is uppercased and returned as is.
		if (deviceId == null || deviceId.isEmpty()) {
			// case 2. Fall back to AndroidUtil.getUniqueID()
			deviceId = AndroidUtil.getUniqueID();
			deviceId = deviceId.toUpperCase();
		} else {
			deviceId = deviceId.toUpperCase().replace(":", "");
		}
		return deviceId;
	}

	// 32 characters: MAC (only if it has 12 hex digits) followed by a random UUID
	public static String getClientIDv2() {
		String mac = AndroidUtil.getMacAddress();
		// A new random UUID is drawn on every call, so this ID changes between calls unless the
		// caller stores it. With its dashes removed, a UUID is exactly 32 hex characters.
		String tUUID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

		if (mac == null) mac = "";
		else mac = mac.toUpperCase().replace(":", "");

		// Only a 12-character MAC is used, which takes up 12 of the 32 characters and leaves 20
		// for the UUID; otherwise the result is the 32 UUID characters alone.
		if (mac.length() != 12) mac = "";

		return (mac + tUUID.substring(0, 32 - mac.length()));
	}

	protected static String getFilePath(String fileName) {
		// Returns "" before init or for an empty name. Names containing "/", such as the log and
		// screenshot entries, resolve to subdirectories of the files directory.
		if (CONTEXT == null || fileName == null || fileName.isEmpty()) return "";
		return CONTEXT.getFilesDir().getPath() + "/" + fileName;
	}

	protected static String getFilesPath() {
		if (CONTEXT == null) return "";
		return CONTEXT.getFilesDir().getPath();
	}

	private static final String CFG_CMS_SERVER_DISPATCH         = "cms_server_dispatch.xml";
	public static String getCmsServerDispatchConfigPath() {
		return getFilePath(CFG_CMS_SERVER_DISPATCH);
	}

	private static final String CFG_CMS_SERVER_INTERRUPT        = "cms_server_interrupt.xml";
	public static String getCmsServerInterruptConfigPath() {
		return getFilePath(CFG_CMS_SERVER_INTERRUPT);
	}

	private static final String CFG_CMS_SERVER_UPGRADE_HEADERS  = "cms_server_upgrade.headers";
	public static String getCmsServerUpgradeHeaders() {
		return getFilePath(CFG_CMS_SERVER_UPGRADE_HEADERS);
	}

	private static final String CFG_CMS_SERVER_UPGRADE_SOURCE   = "cms_server_upgrade.source";
	public static String getCmsServerUpgradeSource() {
		return getFilePath(CFG_CMS_SERVER_UPGRADE_SOURCE);
	}

	private static final String CMS_CLIENT_CURRENT_LOG          = "log/android/current.log";
	public static String getCmsClientCurrentLog() {
		return getFilePath(CMS_CLIENT_CURRENT_LOG);
	}

	private static final String CMS_CLIENT_SCREENSHOT           = "screenshot/DevScreenshot.png";
	public static String getCmsClientScreenshot() {
		return getFilePath(CMS_CLIENT_SCREENSHOT);
	}

	public static class Interaction {
		/**
		 * PROTOCOL_HTTP_PORT is the same 8085 that appears in this local base URL, so a change to
		 * either must be matched in the other.
		 */
		public static final String LOCALHOST                 = "http://127.0.0.1:8085/";
		public static final int PROTOCOL_HTTP_PORT           = 8085;
		public static final int PROTOCOL_WS_PORT             = 8087;
		public static final int PROTOCOL_UDP_PORT            = 8083;
		public static final String PROTOCOL_UDP_KEY          = "IMM";
		/**
		 * 300000 ms is five minutes.
		 */
		public static final int PROTOCOL_WS_TIMEOUT          = 300000/*ms*/;
	}

}
