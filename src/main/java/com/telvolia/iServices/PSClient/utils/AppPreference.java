package com.telvolia.iServices.PSClient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import imm.cms.config.SystemConfig;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.utils.AndroidUtil;

/**
 * The client's stored settings, on SharedPreferences. {@link #init(Context)} must run first.
 * The CMS, MQTT and store-registration hosts and ports default to this machine.
 */
public class AppPreference {

    private static final String PREF_NAME = "AppPreference";

    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_ID_BACKUP = "client_id_backup";
    private static final String KEY_CLIENT_NAME = "client_name";
    private static final String KEY_USE_CUSTOM = "use_custom";
    private static final String KEY_SETUP_PHASE = "setup_phase";
    private static final String KEY_CLIENT_LICENSE = "client_license";
    private static final String KEY_ENGINEERING_PSW = "engineering_psw";
    private static final String KEY_INTERACTION_KEY = "interaction_key";
    private static final String KEY_INTERACTION = "interaction";
    private static final String KEY_INTERACTION_TOUCH_TIMEOUT = "interaction_touch_timeout";
    private static final String KEY_WEB_INPUT = "web_input";
    private static final String KEY_HTTPS_SERVER = "https_server";
    private static final String KEY_SERVER = "server";
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_MQTT_PORT = "mqtt_port";
    private static final String KEY_STORE_VUE_API_HOST = "store_vue_api_host";
    private static final String KEY_STORE_VUE_API_PORT = "store_vue_api_port";
    private static final String KEY_CMS_PATH_IN_PORTABLE_STORAGE = "cms_path_in_portable_storage";
    private static final String KEY_AUTO_RESTART = "auto_restart";
    private static final String KEY_DRAWER_DRAGGING_LOCK = "drawer_dragging_lock";
    private static final String KEY_KIOSK_SETUP = "kiosk_setup";
    private static final String KEY_POWER_OFF_SCHEDULE = "power_off_schedule";
    private static final String KEY_POWER_ON_SCHEDULE = "power_on_schedule";
    private static final String KEY_LOG_SWITCH_PLAY = "log_switch_play";
    private static final String KEY_LOG_SWITCH_TOUCH = "log_switch_touch";

    /** The three CMS hosts the client-config page offers, in its spinner's order. */
    private static final String SERVER_DEV = "dev-signage.example";
    private static final String SERVER_PREVIEW = "preview-signage.example";
    private static final String SERVER_PORTALS = "signage.example";

    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_SERVER_PORT = 80;
    private static final int DEFAULT_MQTT_PORT = 1883;
    private static final int DEFAULT_STORE_VUE_API_PORT = 443;
    private static final String DEFAULT_ENGINEERING_PSW = "0000";
    private static final String CMS_FOLDER = "/DigitalSignage";

    private static final Gson GSON = new Gson();
    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    private static void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    private static boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    private static void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    private static int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    private static void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    private static <T> T getObject(String key, Class<T> type) {
        String json = mPreferences.getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }

    private static void putObject(String key, Object value) {
        putString(key, value == null ? null : GSON.toJson(value));
    }

    // Identity

    public static String getClientID() {
        return getString(KEY_CLIENT_ID, SystemConfig.getClientID());
    }

    public static void setClientID(String clientID) {
        putString(KEY_CLIENT_ID, clientID);
    }

    public static String getClientName() {
        return getString(KEY_CLIENT_NAME, "");
    }

    public static void setClientName(String clientName) {
        putString(KEY_CLIENT_NAME, clientName);
    }

    public static boolean getUseCustom() {
        return getBoolean(KEY_USE_CUSTOM);
    }

    public static void setUseCustom(boolean useCustom) {
        putBoolean(KEY_USE_CUSTOM, useCustom);
    }

    public static void backupClientID() {
        putString(KEY_CLIENT_ID_BACKUP, getClientID());
    }

    /**
     * @return the backed-up client ID, "" when there is none.
     */
    public static String fetchBackupClientID() {
        return getString(KEY_CLIENT_ID_BACKUP, "");
    }

    // Setup phase

    public static boolean isSetupPhase1st() {
        return getInt(KEY_SETUP_PHASE, 0) == 0;
    }

    public static void toNextSetupPhase() {
        putInt(KEY_SETUP_PHASE, getInt(KEY_SETUP_PHASE, 0) + 1);
    }

    // Licence

    /**
     * @return the stored licence key, "" when there is none.
     */
    public static String getClientLicense() {
        return getString(KEY_CLIENT_LICENSE, "");
    }

    /**
     * @return the stored key in groups of four joined by dashes (XXXX-XXXX-XXXX-XXXX).
     */
    public static String getClientLicenseWithDash() {
        String licence = getClientLicense();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < licence.length(); i += 4) {
            if (i > 0) builder.append('-');
            builder.append(licence, i, Math.min(i + 4, licence.length()));
        }
        return builder.toString();
    }

    /**
     * @param licence the key without dashes; null clears it.
     */
    public static void setClientLicense(String licence) {
        putString(KEY_CLIENT_LICENSE, licence);
    }

    // Engineering and interaction

    public static String getEngineeringPsw() {
        return getString(KEY_ENGINEERING_PSW, DEFAULT_ENGINEERING_PSW);
    }

    public static void setEngineeringPsw(String password) {
        putString(KEY_ENGINEERING_PSW, password);
    }

    public static String getInteractionKey() {
        return getString(KEY_INTERACTION_KEY, "");
    }

    public static void setInteractionKey(String key) {
        putString(KEY_INTERACTION_KEY, key);
    }

    public static boolean isInteractionEnable() {
        return getBoolean(KEY_INTERACTION);
    }

    public static void setInteraction(boolean enable) {
        putBoolean(KEY_INTERACTION, enable);
    }

    public static long getInteractionTouchTimeout() {
        return mPreferences.getLong(KEY_INTERACTION_TOUCH_TIMEOUT, 0L);
    }

    public static void setInteractionTouchTimeout(long timeoutInMs) {
        mPreferences.edit().putLong(KEY_INTERACTION_TOUCH_TIMEOUT, timeoutInMs).apply();
    }

    // Web

    public static boolean isWebInputEnable() {
        return getBoolean(KEY_WEB_INPUT);
    }

    public static void setWebInput(boolean enable) {
        putBoolean(KEY_WEB_INPUT, enable);
    }

    // Server

    public static boolean isHttpsServer() {
        return getBoolean(KEY_HTTPS_SERVER);
    }

    public static void setHttpsServerSwitch(boolean https) {
        putBoolean(KEY_HTTPS_SERVER, https);
    }

    public static String getServer() {
        return getString(KEY_SERVER, DEFAULT_HOST);
    }

    public static void setServer(String server) {
        putString(KEY_SERVER, server);
    }

    public static int getServerPort() {
        return getInt(KEY_SERVER_PORT, DEFAULT_SERVER_PORT);
    }

    public static void setServerPort(int port) {
        putInt(KEY_SERVER_PORT, port);
    }

    public static int getMqttPort() {
        return getInt(KEY_MQTT_PORT, DEFAULT_MQTT_PORT);
    }

    public static void setMqttPort(int port) {
        putInt(KEY_MQTT_PORT, port);
    }

    public static boolean isServerDev() {
        return SERVER_DEV.equals(getServer());
    }

    public static boolean isServerPreview() {
        return SERVER_PREVIEW.equals(getServer());
    }

    public static boolean isServerPortals() {
        return SERVER_PORTALS.equals(getServer());
    }

    public static String getStoreVueApiHost() {
        return getString(KEY_STORE_VUE_API_HOST, DEFAULT_HOST);
    }

    public static int getStoreVueApiPort() {
        return getInt(KEY_STORE_VUE_API_PORT, DEFAULT_STORE_VUE_API_PORT);
    }

    /**
     * @return the CMS resource root, on portable storage when so set, else on the emulated
     * storage.
     */
    public static String getCmsPath() {
        return (isCmsPathInPortableStorage() ? AndroidUtil.Storage.getExtPath()
                : AndroidUtil.Storage.getExtEmulatedPath()) + CMS_FOLDER;
    }

    /**
     * @return the root of the upgrade resources, the CMS resource root.
     */
    public static String getCmsUpgrade() {
        return getCmsPath();
    }

    public static boolean isCmsPathInPortableStorage() {
        return getBoolean(KEY_CMS_PATH_IN_PORTABLE_STORAGE);
    }

    public static void setCmsPathInPortableStorage(boolean portable) {
        putBoolean(KEY_CMS_PATH_IN_PORTABLE_STORAGE, portable);
    }

    // Device and kiosk

    public static boolean isAutoRestart() {
        return getBoolean(KEY_AUTO_RESTART);
    }

    public static void setAutoRestart(boolean autoRestart) {
        putBoolean(KEY_AUTO_RESTART, autoRestart);
    }

    public static boolean isDrawerDraggingLocked() {
        return getBoolean(KEY_DRAWER_DRAGGING_LOCK);
    }

    public static void setDrawerDraggingLock(boolean lock) {
        putBoolean(KEY_DRAWER_DRAGGING_LOCK, lock);
    }

    /**
     * @return the stored kiosk setup, a default one when none is stored.
     */
    public static KioskSetup getKioskSetup() {
        KioskSetup setup = getObject(KEY_KIOSK_SETUP, KioskSetup.class);
        return setup == null ? KioskSetup.Builder.newInstance().create() : setup;
    }

    public static void setKioskSetup(KioskSetup setup) {
        putObject(KEY_KIOSK_SETUP, setup);
    }

    public static DeviceSwitch getPowerOffSchedule() {
        return getObject(KEY_POWER_OFF_SCHEDULE, DeviceSwitch.class);
    }

    public static void setPowerOffSchedule(DeviceSwitch schedule) {
        putObject(KEY_POWER_OFF_SCHEDULE, schedule);
    }

    public static DeviceSwitch getPowerOnSchedule() {
        return getObject(KEY_POWER_ON_SCHEDULE, DeviceSwitch.class);
    }

    public static void setPowerOnSchedule(DeviceSwitch schedule) {
        putObject(KEY_POWER_ON_SCHEDULE, schedule);
    }

    /**
     * @return the stored PLAY log switch, disabled when none is stored.
     */
    public static LogSwitch getLogSwitchPlay() {
        LogSwitch logSwitch = getObject(KEY_LOG_SWITCH_PLAY, LogSwitch.class);
        return logSwitch == null
                ? LogSwitch.parseData(LogSwitch.Type.PLAY, false, LogSwitch.TIMESTAMP_UNDEFINE) : logSwitch;
    }

    /**
     * @return the stored TOUCH log switch, disabled when none is stored.
     */
    public static LogSwitch getLogSwitchTouch() {
        LogSwitch logSwitch = getObject(KEY_LOG_SWITCH_TOUCH, LogSwitch.class);
        return logSwitch == null
                ? LogSwitch.parseData(LogSwitch.Type.TOUCH, false, LogSwitch.TIMESTAMP_UNDEFINE) : logSwitch;
    }

    /**
     * Stores the switch under its type, PLAY or TOUCH; other types are not stored.
     */
    public static void setLogSwitch(LogSwitch logSwitch) {
        if (logSwitch.type == LogSwitch.Type.PLAY) {
            putObject(KEY_LOG_SWITCH_PLAY, logSwitch);
        } else if (logSwitch.type == LogSwitch.Type.TOUCH) {
            putObject(KEY_LOG_SWITCH_TOUCH, logSwitch);
        }
    }
}
