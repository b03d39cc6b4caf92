/*
 * Keeps one process-wide instance that sends requests through an SVHeartbeat and caches the latest
 * reply of each request type so it can be read later. init creates the instance once. initialize
 * then replaces the heartbeat with one built from the given config and wires it to an inner
 * listener; until it runs, replies reach no listener at all. Each reply first updates the matching
 * cached field and is then forwarded to the app Callback. A success stores the parsed response,
 * while a failure or an error resets the field to its normalized empty value. unInitialize only
 * detaches the listener, and the config and cached values stay as they were.
 */
package imm.ushops;

import android.content.Context;
import android.util.Log;

import imm.ushops.config.AtUssConfig;
import imm.ushops.info.JsonEIS;
import imm.ushops.info.JsonResp;
import imm.ushops.info.JsonStore;

public class SVMessenger {
    /**
     * Same overloads as SVHeartbeat.Callback. Calls arrive on the heartbeat's reply thread, after
     * the matching cache field has already been updated.
     */
    public interface Callback {
        void onResp(JsonEIS.ReqAdd req, JsonEIS.RespAdd resp);
        void onResp(JsonEIS.ReqAdd req, JsonResp resp);
        void onResp(JsonEIS.ReqAdd req, Exception e);

        void onResp(JsonEIS.ReqInfo req, JsonEIS.RespInfo resp);
        void onResp(JsonEIS.ReqInfo req, JsonResp resp);
        void onResp(JsonEIS.ReqInfo req, Exception e);

        void onResp(JsonEIS.ReqUnregister req, JsonEIS.RespUnregister resp);
        void onResp(JsonEIS.ReqUnregister req, JsonResp resp);
        void onResp(JsonEIS.ReqUnregister req, Exception e);

        void onResp(JsonStore.ReqNameList req, JsonStore.RespNameList resp);
        void onResp(JsonStore.ReqNameList req, JsonResp resp);
        void onResp(JsonStore.ReqNameList req, Exception e);
    }

    private static final String TAG = SVMessenger.class.getSimpleName();
    /**
     * Set once by init. getInstance returns null before that.
     */
    private static SVMessenger INSTANCE;

    private SVHeartbeat mSVHeartbeat;
    private AtUssConfig mAtUssConfig = AtUssConfig.Builder.newInstance().create();

    private Callback mCallback;
    /**
     * Each cache field starts at the value JsonEIS or JsonStore.normalize gives for null.
     * initialize and every failure or error reply reset it to that same value.
     */
    private JsonEIS.RespAdd mEisAdd = JsonEIS.normalize((JsonEIS.RespAdd) null);
    private JsonEIS.RespInfo mEisInfo = JsonEIS.normalize((JsonEIS.RespInfo) null);
    private JsonEIS.RespUnregister mEisUnregister = JsonEIS.normalize((JsonEIS.RespUnregister) null);
    private JsonStore.RespNameList mStoreNameList = JsonStore.normalize((JsonStore.RespNameList) null);

    /**
     * A null context throws even when the instance already exists. Later calls with a valid
     * context do nothing, and their context is ignored.
     */
    public static void init(Context context) {
        if (context == null) { throw new IllegalArgumentException("Empty context!"); }
        if (INSTANCE == null) {
            INSTANCE = new SVMessenger(context);
        }
    }

    public static SVMessenger getInstance() {
        return INSTANCE;
    }

    /**
     * This first heartbeat uses default TLS, the default config and no callback. Requests sent
     * before initialize therefore get no reply handling.
     */
    private SVMessenger(Context context) {
        mSVHeartbeat = new SVHeartbeat();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Resets all four caches, then swaps heartbeats. For example, enableSSLVerify = true gives
     * SVHeartbeat(false), the default client build.
     */
    public void initialize(AtUssConfig atUssConfig) {
        Log.i(TAG, "initialize(): " + atUssConfig);

        mAtUssConfig = atUssConfig != null ? atUssConfig : AtUssConfig.Builder.newInstance().create();
        mEisAdd = JsonEIS.normalize((JsonEIS.RespAdd) null);
        mEisInfo = JsonEIS.normalize((JsonEIS.RespInfo) null);
        mEisUnregister = JsonEIS.normalize((JsonEIS.RespUnregister) null);
        mStoreNameList = JsonStore.normalize((JsonStore.RespNameList) null);

        // Detaching the old heartbeat first means replies still in flight on it are dropped.
        // Without this, they could overwrite the caches that were just reset.
        mSVHeartbeat.setCallback(null);
        mSVHeartbeat = new SVHeartbeat(!mAtUssConfig.enableSSLVerify);
        mSVHeartbeat.setCallback(new SVHeartbeatListener());

        // The listener and the config are both in place before any request can go through the new
        // heartbeat.
        mSVHeartbeat.setup(mAtUssConfig);
    }

    /**
     * Requests can still be sent afterwards, but their replies are only logged and dropped until
     * initialize runs again.
     */
    public void unInitialize() {
        Log.i(TAG, "unInitialize(): " + mAtUssConfig);
        mSVHeartbeat.setCallback(null);
    }

    public AtUssConfig getConfig() {
        return mAtUssConfig;
    }

    /**
     * Each getter returns the cached value from the last reply of its type. That value is the
     * normalized empty value if the last reply of that type failed or no reply has arrived.
     */
    public JsonEIS.RespAdd getEisAdd() {
        return mEisAdd;
    }

    public JsonEIS.RespInfo getEisInfo() {
        return mEisInfo;
    }

    public JsonEIS.RespUnregister getEisUnregister() {
        return mEisUnregister;
    }

    public JsonStore.RespNameList getStoreNameList() {
        return mStoreNameList;
    }

    /**
     * Forwards the request without checking it. An invalid URL or a null request is dropped inside
     * SVHeartbeat, and neither the caches nor the callback hear of it.
     */
    public void request(JsonEIS.ReqAdd reqData) {
        mSVHeartbeat.request(reqData);
    }

    public void request(JsonEIS.ReqInfo reqData) {
        mSVHeartbeat.request(reqData);
    }

    public void request(JsonEIS.ReqUnregister reqData) {
        mSVHeartbeat.request(reqData);
    }

    public void request(JsonStore.ReqNameList reqData) {
        mSVHeartbeat.request(reqData);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // internal classes

    private class SVHeartbeatListener implements SVHeartbeat.Callback {

        /**
         * A success replaces the cache with the parsed response before the app callback runs, so
         * getEisAdd already returns it from inside that callback.
         */
        @Override
        public void onResp(JsonEIS.ReqAdd req, JsonEIS.RespAdd resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mEisAdd = resp;
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        /**
         * A server-reported failure clears the cached add response instead of keeping an older
         * success.
         */
        @Override
        public void onResp(JsonEIS.ReqAdd req, JsonResp resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mEisAdd = JsonEIS.normalize((JsonEIS.RespAdd) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqAdd req, Exception e) {
            Log.w(TAG, "onResp(): " + e);
            SVMessenger.this.mEisAdd = JsonEIS.normalize((JsonEIS.RespAdd) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, e);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqInfo req, JsonEIS.RespInfo resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mEisInfo = resp;
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqInfo req, JsonResp resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mEisInfo = JsonEIS.normalize((JsonEIS.RespInfo) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqInfo req, Exception e) {
            Log.w(TAG, "onResp(): " + e);
            SVMessenger.this.mEisInfo = JsonEIS.normalize((JsonEIS.RespInfo) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, e);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqUnregister req, JsonEIS.RespUnregister resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mEisUnregister = resp;
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqUnregister req, JsonResp resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mEisUnregister = JsonEIS.normalize((JsonEIS.RespUnregister) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonEIS.ReqUnregister req, Exception e) {
            Log.w(TAG, "onResp(): " + e);
            SVMessenger.this.mEisUnregister = JsonEIS.normalize((JsonEIS.RespUnregister) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, e);
            }
        }

        @Override
        public void onResp(JsonStore.ReqNameList req, JsonStore.RespNameList resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mStoreNameList = resp;
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonStore.ReqNameList req, JsonResp resp) {
            Log.i(TAG, "onResp(): " + resp);
            SVMessenger.this.mStoreNameList = JsonStore.normalize((JsonStore.RespNameList) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, resp);
            }
        }

        @Override
        public void onResp(JsonStore.ReqNameList req, Exception e) {
            Log.w(TAG, "onResp(): " + e);
            SVMessenger.this.mStoreNameList = JsonStore.normalize((JsonStore.RespNameList) null);
            if (SVMessenger.this.mCallback != null) {
                SVMessenger.this.mCallback.onResp(req, e);
            }
        }
    }
}
