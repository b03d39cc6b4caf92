/*
 * Holds the client's server, MQTT, application and resource-path settings as one immutable object
 * that is built only through the nested Builder. Builder setters collect raw values, turning null
 * strings into empty ones and logging and dropping ports that PatternUtil refuses. create() passes
 * the builder to the private constructor, which copies the values and derives every resource path
 * from the two root directories. getBuilder() turns a finished config back into a pre-filled
 * Builder, so a caller changes one setting by copying, editing and creating a new instance.
 */
package imm.cms.config;

import android.util.Log;

import imm.utils.data.PatternUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * CMS客户端配置信息
 */
public class AtCmsConfig {
	private static final String STAG = "AtCmsConfig";
	/**
	 * Each instance gets its own tag with its identity hash, so toString output tells configs
	 * apart. Builder logs with the static STAG because a static nested class has no enclosing
	 * instance to read TAG from.
	 */
	private final String TAG = getClass().getSimpleName() +  "@" + Integer.toHexString(hashCode());

	// host settings
	public final String hostUrl;
	public final String hostScheme;
	public final String hostName;
	public final int hostPort;

	// MQTT settings
	public final int mqttPort;        // 端口
	public final String clientID;

	// application settings
	public final String appVersion;           // 应用版本(Application)
	public final String appDescription;       // 应用描述(Application)
	/**
	 * Kept private and copied both in the constructor and in getVersionTrackApps, so neither the
	 * builder nor any caller can change the list after create().
	 */
	private final List<String> verTrackPackages; // 版本跟踪的应用包名列表

	// resource root ({ResourceRoot})
	public final String resRoot;

	public final String resDownload;                  // {ResourceRoot}/Downloads
	public final String resDownloadDphXml;            // {ResourceRoot}/Downloads/dph.xml
	public final String resDownloadProgram;           // {ResourceRoot}/Downloads/program
	public final String resDownloadPlaylist;          // {ResourceRoot}/Downloads/playlist
	public final String resDownloadFile;              // {ResourceRoot}/Downloads/file
	public final String resDownloadPreviewProgram;    // {ResourceRoot}/Downloads/Interaction/Program
	public final String resDownloadPreviewMedia;      // {ResourceRoot}/Downloads/Interaction/Media

	public final String resDispatch;          // {ResourceRoot}/Dispatch
	public final String resDispatchProgram;   // {ResourceRoot}/Dispatch/program
	public final String resDispatchPlaylist;  // {ResourceRoot}/Dispatch/playlist
	public final String resDispatchFile;      // {ResourceRoot}/Dispatch/file
	public final String resDispatchDphXml;    // {ResourceRoot}/Dispatch/dph.xml
	public final String resDispatchPlayRef;   // {ResourceRoot}/Dispatch/playref.xml

	public final String resInterrupt;         // {ResourceRoot}/Breaking
	public final String resInterruptProgram;  // {ResourceRoot}/Breaking/program
	public final String resInterruptPlaylist; // {ResourceRoot}/Breaking/playlist
	public final String resInterruptFile;     // {ResourceRoot}/Breaking/file
	public final String resInterruptPlayRef;  // {ResourceRoot}/Breaking/playref.xml

	// resource root ({UpgradeResourceRoot})
	public final String resUpgradeRoot;
	public final String resUpgrade;           // {UpgradeResourceRoot}/upgrade 资源根路径
	public final String resUpgradeZip;        // {UpgradeResourceRoot}/upgrade.zip
	public final String resUpgradePSAdmin;    // {UpgradeResourceRoot}/upgrade/PSAdmin.cfg
	public final String resUpgradeFonts;      // {UpgradeResourceRoot}/upgrade/Fonts

	public final String resInteraction;                 // {ResourceRoot}/Interaction
	public final String resInteractionEventScript;      // {ResourceRoot}/Interaction/eventscript.xml
	public final String resInteractionConfiguration;    // {ResourceRoot}/Interaction/configuration.xml
	public final String resInteractionSchedule;         // {ResourceRoot}/Interaction/schedule.xml
	public final String resInteractionProgram;          // {ResourceRoot}/Interaction/program.xml
	public final String resInteractionSensor;           // {ResourceRoot}/Interaction/sensor.xml
	public final String resInteractionSensorTrigger;    // {ResourceRoot}/Interaction/sensor_trigger.xml
	public final String resInteractionPreviewMedia;     // {ResourceRoot}/Interaction/Media
	public final String resInteractionPreviewProgram;   // {ResourceRoot}/Interaction/Program
	public final String resInteractionAppMedia;         // {ResourceRoot}/Interaction/AppMedia
	public final String resInteractionAppMediaThumbnail;// {ResourceRoot}/Interaction/AppMedia/Thumbnail
	public final String resInteractionAppProgram;       // {ResourceRoot}/Interaction/AppProgram
	public final String resInteractionDispatch;         // {ResourceRoot}/Interaction/dispatch.json

	public final String resInteractionPSData;         // {ResourceRoot}/Interaction/PSData.zip

	public final String resPref;                      // {ResourceRoot}/Preference
	public final String resPrefFontCfg;               // {ResourceRoot}/Preference/client.fonts
	public final String resPrefFonts;                 // {ResourceRoot}/Preference/Fonts

	/**
	 * Each child path reads a parent field that was assigned just above it, so these assignments
	 * cannot be reordered. Java refuses to compile a read of a blank final field before it is
	 * assigned.
	 */
	private AtCmsConfig(Builder builder) {
		hostScheme = builder.hostScheme;
		hostName = builder.hostName;
		hostPort = builder.hostPort;
		hostUrl = hostScheme + hostName + ":" + hostPort;
		mqttPort = builder.mqttPort;
		clientID = builder.clientID;
		appVersion = builder.appVersion;
		appDescription = builder.appDescription;
		// Copied so that later addVersionTrack calls on the same builder do not leak into this
		// config.
		verTrackPackages = new ArrayList<>(builder.verTrackPackages);

		// 初始化资源目录
		resRoot = builder.resRoot;
		resDownload = resRoot + "/Downloads";
		resDownloadDphXml = resDownload + "/dph.xml";
		resDownloadProgram = resDownload + "/program";
		resDownloadPlaylist = resDownload + "/playlist";
		resDownloadFile = resDownload + "/file";
		// Download previews repeat the Interaction/Media and Interaction/Program layout beneath
		// Downloads.
		resDownloadPreviewMedia = resDownload + "/Interaction/Media";
		resDownloadPreviewProgram = resDownload + "/Interaction/Program";
		resDispatch = resRoot + "/Dispatch";
		resDispatchProgram = resDispatch + "/program";
		resDispatchPlaylist = resDispatch + "/playlist";
		resDispatchFile = resDispatch + "/file";
		resDispatchDphXml = resDispatch + "/dph.xml";
		resDispatchPlayRef = resDispatch + "/playref.xml";
		resInterrupt = resRoot + "/Breaking";
		resInterruptProgram = resInterrupt + "/program";
		resInterruptPlaylist = resInterrupt + "/playlist";
		resInterruptFile = resInterrupt + "/file";
		resInterruptPlayRef = resInterrupt + "/playref.xml";

		// 初始化升级资源目录
		resUpgradeRoot = builder.resUpgradeRoot;
		resUpgrade = resUpgradeRoot + "/upgrade";
		resUpgradeZip = resUpgradeRoot + "/upgrade.zip";
		resUpgradePSAdmin = resUpgrade + "/PSAdmin.cfg";
		resUpgradeFonts = resUpgrade + "/Fonts";

		resInteraction = resRoot + "/Interaction";
		resInteractionEventScript = resInteraction + "/eventscript.xml";
		resInteractionConfiguration = resInteraction + "/configuration.xml";
		resInteractionSchedule = resInteraction + "/schedule.xml";
		resInteractionProgram = resInteraction + "/program.xml";
		resInteractionSensor = resInteraction + "/sensor.xml";
		resInteractionSensorTrigger = resInteraction + "/sensor_trigger.xml";
		resInteractionPreviewMedia = resInteraction + "/Media";
		resInteractionPreviewProgram = resInteraction + "/Program";
		resInteractionAppMedia = resInteraction + "/AppMedia";
		resInteractionAppMediaThumbnail = resInteractionAppMedia + "/Thumbnail";
		resInteractionAppProgram = resInteraction + "/AppProgram";
		resInteractionDispatch = resInteraction + "/dispatch.json";

		resInteractionPSData = resInteraction + "/PSData.zip";

		resPref = resRoot + "/Preference";
		resPrefFontCfg = resPref + "/client.fonts";
		resPrefFonts = resPref + "/Fonts";
	}

	@Override
	public String toString() {
		// Only host, MQTT port, client ID and the two roots are printed; application and
		// version-track settings are left out.
		return TAG + "{HOST=" + hostUrl + ", MQTT=" + mqttPort + ", ID=" + clientID
				+ ", resRoot=" + resRoot + ", resUpgradeRoot=" + resUpgradeRoot + "}";
	}

	public List<String> getVersionTrackApps() {
		return new ArrayList<>(verTrackPackages);
	}

	/**
	 * The plain getters below join a directory and a name with no checks; string concatenation
	 * turns a null name into the text "null".
	 */
	public String getResDownloads(String fileName) {
		return resDownload + "/" + fileName;
	}

	public String getResDispatch(String fileName) {
		return resDispatch + "/" + fileName;
	}

	public String getResInterrupt(String fileName) {
		return resInterrupt + "/" + fileName;
	}

	public String getResDownloadsFile(String fileName) {
		return resDownloadFile + "/" + fileName;
	}

	public String getResDownloadsPlaylist(String fileName) {
		return resDownloadPlaylist + "/" + fileName;
	}

	public String getResDownloadsProgram(String fileName) {
		return resDownloadProgram + "/" + fileName;
	}

	/**
	 * Everything from the first dot onward is replaced by ".jpg": "clip.mp4" gives "clip.jpg",
	 * "a.b.mp4" gives "a.jpg" and "clip" gives "clip.jpg". A null or empty name returns "" instead
	 * of a directory path.
	 */
	public String getResDownloadsPreviewProgram(String fileName) {
		if (fileName == null || fileName.isEmpty()) return "";

		int idx = fileName.indexOf('.');

		return resDownloadPreviewProgram + "/"
				+ (idx > -1 ? fileName.substring(0, idx) + ".jpg" : fileName + ".jpg");
	}

	public String getResDownloadsPreviewMedia(String fileName) {
		if (fileName == null || fileName.isEmpty()) return "";

		int idx = fileName.indexOf('.');

		return resDownloadPreviewMedia + "/"
				+ (idx > -1 ? fileName.substring(0, idx) + ".jpg" : fileName + ".jpg");
	}

	public String getResDispatchFile(String fileName) {
		return resDispatchFile + "/" + fileName;
	}

	public String getResDispatchPlaylist(String fileName) {
		return resDispatchPlaylist + "/" + fileName;
	}

	public String getResDispatchProgram(String fileName) {
		return resDispatchProgram + "/" + fileName;
	}

	public String getResInterruptFile(String fileName) {
		return resInterruptFile + "/" + fileName;
	}

	public String getResInterruptPlaylist(String fileName) {
		return resInterruptPlaylist + "/" + fileName;
	}

	public String getResInterruptProgram(String fileName) {
		return resInterruptProgram + "/" + fileName;
	}

	/**
	 * Same ".jpg" naming rule as the download previews, but rooted in Interaction/Program, not
	 * Downloads/Interaction/Program.
	 */
	public String getResInteractionPreviewProgram(String fileName) {
		if (fileName == null || fileName.isEmpty()) return "";

		int idx = fileName.indexOf('.');

		return resInteractionPreviewProgram + "/"
				+ (idx > -1 ? fileName.substring(0, idx) + ".jpg" : fileName + ".jpg");
	}

	public String getResInteractionPreviewMedia(String fileName) {
		if (fileName == null || fileName.isEmpty()) return "";

		int idx = fileName.indexOf('.');

		return resInteractionPreviewMedia + "/"
				+ (idx > -1 ? fileName.substring(0, idx) + ".jpg" : fileName + ".jpg");
	}

	public String getResPref(String fileName) {
		return resPref + "/" + fileName;
	}

	public String getResPrefFont(String fileName) {
		return resPrefFonts + "/" + fileName;
	}

	/**
	 * The returned builder is separate from this config, so its setters never change this
	 * instance.
	 */
	public Builder getBuilder() {
		return Builder.newInstance(this);
	}

	public boolean isHostValid() {
		return PatternUtil.isValidUrl(hostUrl);
	}

	/**
	 * Field initialisers are the defaults for any value no setter touches. Each create() builds a
	 * new config with its own copy of the list, so one builder can produce several configs.
	 */
	public static class Builder {
		private String hostScheme           = "http://";
		private String hostName             = "";
		private int hostPort                = 443;
		private int mqttPort                = 1883;
		private String clientID             = "";
		private String appVersion           = "";
		private String appDescription       = "";
		private final List<String> verTrackPackages = new ArrayList<>();
		private String resRoot              = "";
		private String resUpgradeRoot       = "";

		public static Builder newInstance() {
			return new Builder();
		}

		public static Builder newInstance(String resource) {
			return newInstance().setResource(resource);
		}

		/**
		 * A null source yields a builder with plain defaults. Only raw inputs are copied, and
		 * create() derives the paths again. Ports pass back through validation, and the package
		 * list is appended rather than replaced.
		 */
		public static Builder newInstance(AtCmsConfig cmsConfig) {
			if (null == cmsConfig) {
				return newInstance();
			}

			return newInstance().setHostScheme(cmsConfig.hostScheme)
					.setHostName(cmsConfig.hostName)
					.setHostPort(cmsConfig.hostPort)
					.setMqttPort(cmsConfig.mqttPort)
					.setClientID(cmsConfig.clientID)
					.setAppDescription(cmsConfig.appDescription)
					.setAppVersion(cmsConfig.appVersion)
					.addVersionTrack(cmsConfig.verTrackPackages)
					.setResource(cmsConfig.resRoot)
					.setResourceUpgrade(cmsConfig.resUpgradeRoot);
		}

		private Builder() {
		}

		public AtCmsConfig create() {
			return new AtCmsConfig(this);
		}

		/**
		 * Private and used only when copying a config, so a scheme is kept verbatim instead of
		 * being forced to the two values setHostSchemeHttps offers.
		 */
		private Builder setHostScheme(String scheme)  {
			hostScheme =  scheme == null ? "" : scheme;
			return this;
		}

		public Builder setHostSchemeHttps(boolean isHttps) {
			hostScheme = isHttps ? "https://" : "http://";
			return this;
		}

		public Builder setHostName(String name) {
			hostName = name == null ? "" : name;
			return this;
		}

		/**
		 * Any parse failure, including a null string, which Integer.parseInt reports as
		 * NumberFormatException, is only logged, and the previous port stays.
		 */
		public Builder setHostPort(String port) {
			try {
				setHostPort(Integer.parseInt(port));
			} catch (NumberFormatException e) {
				Log.w(STAG, "setHostPort(): " + port);
			}
			return this;
		}

		public Builder setHostPort(int port) {
			// A port that PatternUtil rejects is logged and ignored, leaving the default of 443 or
			// whatever an earlier setter stored.
			if (!PatternUtil.isValidPort(port)) {
				Log.w(STAG, "setHostPort(): " + port);
				return this;
			}
			hostPort = port;
			return this;
		}

		public Builder setMqttPort(String port) {
			try {
				setMqttPort(Integer.parseInt(port));
			} catch (NumberFormatException e) {
				Log.w(STAG, "setMqttPort(): " + port);
			}
			return this;
		}

		public Builder setMqttPort(int port) {
			// Same rule as the host port: a refused value keeps the current one, which is 1883 by
			// default.
			if (!PatternUtil.isValidPort(port)) {
				Log.w(STAG, "setMqttPort(): " + port);
				return this;
			}
			mqttPort = port;
			return this;
		}

		public Builder setClientID(String id)  {
			clientID = id == null ? "" : id;
			return this;
		}

		public Builder setAppVersion(String version) {
			appVersion = version == null ? "" : version;
			return this;
		}

		public Builder setAppDescription(String description) {
			appDescription = description == null ? "" : description;
			return this;
		}

		public Builder addVersionTrack(String packageName) {
			// Null and empty names are dropped, while duplicates are kept in insertion order.
			if (packageName == null || packageName.isEmpty()) {
				Log.w(STAG, "addVersionTrack(): Empty packageName!");
				return this;
			}

			verTrackPackages.add(packageName);

			return this;
		}

		public Builder addVersionTrack(List<String> packageList) {
			// Unlike the single-name overload, entries are added as given, with no null or empty
			// filtering.
			if (null == packageList) {
				Log.w(STAG, "addVersionTrack(): Empty packageName list!");
				return this;
			}

			verTrackPackages.addAll(packageList);

			return this;
		}

		public Builder setResource(String dir) {
			// A null directory is logged but still stored as "", so the config's paths become
			// rooted at "/".
			if (null == dir) {
				Log.w(STAG, "setResource(): Null path!");
			}

			resRoot = (dir == null ? "" : dir);
			return this;
		}

		public Builder setResourceUpgrade(String dir) {
			// Same null handling as setResource, applied to the upgrade root.
			if (null == dir) {
				Log.w(STAG, "setResourceUpgrade(): Null path!");
			}

			resUpgradeRoot = (dir == null ? "" : dir);
			return this;
		}
	}
}
