/*
 * Builds the request URLs the client uses with its content server: file, dispatch, interrupt and
 * preview downloads, screenshot and log uploads, and command URLs for heartbeat, delivery, upgrade
 * and status reports. Every URL builder puts AtCmsConfig.hostUrl first, then a fixed path, then
 * for some endpoints a query string made from the client ID and fields of AtState or a command
 * object. Each builder returns null when URLUtil.isValidUrl rejects the result, so callers must
 * check for null before opening a connection. No state is kept between calls; the nested Server
 * class only holds tag, attribute and state strings.
 */
package imm.cms.web;

import android.webkit.URLUtil;

import imm.cms.config.AtCmsConfig;
import imm.cms.info.AtState;
import imm.cms.info.cmd.DispatchSetup;
import imm.cms.info.cmd.EventScript;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebAPI {
    public static final String HTTPS = "https://";
    public static final String HTTP = "http://";

    /**
     * Every path starts with '/', so a hostUrl that ends in a slash gives a double slash in the
     * result.
     */
    protected static final String SERVER_UPDATE_CLIENT = "/psn/client.py";
    protected static final String SERVER_PSN_CMD = "/psn/psncmd.py";
    protected static final String SERVER_SCREENSHOT = "/psn/screenupload/";
    protected static final String SERVER_UPLOAD_PLAY_RECORD = "/psn/upload/psn_rcvlog.py";
    protected static final String SERVER_UPLOAD_TOUCH_RECORD = "/psn/upload/psn_rcvtlog.py";
    protected static final String SERVER_UPLOAD_CLIENT_RECORD = "/psn/upload/psn_rcvclog.py";
    protected static final String SERVER_DEVICE_DETAIL = "/psn/devicedetail";

    /**
     * Endpoint for V1 downloads; the file and the state value go in the query string, not the
     * path.
     */
    protected static final String SERVER_DOWNLOAD_API_V1 = "/psn/download/dlc.py";
    protected static final String KEY_DELIVERY_VERSION = "ver";
    protected static final String KEY_DELIVERY_TOKEN = "token";
    protected static final String KEY_DELIVERY_TYPE = "state";
    protected static final String KEY_DELIVERY_COUNT = "total";
    protected static final String KEY_DPMAC = "dpmac";
    protected static final String KEY_BREAKING = "breaking";

    /**
     * V2 stuff and program-preview paths split the name into directory levels; dispatch and
     * interrupt paths nest under the encoded client ID.
     */
    protected static final String SERVER_DOWNLOAD_API_V2_STUFF = "/mf/";
    protected static final String SERVER_DOWNLOAD_API_V2_DISPATCH = "/mf/dp/";
    protected static final String SERVER_DOWNLOAD_API_V2_INTERRUPT = "/mf/interrupt/";
    protected static final String SERVER_DOWNLOAD_API_PROGRAM_PREVIEW = "/mf/pg/";
    protected static final String SERVER_DOWNLOAD_API_MEDIA_PREVIEW = "/mf/_preview/";

    /**
     * Query keys and cmd values for the command and status URLs built further down.
     */
    protected static final String KEY_CMD = "cmd";
    protected static final String KEY_SCHEDULE_NAME = "schName";
    protected static final String KEY_SCHEDULE_TIME = "schActTime";

    protected static final String KEY_PROGRAM_NAME = "pgName";
    protected static final String KEY_SOURCE = "source";

    protected static final String VAL_CMD_UPDATE_SCHEDULE_STATUS = "UpdateScheduleStatus";
    protected static final String VAL_CMD_UPDATE_PROGRAM_STATUS = "UpdateProgramStatus";
    protected static final String VAL_CMD_HB = "hb";
    protected static final String VAL_CMD_DELIVERY_FINISH = "download_finish";
    protected static final String VAL_CMD_UPDATE_EVENT_SCRIPT = "UpdateEventScriptStatus";

    /**
     * The upgrade check sends the client ID under this key, not under KEY_DPMAC like the other
     * commands.
     */
    protected static final String KEY_UPGRADE_CLIENT = "client_id";

    protected static final String VAL_CMD_UPGRADE = "checkversion";
    protected static final String KEY_UPGRADE_VERSION = "client_version";

    protected static final String KEY_DELIVERY = "dispatch";
    /**
     * Holds the same string as KEY_DPMAC, so either constant yields the same query key.
     */
    protected static final String KEY_DELIVERY_CLIENT = "dpmac";
    protected static final String KEY_DELIVERY_INDEX = "comp";
    protected static final String KEY_DELIVERY_FAIL = "fail";
    protected static final String KEY_DELIVERY_REASON = "reason";
    protected static final String KEY_DELIVERY_ERROR = "error";
    protected static final String KEY_EVENT_SCRIPT_NAME = "evtScpName";
    protected static final String KEY_DELIVERY_SIZE = "filesize";

    // Blob Service
    protected static final String BLOB_DOWNLOAD_API_STUFF = "/psn-mf/";
    /**
     * Blob paths are flat: unlike the V2 stuff and program-preview paths, names are not split into
     * directory levels.
     */
    protected static final String BLOB_DOWNLOAD_API_DISPATCH = "/psn-mf-dp/";
    protected static final String BLOB_DOWNLOAD_API_PROGRAM_PREVIEW = "/psn-mf-pg/";
    protected static final String BLOB_DOWNLOAD_API_MEDIA_PREVIEW = "/psn-mf-preview/";

    /**
     * Form-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c". A null argument makes
     * URLEncoder throw NullPointerException, which is caught here and turned into "", so a missing
     * field gives an empty parameter instead of an exception.
     */
    public static String encodeUTF8(String str){
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (NullPointerException|UnsupportedEncodingException e){
            return "";
        }
    }

    /**
     * Builds the V1 download URL with state=breaking. The client ID is encoded but file is added
     * as given, so the caller must pass a value that is already safe inside a query string.
     */
    protected static String getDownloadApiV1Breaking(AtCmsConfig cms, String file) {
        String url = cms.hostUrl + SERVER_DOWNLOAD_API_V1 +
                "?" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(cms.clientID) + "&file=" + file + "&" + KEY_DELIVERY_TYPE + "=" + Server.STATE_BREAKING;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Like the breaking variant but with state=dispatch, and this path has "/" before "?", which
     * the breaking variant does not.
     */
    protected static String getDownloadApiV1Dispatching(AtCmsConfig cms, String file) {
        String url = cms.hostUrl +  SERVER_DOWNLOAD_API_V1 + "/" +
                "?" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(cms.clientID) + "&file=" + file + "&" + KEY_DELIVERY_TYPE + "=" + Server.STATE_DISPATCH;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Splits the name into three directories taken from its first seven characters. For example,
     * "abcdefgh.mp4" gives hostUrl + "/mf/abc/de/fg/abcdefgh.mp4". Null or names shorter than
     * seven characters return null, which also keeps substring from throwing.
     */
    protected static String getDownloadApiV2Stuff(AtCmsConfig cms, String file) {
        if(file == null || file.length() < 7) return null;
        String url = cms.hostUrl +  SERVER_DOWNLOAD_API_V2_STUFF +
                file.substring(0, 3) + "/" + file.substring(3, 5) + "/" + file.substring(5, 7) + "/" + file;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Gives one file inside this client's V2 dispatch folder; file is appended without encoding.
     */
    protected static String getDownloadApiV2Dispatch(AtCmsConfig cms, String file) {
        String url = cms.hostUrl + SERVER_DOWNLOAD_API_V2_DISPATCH +
                WebAPI.encodeUTF8(cms.clientID) + "/" + file;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Gives the whole dispatch package as one zip named after the encoded client ID, for example
     * hostUrl + "/mf/dp/" + id + ".zip".
     */
    protected static String getDownloadApiV2DispatchZip(AtCmsConfig cms) {
        String url = cms.hostUrl + SERVER_DOWNLOAD_API_V2_DISPATCH + WebAPI.encodeUTF8(cms.clientID) + ".zip";

        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Same layout as the dispatch file URL, but under the interrupt path.
     */
    protected static String getDownloadApiV2Interrupt(AtCmsConfig cms, String file) {
        String url = cms.hostUrl + SERVER_DOWNLOAD_API_V2_INTERRUPT +
                WebAPI.encodeUTF8(cms.clientID) + "/" + file;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Zip of this client's interrupt package, named after the encoded client ID.
     */
    protected static String getDownloadApiV2InterruptZip(AtCmsConfig cms) {
        String url = cms.hostUrl + SERVER_DOWNLOAD_API_V2_INTERRUPT + WebAPI.encodeUTF8(cms.clientID) + ".zip";

        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Splits the id into directories the same way as the V2 stuff URL, then ends with a fixed
     * preview.jpg. For example, "1234567" gives "/mf/pg/123/45/67/preview.jpg". An id that is null
     * or shorter than seven characters returns null.
     */
    protected static String getDownloadApiProgramPreview(AtCmsConfig cms, String id) {
        if(id == null || id.length() < 7) return null;
        String url = cms.hostUrl + SERVER_DOWNLOAD_API_PROGRAM_PREVIEW +
                id.substring(0, 3) + "/" + id.substring(3, 5) + "/" + id.substring(5, 7) + "/preview.jpg";
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Returns null for .mp3, .pdf and .html names (case-insensitive) and for null. Otherwise the
     * extension is replaced with .jpg.
     */
    protected static String getDownloadApiMediaPreview(AtCmsConfig cms, String file) {
        if(file != null && (file.toLowerCase().endsWith(".mp3") || file.toLowerCase().endsWith(".pdf") || file.toLowerCase().endsWith(".html"))) return null;
        if(file == null) return null;
        // indexOf finds the first dot, so everything after it is dropped. For example,
        // "clip.v2.mp4" becomes "clip.jpg", and "poster" with no dot becomes "poster.jpg".
        int extension = file.indexOf('.');
        if(extension > -1) {
            file = file.substring(0, extension) + ".jpg";
        } else
            file += ".jpg";

        String url = cms.hostUrl + SERVER_DOWNLOAD_API_MEDIA_PREVIEW + file;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Screenshot upload target; the client ID goes in the query string because the path is shared
     * by every client.
     */
    public static String getUploadScreenShot(AtCmsConfig cms) {
        String url = cms.hostUrl + SERVER_SCREENSHOT + "?dpmac=" + WebAPI.encodeUTF8(cms.clientID);
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * The three log-upload URLs carry no query, so any identifying data has to travel in the
     * upload request itself.
     */
    public static String getUploadPlayRecord(AtCmsConfig cms) {
        String url = cms.hostUrl + SERVER_UPLOAD_PLAY_RECORD;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    public static String getUploadTouchRecord(AtCmsConfig cms) {
        String url = cms.hostUrl + SERVER_UPLOAD_TOUCH_RECORD;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    public static String getUploadClientRecord(AtCmsConfig cms) {
        String url = cms.hostUrl + SERVER_UPLOAD_CLIENT_RECORD;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Heartbeat command URL. It reports the app version, token and current delivery progress (the
     * delivery and type values, count, index, file size and error) from AtState. Only the client
     * ID and version are encoded; the other values are added through their string form.
     */
    protected static String getSyncHeartbeat(AtCmsConfig config, AtState s) {
        String url =  config.hostUrl + SERVER_PSN_CMD +
                "?" + KEY_CMD + "=" + VAL_CMD_HB +
                "&" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_DELIVERY_VERSION + "=" + WebAPI.encodeUTF8(s.appVersion) +
                "&" + KEY_DELIVERY_TOKEN + "=" + s.hbToken +
                "&" + KEY_DELIVERY + "=" + s.delivery.hb +
                "&" + KEY_DELIVERY_TYPE + "=" + s.deliveryType.hb +
                "&" + KEY_DELIVERY_COUNT + "=" + s.deliveryCount +
                "&" + KEY_DELIVERY_INDEX + "=" + s.deliveryIndex +
                "&" + KEY_DELIVERY_SIZE + "=" + s.deliverySize +
                "&" + KEY_DELIVERY_ERROR + "=" + s.error.hb;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Produces exactly the same URL as getSyncHeartbeat, including cmd=hb, from the same AtState
     * fields.
     */
    protected static String getSyncDelivery(AtCmsConfig config, AtState s) {
        String url =  config.hostUrl + SERVER_PSN_CMD +
                "?" + KEY_CMD + "=" + VAL_CMD_HB +
                "&" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_DELIVERY_VERSION + "=" + WebAPI.encodeUTF8(s.appVersion) +
                "&" + KEY_DELIVERY_TOKEN + "=" + s.hbToken +
                "&" + KEY_DELIVERY + "=" + s.delivery.hb +
                "&" + KEY_DELIVERY_TYPE + "=" + s.deliveryType.hb +
                "&" + KEY_DELIVERY_COUNT + "=" + s.deliveryCount +
                "&" + KEY_DELIVERY_INDEX + "=" + s.deliveryIndex +
                "&" + KEY_DELIVERY_SIZE + "=" + s.deliverySize +
                "&" + KEY_DELIVERY_ERROR + "=" + s.error.hb;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Sends cmd=download_finish. It drops the file size and error keys and adds the delivery
     * result under "fail" and the encoded exception text under "reason". A null deliveryException
     * is sent as an empty reason.
     */
    protected static String getSyncDeliveryFinish(AtCmsConfig config, AtState s) {
        String url = config.hostUrl + SERVER_PSN_CMD +
                "?" + KEY_CMD + "=" + VAL_CMD_DELIVERY_FINISH +
                "&" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_DELIVERY_VERSION + "=" + WebAPI.encodeUTF8(s.appVersion) +
                "&" + KEY_DELIVERY_TOKEN + "=" + s.hbToken +
                "&" + KEY_DELIVERY + "=" + s.delivery.hb +
                "&" + KEY_DELIVERY_TYPE + "=" + s.deliveryType.hb +
                "&" + KEY_DELIVERY_COUNT + "=" + s.deliveryCount +
                "&" + KEY_DELIVERY_INDEX + "=" + s.deliveryIndex +
                "&" + KEY_DELIVERY_FAIL + "=" + s.deliveryResult.hb +
                "&" + KEY_DELIVERY_REASON + "=" + WebAPI.encodeUTF8(s.deliveryException);
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Version-check command: sends the client ID under client_id together with the encoded app
     * version and the token, with no delivery fields.
     */
    protected static String getSyncUpgrade(AtCmsConfig config, AtState s) {
        String url = config.hostUrl + SERVER_PSN_CMD +
                "?" + KEY_CMD + "=" + VAL_CMD_UPGRADE +
                "&" + KEY_UPGRADE_CLIENT + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_UPGRADE_VERSION + "=" + WebAPI.encodeUTF8(s.appVersion) +
                "&" + KEY_DELIVERY_TOKEN + "=" + s.hbToken;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Device-detail endpoint, addressed only by the encoded client ID.
     */
    protected static String getUpdateDeviceInfo(AtCmsConfig config) {
        String url = config.hostUrl + SERVER_DEVICE_DETAIL +
                "?" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID);
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Reports schedule status to the client script. The schedule name and the value of
     * delivery.getReceivedTime() are both encoded, so spaces or colons in either stay inside their
     * own parameter.
     */
    protected static String getUpdateSchedule(AtCmsConfig config, DispatchSetup delivery) {
        String url =  config.hostUrl + SERVER_UPDATE_CLIENT +
                "?" + KEY_CMD + "=" + VAL_CMD_UPDATE_SCHEDULE_STATUS +
                "&" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_SCHEDULE_NAME + "=" + WebAPI.encodeUTF8(delivery.scheduleName) +
                "&" + KEY_SCHEDULE_TIME + "=" + WebAPI.encodeUTF8(delivery.getReceivedTime());
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Reports program status. The three string arguments are encoded and sent as pgName, breaking
     * and source; a null argument becomes an empty value.
     */
    protected static String getUpdateProgram(AtCmsConfig config, String programId, String isInterrupt, String carrierType) {
        String url =  config.hostUrl + SERVER_UPDATE_CLIENT +
                "?" + KEY_CMD + "=" + VAL_CMD_UPDATE_PROGRAM_STATUS +
                "&" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_PROGRAM_NAME + "=" + WebAPI.encodeUTF8(programId) +
                "&" + KEY_BREAKING + "=" + WebAPI.encodeUTF8(isInterrupt) +
                "&" + KEY_SOURCE + "=" + WebAPI.encodeUTF8(carrierType);
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Reports event-script status by the encoded script name.
     */
    protected static String getUpdateEventScript(AtCmsConfig config, EventScript script) {
        String url = config.hostUrl + SERVER_UPDATE_CLIENT +
                "?" + KEY_CMD + "=" + VAL_CMD_UPDATE_EVENT_SCRIPT +
                "&" + KEY_DPMAC + "=" + WebAPI.encodeUTF8(config.clientID) +
                "&" + KEY_EVENT_SCRIPT_NAME + "=" + WebAPI.encodeUTF8(script.name);
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Flat Blob path for a file; file is appended without encoding or a length check.
     */
    protected static String getBlobDownloadApiStuff(AtCmsConfig cms, String file) {
        String url = cms.hostUrl + BLOB_DOWNLOAD_API_STUFF + file;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Blob dispatch zip named after the encoded client ID.
     */
    protected static String getBlobDownloadApiDispatch(AtCmsConfig cms) {
        String url = cms.hostUrl + BLOB_DOWNLOAD_API_DISPATCH + WebAPI.encodeUTF8(cms.clientID) + ".zip";
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Blob program preview is a single flat name: for example, id "1234567" gives
     * "/psn-mf-pg/1234567-preview.jpg". A null id becomes the text "null" here, since there is no
     * check.
     */
    protected static String getBlobDownloadApiProgramPreview(AtCmsConfig cms, String id) {
        String url = cms.hostUrl + BLOB_DOWNLOAD_API_PROGRAM_PREVIEW + id + "-preview.jpg";
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    /**
     * Same filtering and .jpg renaming as getDownloadApiMediaPreview, with only the base path
     * changed.
     */
    protected static String getBlobDownloadApiMediaPreview(AtCmsConfig cms, String file) {
        if(file != null && (file.toLowerCase().endsWith(".mp3") || file.toLowerCase().endsWith(".pdf") || file.toLowerCase().endsWith(".html"))) return null;
        if(file == null) return null;
        int extension = file.indexOf('.');
        if(extension > -1) {
            file = file.substring(0, extension) + ".jpg";
        } else
            file += ".jpg";

        String url = cms.hostUrl + BLOB_DOWNLOAD_API_MEDIA_PREVIEW + file;
        if(!URLUtil.isValidUrl(url)) return null;
        return url;
    }

    // NOTE: CMS
    public static class Server {
        public static final String RELAY_NAME_BLOB = "Blob";
        public static final String EDITION_PRO = "Pro";

        public static final String TAG_ROOT = "root";
        public static final String TAG_CMD = "cmd";
        public static final String TAG_STATE = "state";
        public static final String TAG_CLIENT_ID = "dpmac";
        public static final String TAG_TOKEN = "token";

        public static final String TAG_FILE_LIST = "file_list";
        public static final String TAG_FILE = "file";

        public static final String TAG_PG_LIST = "pg_list";
        public static final String TAG_PG = "pg";

        public static final String TAG_PL_LIST = "pl_list";
        public static final String TAG_PL = "pl";

        public static final String TAG_SCHEDULE = "schedule";
        public static final String TAG_SCHEDULE_NAME = "schedule_name";
        public static final String TAG_START_TIME = "start_time";

        public static final String TAG_IDLE = "idle";
        public static final String TAG_POLLING = "polling";
        public static final String TAG_DOWNLOAD_LIST = "download_list";
        public static final String TAG_DOWNLOAD = "Download";
        public static final String TAG_ABORT_DISPATCHING = "abort_dispatching";

        public static final String TAG_VOLUME = "dpvolume";
        public static final String TAG_KIOSK_MODE = "kiosk_mode";
        public static final String TAG_KIOSK_IDLE = "kiosk_idle";
        public static final String TAG_KIOSK_INVOKE = "kiosk_invoke";
        public static final String TAG_KIOSK_INVOKE_SINGLE = "kiosk_invoke_single_proc";
        public static final String TAG_KIOSK_INVOKE_DELAY = "kiosk_invoke_delay_exit";
        public static final String TAG_KIOSK_INVOKE_ARGS = "kiosk_invoke_args";

        public static final String TAG_PLAY_LOG_SWITCH = "playlog_upload";
        public static final String TAG_PLAY_LOG_UPLOAD_TIME = "playlog_time";

        public static final String TAG_TOUCH_LOG_SWITCH = "touchlog_upload";
        public static final String TAG_TOUCH_LOG_UPLOAD_TIME = "touchlog_time";

        public static final String TAG_WAKEUP_SETUP = "dpwakeup";
        public static final String TAG_WAKEUP_SWITCH = "wakeup_opt";

        public static final String TAG_SHUTDOWN_SETUP = "dpshutdown";
        public static final String TAG_SHUTDOWN_SWITCH = "shutdown_opt";

        public static final String TAG_RELAY_SWITCH = "use_rs";
        public static final String TAG_RELAY_NAME = "rsname";
        public static final String TAG_RELAY_HTTPS = "rshttps";
        public static final String TAG_RELAY_IP = "rsip";
        public static final String TAG_RELAY_PORT = "rsport";
        public static final String TAG_RELAY_CDN_HOST = "rscdn";
        public static final String TAG_RELAY_MODE = "rsmode";
        public static final String TAG_RELAY_MQTT_PORT = "rsmqttport";

        public static final String TAG_SYSTEM_INFO = "system_info";
        public static final String TAG_EDITION = "edition";
        public static final String TAG_DPZIP = "dpzip";

        public static final String ATTR_HTTP_URL = "HttpUrl";
        public static final String ATTR_SIZE = "size";

        /**
         * State strings the server can return; STATE_BREAKING and STATE_DISPATCH are also used as
         * the state query value in the V1 download URLs.
         */
        public static final String STATE_OK = "ok";
        public static final String STATE_PARAMETER_ERROR = "Data_loss";
        public static final String STATE_UNKNOWN_CLIENT = "not_dp";
        public static final String STATE_TOKEN_DUPLICATED = "duplicated_client";
        public static final String STATE_UNAUTHORIZED = "Auth_fail";
        public static final String STATE_TOKEN_NOT_MATCH = "token_not_match";
        public static final String STATE_ABORT_DISPATCHING = "1";
        public static final String STATE_BREAKING = "breaking";
        public static final String STATE_DISPATCH = "dispatch";
    }
}
