/*
 * Builds each endpoint URL by appending a fixed path to hostUrl, and returns null when
 * URLUtil.isValidUrl rejects the result. For example, a null hostUrl concatenates to
 * "null/api/eis/add", which matches no accepted scheme prefix, so null is returned.
 */
package imm.ushops;

import android.webkit.URLUtil;

import imm.ushops.config.AtUssConfig;

class WebAPI {
    static final String EIS_ADD = "/api/eis/add";
    static final String EIS_INFO = "/api/eis/info";
    static final String EIS_UNREGISTER = "/api/eis/unregister";
    static final String STORE_NAME_LIST = "/api/store/namelist";

    /**
     * atUssConfig must be non-null. The SVHeartbeat callers make sure of this through their
     * default config.
     */
    static String getApiEisAdd(AtUssConfig atUssConfig) {
        final String url = atUssConfig.hostUrl + EIS_ADD;
        return !URLUtil.isValidUrl(url) ? null : url;
    }

    static String getApiEisInfo(AtUssConfig atUssConfig) {
        final String url = atUssConfig.hostUrl + EIS_INFO;
        return !URLUtil.isValidUrl(url) ? null : url;
    }

    static String getApiEisUnregister(AtUssConfig atUssConfig) {
        final String url = atUssConfig.hostUrl + EIS_UNREGISTER;
        return !URLUtil.isValidUrl(url) ? null : url;
    }

    static String getApiStoreNameList(AtUssConfig atUssConfig) {
        final String url = atUssConfig.hostUrl + STORE_NAME_LIST;
        return !URLUtil.isValidUrl(url) ? null : url;
    }
}
