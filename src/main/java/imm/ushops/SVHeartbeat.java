/*
 * Sends four kinds of JSON POST requests through an OkHttp client and routes each reply to the
 * matching overload of a typed Callback. Each request method builds its endpoint URL from the
 * current config through WebAPI, serializes the request, and enqueues the call so the reply
 * arrives later on an OkHttp worker thread. A RequestCallback remembers which request it was
 * created for, and that request picks the overload used for the reply. A reply arrives in one of
 * three forms: the parsed typed response when the server reports success, the generic JsonResp
 * when it reports failure, or an Exception for transport, HTTP, body or unknown-status errors. The
 * URL and config are read when a request is made, but mCallback is read only when the reply comes
 * in, so setup must come before request while setCallback can change at any time.
 */
package imm.ushops;

import android.util.Log;

import imm.ushops.config.AtUssConfig;
import imm.ushops.info.JsonEIS;
import imm.ushops.info.JsonResp;
import imm.ushops.info.JsonStore;
import imm.utils.data.JsonSerialization;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class SVHeartbeat {
    /**
     * Each request type has three outcomes: typed success, server-reported failure, or exception.
     * Exactly one of the three is called per delivered reply, on the OkHttp thread that handled
     * the call.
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

    private static final String STAG = SVHeartbeat.class.getSimpleName();
    /**
     * The hex identity hash keeps log lines of separate instances apart, for example the old and
     * new heartbeats after SVMessenger.initialize replaces one with the other.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Values are in milliseconds: 10 * 1000 = 10000 ms, so each of connect, write and read has its
     * own 10-second limit.
     */
    private static final long TIMEOUT_CONNECT = 10 * 1000;
    private static final long TIMEOUT_WRITE = 10 * 1000;
    private static final long TIMEOUT_READ = 10 * 1000;

    /**
     * Built once in the constructor. The socket setup cannot change afterwards, so a different TLS
     * setting needs a new SVHeartbeat.
     */
    private final OkHttpClient mHttpClient;
    /**
     * Default config used until setup is called. The request methods read it for the host URL.
     */
    private AtUssConfig mAtUssConfig = AtUssConfig.Builder.newInstance().create();

    /**
     * Read on the reply thread when a reply arrives. While it is null, replies are logged and then
     * dropped.
     */
    private Callback mCallback;

    SVHeartbeat() {
        mHttpClient = createHttpClient(false);
    }

    /**
     * The flag only decides which of the two client builds in createHttpClient is used.
     */
    SVHeartbeat(boolean bInsecureSocket) {
        mHttpClient = createHttpClient(bInsecureSocket);
    }

    /**
     * A null argument falls back to a default-built config, so mAtUssConfig is never null when
     * WebAPI dereferences it.
     */
    void setup(AtUssConfig atUssConfig) {
        mAtUssConfig = atUssConfig != null ? atUssConfig : AtUssConfig.Builder.newInstance().create();
    }

    void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Two checks can stop the call: WebAPI returns null for an invalid URL, and
     * createPostJsonRequest returns null for a null URL, a rejected URL or a null reqData, whose
     * NullPointerException it catches. In either case only a warning is logged and no Callback
     * method ever fires for this request.
     */
    void request(JsonEIS.ReqAdd reqData) {
        final String url = WebAPI.getApiEisAdd(mAtUssConfig);
        final Request req = createPostJsonRequest(url, reqData);
        final RequestCallback cb = new RequestCallback(reqData);
        // The url check must stay, because a null url makes req null as well, but a non-null url
        // can still be refused by OkHttp's URL parser.
        if (url != null && req != null) {
            Log.i(TAG, "request(): " + url + " " + reqData.toJson());
            // enqueue returns at once. The matching onResp arrives later through cb on an OkHttp
            // thread.
            mHttpClient.newCall(req).enqueue(cb);
        } else {
            Log.w(TAG, "request(): Invalid " + url + " " + reqData);
        }
    }

    /**
     * Same flow as the add request, against the info endpoint.
     */
    void request(JsonEIS.ReqInfo reqData) {
        final String url = WebAPI.getApiEisInfo(mAtUssConfig);
        final Request req = createPostJsonRequest(url, reqData);
        final RequestCallback cb = new RequestCallback(reqData);
        if (url != null && req != null) {
            Log.i(TAG, "request(): " + url + " " + reqData.toJson());
            mHttpClient.newCall(req).enqueue(cb);
        } else {
            Log.w(TAG, "request(): Invalid " + url + " " + reqData);
        }
    }

    /**
     * Same flow as the add request, against the unregister endpoint.
     */
    void request(JsonEIS.ReqUnregister reqData) {
        final String url = WebAPI.getApiEisUnregister(mAtUssConfig);
        final Request req = createPostJsonRequest(url, reqData);
        final RequestCallback cb = new RequestCallback(reqData);
        if (url != null && req != null) {
            Log.i(TAG, "request(): " + url + " " + reqData.toJson());
            mHttpClient.newCall(req).enqueue(cb);
        } else {
            Log.w(TAG, "request(): Invalid " + url + " " + reqData);
        }
    }

    /**
     * Same flow as the add request, against the store name-list endpoint.
     */
    void request(JsonStore.ReqNameList reqData) {
        final String url = WebAPI.getApiStoreNameList(mAtUssConfig);
        final Request req = createPostJsonRequest(url, reqData);
        final RequestCallback cb = new RequestCallback(reqData);
        if (url != null && req != null) {
            Log.i(TAG, "request(): " + url + " " + reqData.toJson());
            mHttpClient.newCall(req).enqueue(cb);
        } else {
            Log.w(TAG, "request(): Invalid " + url + " " + reqData);
        }
    }

    /**
     * The two branches share the three timeouts and differ only in the SSL socket factory.
     */
    private OkHttpClient createHttpClient(boolean bInsecureSocket) {
        if (bInsecureSocket) {
            return new OkHttpClient.Builder().connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(createMySSLSocketFactory())
                    .build();
        } else {
            return new OkHttpClient.Builder().connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    private SSLSocketFactory createMySSLSocketFactory() {
        SSLSocketFactory ssf = null;
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] { new MyTrustManager() };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            ssf = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssf;
    }

    /**
     * Builds a POST whose body is argJson serialized once, here, with content type
     * application/json in UTF-8. Changes made to argJson after this call are not sent. Returns
     * null instead of throwing for a null argJson, a null url, or a url that OkHttp cannot parse
     * as HTTP or HTTPS.
     */
    private Request createPostJsonRequest(String url, JsonSerialization argJson) {
        Request req;

        try {
            final RequestBody reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    argJson.toJson());
            // NullPointerException, if url is null.
            // IllegalArgumentException, if url is an invalid HTTP or HTTPS URL.
            req = new Request.Builder().url(url).post(reqBody).build();
        } catch (NullPointerException e) {
            Log.w(TAG, "createPostJsonRequest(): " + e);
            req = null;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "createPostJsonRequest(): " + e);
            req = null;
        }

        return req;
    }

    private class MyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Exactly one of the four request fields is non-null, set by whichever constructor was used.
     * The handle methods test them in the fixed order add, info, unregister, name list to pick the
     * Callback overload.
     */
    private class RequestCallback implements okhttp3.Callback {
        private final JsonEIS.ReqAdd reqEisAdd;
        private final JsonEIS.ReqInfo reqEisInfo;
        private final JsonEIS.ReqUnregister reqEisUnregister;
        private final JsonStore.ReqNameList reqStoreNameList;

        private RequestCallback(JsonEIS.ReqAdd reqEisAdd) {
            this.reqEisAdd = reqEisAdd;
            this.reqEisInfo = null;
            this.reqEisUnregister = null;
            this.reqStoreNameList = null;
        }

        private RequestCallback(JsonEIS.ReqInfo reqEisInfo) {
            this.reqEisAdd = null;
            this.reqEisInfo = reqEisInfo;
            this.reqEisUnregister = null;
            this.reqStoreNameList = null;
        }

        private RequestCallback(JsonEIS.ReqUnregister reqEisUnregister) {
            this.reqEisAdd = null;
            this.reqEisInfo = null;
            this.reqEisUnregister = reqEisUnregister;
            this.reqStoreNameList = null;
        }

        private RequestCallback(JsonStore.ReqNameList reqStoreNameList) {
            this.reqEisAdd = null;
            this.reqEisInfo = null;
            this.reqEisUnregister = null;
            this.reqStoreNameList = reqStoreNameList;
        }

        /**
         * Called for failures where no HTTP response arrived, such as a connection error or a
         * timeout after the 10-second limits. The IOException is passed on as the Exception
         * outcome.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            Log.w(TAG, "onFailure(): " + e + " @ " + call.request().url());
            handleCallback(e);
        }

        @Override
        public void onResponse(Call call, Response resp) {
            // Trace: HTTP 503 takes the last branch and reports IOException("HTTP status code
            // 503"). HTTP 200 with a body whose status is neither success nor failure reports
            // "Unknown status!" with the raw JSON. A 2xx body that reads successfully always ends
            // in exactly one of handleSuccess, handleFailure or handleCallback.
            final IOException e;

            // Note: The body of the response will close when the response body is closed.
            // If you need the body to last longer call source() or string(); they will leave the
            // body open while they run, closing automatically when complete. The methods
            // bytes(), byteString(), or charStream() all have similar semantics to string().
            if (resp.isSuccessful()) {
                final ResponseBody body = resp.body();
                if (body != null) {
                    try {
                        // string() reads the whole body and then closes it, which also releases
                        // the response. A read error is caught below and reported as the Exception
                        // outcome.
                        final String json = body.string();
                        // The generic status envelope is parsed first to choose the outcome. On
                        // success the same string is parsed again into the typed response inside
                        // handleSuccess.
                        final JsonResp jsonResp = JsonResp.normalize(JsonResp.parseRaw(json));
                        if (jsonResp.isSuccess()) {
                            handleSuccess(json);
                        } else if (jsonResp.isFailure()) {
                            handleFailure(jsonResp);
                        } else {
                            e = new IOException("Unknown status! " + json);
                            Log.w(TAG, "onResponse(): " + resp + " " + json);
                            handleCallback(e);
                        }
                    } catch (IOException e1) {
                        Log.w(TAG, "onResponse(): " + e1);
                        handleCallback(e1);
                    }
                } else {
                    e = new IOException("No response body!");
                    Log.w(TAG, "onResponse(): " + e);
                    handleCallback(e);
                }
            } else {
                e = new IOException("HTTP status code " + resp.code());
                Log.w(TAG, "onResponse(): " + e + " " + resp);
                // The body is never read on this path, so the response is closed explicitly to
                // free its connection.
                resp.close();
                handleCallback(e);
            }
        }

        /**
         * Reports an error to the Callback overload that matches the stored request. Returns false
         * only when no Callback is set, and true otherwise, even if none of the four request
         * fields matched.
         */
        private boolean handleCallback(Exception e) {
            if (mCallback == null) {
                return false;
            }

            if (reqEisAdd != null) {
                mCallback.onResp(reqEisAdd, e);
            } else if (reqEisInfo != null) {
                mCallback.onResp(reqEisInfo, e);
            } else if (reqEisUnregister != null) {
                mCallback.onResp(reqEisUnregister, e);
            } else if (reqStoreNameList != null) {
                mCallback.onResp(reqStoreNameList, e);
            }

            return true;
        }

        /**
         * Parses the typed response for the stored request, normalizes it and delivers it. The
         * parse runs even when no Callback is set, and the method returns true only when a
         * Callback actually received the result.
         */
        private boolean handleSuccess(String json) {
            if (reqEisAdd != null) {
                final JsonEIS.RespAdd respEisAdd = JsonEIS.normalize(JsonEIS.RespAdd.parseRaw(json));
                if (mCallback != null) {
                    mCallback.onResp(reqEisAdd, respEisAdd);
                    return true;
                }
            } else if (reqEisInfo != null) {
                final JsonEIS.RespInfo respEisInfo = JsonEIS.normalize(JsonEIS.RespInfo.parseRaw(json));
                if (mCallback != null) {
                    mCallback.onResp(reqEisInfo, respEisInfo);
                    return true;
                }
            } else if (reqEisUnregister != null) {
                final JsonEIS.RespUnregister respEisUnregister = JsonEIS.normalize(JsonEIS.RespUnregister.parseRaw(json));
                if (mCallback != null) {
                    mCallback.onResp(reqEisUnregister, respEisUnregister);
                    return true;
                }
            } else if (reqStoreNameList != null) {
                final JsonStore.RespNameList respStoreNameList = JsonStore.normalize(JsonStore.RespNameList.parseRaw(json));
                if (mCallback != null) {
                    mCallback.onResp(reqStoreNameList, respStoreNameList);
                    return true;
                }
            }

            return false;
        }

        /**
         * Passes the normalized server failure envelope on unchanged. The return value follows the
         * same rule as handleCallback.
         */
        private boolean handleFailure(JsonResp jsonResp) {
            if (mCallback == null) {
                return false;
            }

            if (reqEisAdd != null) {
                mCallback.onResp(reqEisAdd, jsonResp);
            } else if (reqEisInfo != null) {
                mCallback.onResp(reqEisInfo, jsonResp);
            } else if (reqEisUnregister != null) {
                mCallback.onResp(reqEisUnregister, jsonResp);
            } else if (reqStoreNameList != null) {
                mCallback.onResp(reqStoreNameList, jsonResp);
            }

            return true;
        }

    }
}
