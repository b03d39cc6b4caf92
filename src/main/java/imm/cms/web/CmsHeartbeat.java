/*
 * Reports this device's status and details to a CMS server over HTTP with OkHttp, and hands the
 * server's answers back through one Callback. Heartbeat, delivery and program-info requests are
 * queued as messages to a single background HandlerThread. SyncTask runs them there one at a time
 * with blocking calls, in the order they were queued. Upgrade, platform, network, process, sensor,
 * schedule and event-script requests are instead enqueued as async OkHttp calls. Of those, only
 * the upgrade reply is parsed and passed on; the rest only log the result. Every URL comes from
 * WebAPI using the current AtCmsConfig, so setup should run before the sync methods for them to
 * use a real configuration.
 */
package imm.cms.web;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import imm.cms.config.AtCmsConfig;
import imm.cms.info.AtState;
import imm.cms.info.cmd.CmsCmd;
import imm.cms.info.cmd.DispatchSetup;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.UpgradeSetup;
import imm.utils.AndroidUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CmsHeartbeat
{
    /**
     * The identity hash tells the logs of separate instances apart; the same string also names the
     * HandlerThread.
     */
    private final String TAG = this.getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());

    /**
     * 20*1000 ms is 20 seconds, applied to the connect, write and read phases of every call made
     * through mHttpClient.
     */
    private static final long TIMEOUT_CONNECT = 20*1000;
    private static final long TIMEOUT_READ = 20*1000;
    private static final long TIMEOUT_WRITE = 20*1000;

    /**
     * Message codes handled by SyncTask; the values 256, 4096 and 4352 are distinct so the
     * dispatch in handleMessage cannot confuse them.
     */
    private static final int MSG_SYNC = 256;
    private static final int MSG_SYNC_DELIVERY = 256*16;
    private static final int MSG_SYNC_PROGRAM_INFO = 256*17;


    /**
     * Interface for delivering the heart beat synchronize response.
     */
    public interface Callback
    {
        /**
         * Called on an OkHttp callback thread with whatever UpgradeSetup.parseRawData returns for
         * a 2xx upgrade reply; non-2xx replies produce no call.
         */
        void onReceive(UpgradeSetup upgradeSetup);

        /**
         * Called on the sync thread after a 2xx heartbeat reply; rawData is the full body text and
         * cmdSync is parsed from it.
         */
        void onSync(final AtState atState, final CmsCmd cmdSync, final String rawData);

        /**
         * Called on the sync thread when the heartbeat gets a null response, has no body, returns
         * a non-2xx status, or the call throws IOException or IllegalStateException.
         */
        void onSyncException(final AtState atState, final Exception exception);

        /**
         * Called on the sync thread for a 2xx reply to a delivery request not marked finish.
         */
        void onDelivery(final AtState atState, final CmsCmd cmdDelivery);

        /**
         * Called instead of onDelivery when the request was queued by syncDeliveryFinish.
         */
        void onDeliveryFinish(final AtState atState, final CmsCmd cmdDelivery);

        /**
         * Receives non-2xx statuses and call failures for both delivery kinds.
         */
        void onDeliveryException(final AtState atState, final Exception exception);
    }

    /**
     * Each use checks for null, so while no callback is set every parsed result is dropped after
     * logging.
     */
    private Callback mCallback;

    /**
     * A default config is used until setup supplies one.
     */
    private AtCmsConfig mAtCmsConfig = AtCmsConfig.Builder.newInstance().create();
    /**
     * Built with bUseSSL false, so connections use OkHttp's default socket factory and the three
     * timeouts only.
     */
    private final OkHttpClient mHttpClient = createHttpClient(false);
    private final HandlerThread mSyncThread = new HandlerThread(TAG);
    private final Handler mSyncHandler;

    public CmsHeartbeat()
    {
        // The thread must be started first; HandlerThread.getLooper waits for the looper and
        // returns null for a thread that was never started.
        mSyncThread.start();
        // SyncTask handles every message on this looper, so queued syncs never overlap each other.
        mSyncHandler = new Handler(mSyncThread.getLooper(), new SyncTask());
    }

    public void setup(AtCmsConfig config)
    {
        // Passing null resets to a fresh default config rather than keeping the previous one.
        mAtCmsConfig = (null == config) ? AtCmsConfig.Builder.newInstance().create() : config;
    }

    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }

    public void sync(final AtState atState)
    {
        // Zero delay queues the heartbeat to run as soon as the sync thread is free.
        sync(atState, 0);
    }

    /**
     * Synchronize (heart beat) status with CMS server.
     *
     * @param atState     heart beat status
     * @param delayMillis delay before sending the request, in milliseconds
     */
    public void sync(final AtState atState, final long delayMillis)
    {
        try
        {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL; that and a
            // NullPointerException from building the URL are logged, and nothing is queued.
            final Request request = new Request.Builder().url(WebAPI.getSyncHeartbeat(mAtCmsConfig, atState)).get().build();
            final Bundle.Sync bundleSync = Bundle.Sync.Builder.newInstance().set(atState).set(request).create();

            // Dropping any pending heartbeat first means only the latest state is sent: sync(a,
            // 5000) followed by sync(b, 0) sends only b. A heartbeat already executing on the
            // thread is not affected.
            mSyncHandler.removeMessages(MSG_SYNC);
            mSyncHandler.sendMessageDelayed(mSyncHandler.obtainMessage(MSG_SYNC, bundleSync), delayMillis);

            Log.d(TAG, "sync(): delay="+delayMillis+", "+ request);
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "sync(): "+e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "sync(): "+e);
        }
    }

    /**
     * Synchronize the update setup with CMS server.
     * @param atState heart beat status
     */
    public void syncUpgrade(final AtState atState)
    {
        Request request;

        try
        {
            // Only IllegalArgumentException from a bad URL is caught here; it is logged and no
            // request is sent.
            final String url = WebAPI.getSyncUpgrade(mAtCmsConfig, atState);
            request = new Request.Builder().url(url).get().build();

            Log.d(TAG, "syncUpgrade(): "+ url);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "syncUpgrade(): "+e);
            return;
        }

        final SyncUpgradeCallback syncUpgradeCallback = new SyncUpgradeCallback(atState);
        // Runs on OkHttp's dispatcher rather than the sync thread, so it can overlap with queued
        // heartbeats.
        mHttpClient.newCall(request).enqueue(syncUpgradeCallback);
    }

    /**
     * Synchronize the delivery command with CMS server.
     * @param atState heart beat status
     */
    public void syncDelivery(final AtState atState)
    {
        try
        {
            // Delivery messages are not removed before sending, so every call queues its own
            // request, which runs in FIFO order behind any pending messages.
            final Request request = new Request.Builder().url(WebAPI.getSyncDelivery(mAtCmsConfig, atState)).get().build();
            final Bundle.Delivery bundleDelivery = Bundle.Delivery.Builder.newInstance().set(atState).set(request).create();

            mSyncHandler.obtainMessage(MSG_SYNC_DELIVERY, bundleDelivery).sendToTarget();

            Log.d(TAG, "syncDelivery(): "+ request);
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "syncDelivery(): "+e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "syncDelivery(): "+e);
        }
    }

    /**
     * Get the delivery finish command
     * @param atState heart beat status
     */
    public void syncDeliveryFinish(final AtState atState)
    {
        try
        {
            final Request request = new Request.Builder().url(WebAPI.getSyncDeliveryFinish(mAtCmsConfig, atState)).get().build();
            // The finish flag is the only difference from syncDelivery; it makes
            // handleSyncDelivery report through onDeliveryFinish.
            final Bundle.Delivery bundleDelivery = Bundle.Delivery.Builder.newInstance().set(atState).set(request).setFinish(true).create();

            mSyncHandler.obtainMessage(MSG_SYNC_DELIVERY, bundleDelivery).sendToTarget();

            Log.d(TAG, "syncDeliveryFinish(): "+ request);
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "syncDeliveryFinish(): "+e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "syncDeliveryFinish(): "+e);
        }
    }

    /**
     * Synchronize player's platform information with CMS server.
     */
    public void syncPlatformInfo()
    {
        // totalMem is in bytes and is divided down to KiB, e.g. 2147483648 bytes becomes 2097152.
        final long totalMem = (AndroidUtil.getMemoryInfo().totalMem/1024);
        String osInfo = "Android "+android.os.Build.VERSION.RELEASE;
        String verInfo = "";
        // Builds one "name version; " entry per tracked app that reports a non-empty version, e.g.
        // "A 1.0; B 2.3; "; apps without a version are skipped, and an empty list leaves verInfo
        // as "".
        for (final String packageName : mAtCmsConfig.getVersionTrackApps())
        {
            final String appName = AndroidUtil.getAppName(packageName);
            final String verName = AndroidUtil.getAppVersion(packageName);
            if (null != verName && !verName.isEmpty()) verInfo += appName + " " +verName +"; ";
        }
        final String cpuModel = AndroidUtil.getCpuModelName();
        final String biosInfo = "BIOS "+ android.os.Build.DISPLAY;

        // The OS attribute joins the OS string and the app versions, e.g. "Android 9; A 1.0; ".
        // All values are concatenated into the XML as they are.
        final String xmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<root>\n" +
                "  <Response Source=\"AisWatcher\" Type=\"GetPlatformInfo\">\n" +
                "    <GetPlatformInfoResponse>\n" +
                "      <PlatformInfo OS=\"" + osInfo + "; " + verInfo + "\" CPU=\"" + cpuModel + "\" RAM=\"" + totalMem + "\" Model=\"" + biosInfo + "\" IntelAmtSupport=\"False\" />\n" +
                "    </GetPlatformInfoResponse>\n" +
                "  </Response>\n" +
                "</root>";

        // A null request means the device-info URL could not be built from the current config;
        // that case is logged and nothing is sent.
        Request request = createUpdateDeviceInfoRequest(xmlData);
        if (null == request)
        {
            Log.w(TAG, "syncPlatformInfo(): Invalid request!");
            return;
        }

        // The reply is only logged, and closing it releases the connection back to the client's
        // pool.
        final okhttp3.Callback callback = new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "syncPlatformInfo(): "+call+" "+e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                Log.d(TAG, "syncPlatformInfo(): "+response);
                response.close();
            }
        };

        // Sent asynchronously, so this method returns before the server answers.
        mHttpClient.newCall(request).enqueue(callback);
    }

    public void syncNetworkInterfaces()
    {
        final String ipv4 = AndroidUtil.getLocalIpAddress();
        final String ipv6 = AndroidUtil.getLocalIpAddressV6();
        String macAddr = AndroidUtil.getMacAddress();
        // A missing MAC becomes a fixed placeholder so the attribute is never the text "null".
        if (null == macAddr) macAddr = "00000000";
        // Separators are removed, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
        macAddr = macAddr.replace(":", "");

        // A single Ethernet interface is reported, with the IPv6 and IPv4 addresses inserted as
        // returned, including null ones.
        final String xmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<root>\n" +
                "  <Response Source=\"AisWatcher\" Type=\"GetNetworkInterfaces\">\n" +
                "    <GetNetworkInterfacesResponse>\n" +
                "      <NetworkInterfaces>\n" +
                "        <NetworkInterface Type=\"Ethernet\" Name=\"ETH-0\" Description=\"Ethernet\" PhysicalAddress="+"\""+macAddr+"\""+">\n" +
                "          <UnicastAddresses>\n" +
                "            <Address Family=\"InterNetworkV6\">"+ipv6+"</Address>\n" +
                "            <Address Family=\"InterNetwork\">"+ipv4+"</Address>\n" +
                "          </UnicastAddresses>\n" +
                "        </NetworkInterface>\n" +
                "      </NetworkInterfaces>\n" +
                "    </GetNetworkInterfacesResponse>\n" +
                "  </Response>\n" +
                "</root>";

        Request request = createUpdateDeviceInfoRequest(xmlData);
        if (null == request)
        {
            Log.w(TAG, "syncNetworkInterfaces(): Invalid request!");
            return;
        }

        final okhttp3.Callback callback = new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "syncNetworkInterfaces(): "+call+" "+e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                Log.d(TAG, "syncNetworkInterfaces(): "+response);
                response.close();
            }
        };

        mHttpClient.newCall(request).enqueue(callback);
    }

    public void syncProcesses(final AtState atState)
    {
        // The body is the text of atState.deviceProcess, sent as is. A null atState or
        // deviceProcess throws to the caller, since only URL and body building are guarded inside
        // createUpdateDeviceInfoRequest.
        Request request = createUpdateDeviceInfoRequest(atState.deviceProcess.toString());
        if (null == request)
        {
            Log.w(TAG, "syncProcesses(): Invalid request!");
            return;
        }

        final okhttp3.Callback callback = new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "syncProcesses(): "+call+" "+e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                Log.d(TAG, "syncProcesses(): "+response);
                response.close();
            }
        };

        mHttpClient.newCall(request).enqueue(callback);
    }

    public void syncHardwareSensors()
    {
        final ActivityManager.MemoryInfo memInfo = AndroidUtil.getMemoryInfo();
        // Bytes are divided by 2^30 to give GiB. For example, 4 GiB total and 1 GiB available give
        // 3 GiB used and a load of 75.0 percent.
        final double memInfoTotalMem = memInfo.totalMem/1073741824.0;
        final double memInfoAvailMem = memInfo.availMem/1073741824.0;
        final double memInfoUsedMem = memInfoTotalMem-memInfoAvailMem;
        final double memLoad = 100.0*memInfoUsedMem/memInfoTotalMem;

        final String xmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<root>\n" +
                "  <Response Source=\"AisWatcher\" Type=\"GetHardwareSensors\">\n" +
                "    <GetHardwareSensorsResponse>\n" +
                "      <Hardwares>\n" +
                "        <Hardware Type=\"CPU\" Name=\"CPU Core\">\n" +
                "          <Sensors>\n" +
                "            <Sensor Type=\"Load\" Name=\"CPU Total\" Value=\""+String.valueOf(AndroidUtil.getCpuUsage())+"\" />\n" +
                "          </Sensors>\n" +
                "        </Hardware>\n" +
                "        <Hardware Type=\"RAM\" Name=\"Generic Memory\">\n" +
                "          <Sensors>\n" +
                "            <Sensor Type=\"Load\" Name=\"Memory\" Value=\""+memLoad+"\" />\n" +
                "            <Sensor Type=\"Data\" Name=\"Used Memory\" Value=\""+memInfoUsedMem+"\" />\n" +
                "            <Sensor Type=\"Data\" Name=\"Available Memory\" Value=\""+memInfoAvailMem+"\" />\n" +
                "          </Sensors>\n" +
                "        </Hardware>\n" +
                "      </Hardwares>\n" +
                "    </GetHardwareSensorsResponse>\n" +
                "  </Response>\n" +
                "</root>";

        Request request = createUpdateDeviceInfoRequest(xmlData);
        if (null == request)
        {
            Log.w(TAG, "syncHardwareSensors(): Invalid request!");
            return;
        }

        final okhttp3.Callback callback = new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "syncHardwareSensors(): "+call+" "+e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                Log.d(TAG, "syncHardwareSensors(): "+response);
                response.close();
            }
        };

        mHttpClient.newCall(request).enqueue(callback);
    }

    public void syncScheduleInfo(final DispatchSetup dispatchSetup)
    {
        Request request;

        try
        {
            // The schedule report is carried entirely in the URL of a GET; a NullPointerException
            // or malformed URL is logged and nothing is sent.
            final String url = WebAPI.getUpdateSchedule(mAtCmsConfig, dispatchSetup);
            request = new Request.Builder().url(url).get().build();

            Log.d(TAG, "syncScheduleInfo(): "+ url);
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "syncScheduleInfo(): "+e);
            return;
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "syncScheduleInfo(): "+e);
            return;
        }

        final okhttp3.Callback callback = new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "syncScheduleInfo(): "+call+" "+e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                Log.d(TAG, "syncScheduleInfo(): "+response);
                response.close();
            }
        };

        mHttpClient.newCall(request).enqueue(callback);
    }

    public void syncProgramInfo(final String programId, final String programGuid, final String playlistName)
    {
        try
        {
            // The program fields go into the URL, and the request is queued to the sync thread, so
            // it runs in order with pending heartbeats and deliveries.
            final String url = WebAPI.getUpdateProgram(mAtCmsConfig, programId, programGuid, playlistName);
            final Request request = new Request.Builder().url(url).get().build();

            // The bare Request is the message object here, unlike the Bundle types used by the
            // other two codes.
            mSyncHandler.obtainMessage(MSG_SYNC_PROGRAM_INFO, request).sendToTarget();

            Log.d(TAG, "syncProgramInfo(): "+ request);
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "syncProgramInfo(): "+e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "syncProgramInfo(): "+e);
        }
    }

    public void syncEventScript(final EventScript eventScript)
    {
        Request request;

        try
        {
            // The event script is encoded into a GET URL; failures to build it are logged and the
            // method returns without sending.
            final String url = WebAPI.getUpdateEventScript(mAtCmsConfig, eventScript);
            request = new Request.Builder().url(url).get().build();

            Log.d(TAG, "syncEventScript(): "+ url);
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "syncEventScript(): "+e);
            return;
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "syncEventScript(): "+e);
            return;
        }

        final okhttp3.Callback callback = new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "syncEventScript(): "+call+" "+e);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                Log.d(TAG, "syncEventScript(): "+response);
                response.close();
            }
        };

        mHttpClient.newCall(request).enqueue(callback);
    }


    /**
     * Allocate OkHttpClient to synchronize heart beat with the CMS server.
     *
     * @param bUseSSL whether to use the custom SSL socket factory
     */
    private OkHttpClient createHttpClient(boolean bUseSSL)
    {
        // The true branch attaches the socket factory from createMySSLSocketFactory, which is null
        // if its TLS setup threw.
        if (bUseSSL)
        {
            return new OkHttpClient.Builder().connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(createMySSLSocketFactory()).build();
        }
        else
        {
            return new OkHttpClient.Builder().connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    private SSLSocketFactory createMySSLSocketFactory()
    {
        SSLSocketFactory ssfFactory = null;

        try
        {
            // No key managers are given, so no client certificate is offered, and server
            // certificates are checked by MyTrustManager.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new MyTrustManager() }, new SecureRandom());

            ssfFactory = ctx.getSocketFactory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ssfFactory;
    }

    /**
     * Create HTTP request for updating device info.
     *
     * @param content xml data
     * @return the request, or null if the settings are invalid
     */
    private Request createUpdateDeviceInfoRequest(final String content)
    {
        try
        {
            // Device-info reports share one URL and are told apart by the XML body, posted as
            // UTF-8 text/xml.
            final String url = WebAPI.getUpdateDeviceInfo(mAtCmsConfig);
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml; charset=UTF-8"), content);

            return new Request.Builder().url(url).post(requestBody).build();
        }
        catch (NullPointerException e)
        {
            Log.w(TAG, "createUpdateDeviceRequest(): "+e+" "+mAtCmsConfig);
            return null;
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "createUpdateDeviceRequest(): "+e+" "+mAtCmsConfig);
            return null;
        }
    }

    /**
     * Wraps the platform's default X509TrustManager and forwards every check to it, so
     * certificates are validated exactly as the default would.
     */
    private class MyTrustManager implements X509TrustManager
    {
        // Platform trust manager that performs the actual certificate validation
        private final X509TrustManager mDefaultTrustManager;

        MyTrustManager() throws GeneralSecurityException
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the system's default trust
            // store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // The first X509TrustManager found is used; others are ignored.
            for (TrustManager trustManager : factory.getTrustManagers())
            {
                if (trustManager instanceof X509TrustManager)
                {
                    found = (X509TrustManager) trustManager;
                    break;
                }
            }
            // Failing here makes the constructor throw, which createMySSLSocketFactory catches and
            // turns into a null factory.
            if (null == found) throw new KeyStoreException("No default X509TrustManager");
            mDefaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            mDefaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return mDefaultTrustManager.getAcceptedIssuers();
        }

    }

    /**
     * Handles the reply to syncUpgrade on an OkHttp thread; only 2xx replies reach the callback.
     */
    private class SyncUpgradeCallback implements okhttp3.Callback
    {
        private final String TAG = "CmsHeartbeat.SyncUpgrade@"+ Integer.toHexString(hashCode());
        private final AtState atState;

        private SyncUpgradeCallback(final AtState atState)
        {
            this.atState = atState;
        }

        @Override
        public void onFailure(Call call, IOException e)
        {
            Log.w(TAG, "onFailure(): "+e+ " @ "+call.request().url());
        }

        @Override
        public void onResponse(Call call, Response response)
        {
            // A non-2xx reply is logged and closed, and the callback receives nothing.
            if (!response.isSuccessful())
            {
                IOException e = new IOException("HTTP status code "+response.code());
                Log.w(TAG, "onResponse(): "+e+" "+response);
                response.close();
                return;
            }

            try
            {
                // string() reads and closes the whole body; a null body raises
                // NullPointerException, which is caught below along with read errors.
                final String rawData = response.body().string();

                UpgradeSetup upgradeSetup = UpgradeSetup.parseRawData(rawData);
                if (null != mCallback) mCallback.onReceive(upgradeSetup);
            }
            catch (NullPointerException e)
            {
                Log.w(TAG, "onResponse(): "+e);
            }
            catch (IOException e)
            {
                Log.w(TAG, "onResponse(): "+e);
            }
        }
    }

    /**
     * Immutable holders that carry a request and its AtState through Message.obj to the sync
     * thread.
     */
    private static class Bundle
    {
        static class Sync
        {
            static class Builder
            {
                /**
                 * Defaults let create() work without any setter: a loopback placeholder request
                 * and a fresh default AtState.
                 */
                private Request request = new Request.Builder().url("https://127.0.0.1").build();
                private AtState atState = AtState.Builder.newInstance().create();

                static Builder newInstance()
                {
                    return new Builder();
                }

                protected Builder()
                {

                }

                public Sync create()
                {
                    return new Sync(this);
                }

                public Builder set(final Request request)
                {
                    this.request = (null == request) ? new Request.Builder().build() : request;
                    return this;
                }

                public Builder set(final AtState atState)
                {
                    // A null state is replaced with a fresh default so handlers never see a null
                    // atState.
                    this.atState = (null == atState) ? AtState.Builder.newInstance().create() : atState;
                    return this;
                }
            }

            public final Request request;
            public final AtState atState;

            private Sync(Builder builder)
            {
                this.request = builder.request;
                this.atState = builder.atState;
            }
        }

        static class Delivery
        {
            static class Builder
            {
                private Request request = new Request.Builder().url("https://127.0.0.1").build();
                private AtState atState = AtState.Builder.newInstance().create();
                /**
                 * Defaults to false, which routes the reply to onDelivery.
                 */
                private boolean bFinish = false;

                static Builder newInstance()
                {
                    return new Builder();
                }

                protected Builder()
                {

                }

                public Delivery create()
                {
                    return new Delivery(this);
                }

                public Builder set(final Request request)
                {
                    this.request = (null == request) ? new Request.Builder().build() : request;
                    return this;
                }

                public Builder set(final AtState atState)
                {
                    this.atState = (null == atState) ? AtState.Builder.newInstance().create() : atState;
                    return this;
                }

                public Builder setFinish(final boolean value)
                {
                    this.bFinish = value;
                    return this;
                }
            }

            public final Request request;
            public final AtState atState;
            public final boolean bFinish;

            private Delivery(Builder builder)
            {
                this.request = builder.request;
                this.atState = builder.atState;
                this.bFinish = builder.bFinish;
            }
        }
    }

    private class SyncTask implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Dispatch is by message code; messages with unknown codes are ignored.
            if (msg.what == MSG_SYNC)
            {
                handleSync((Bundle.Sync)msg.obj);
            }
            else if (msg.what == MSG_SYNC_DELIVERY)
            {
                handleSyncDelivery((Bundle.Delivery)msg.obj);
            }
            else if (msg.what == MSG_SYNC_PROGRAM_INFO)
            {
                handleSyncProgramInfo((Request)msg.obj);
            }

            // Returning false lets Handler also call its own handleMessage, which does nothing by
            // default.
            return false;
        }

        private void handleSync(final Bundle.Sync bundleSync)
        {
            try
            {
                // execute blocks the sync thread until the reply or a timeout, up to 20 seconds
                // per phase, so later messages wait behind it.
                final Response response = mHttpClient.newCall(bundleSync.request).execute();
                final ResponseBody responseBody = (null == response) ? null : response.body();

                if (null == response)
                {
                    Log.w(TAG, "handleSync(): Null response! "+ bundleSync.request);
                    IOException e = new IOException("Null response");
                    if (null != mCallback) mCallback.onSyncException(bundleSync.atState, e);
                    return;
                }
                else if (null == responseBody)
                {
                    // Each error path closes the response before returning, so the connection is
                    // released even though the body is never read.
                    response.close();

                    IOException e = new IOException("No response body!");
                    Log.w(TAG, "handleSync(): "+e);
                    if (null != mCallback) mCallback.onSyncException(bundleSync.atState, e);
                    return;
                }
                else if (!response.isSuccessful())
                {
                    response.close();

                    IOException e = new IOException("HTTP status code "+response.code());
                    Log.w(TAG, "handleSync(): "+e+" "+response);
                    if (null != mCallback) mCallback.onSyncException(bundleSync.atState, e);
                    return;
                }

                // The body is read and parsed before the response is closed, and the callback runs
                // only after parsing.
                final String rawData = responseBody.string();
                final CmsCmd cmsCmd = CmsCmd.parseRawData(rawData);

                response.close();

                // The callback runs on the sync thread, so a slow onSync delays every queued
                // message.
                if (null != mCallback) mCallback.onSync(bundleSync.atState, cmsCmd, rawData);
            }
            catch (IOException e)
            {
                Log.w(TAG, "handleSync(): "+e);
                if (null != mCallback) mCallback.onSyncException(bundleSync.atState, e);
            }
            catch (IllegalStateException e)
            {
                Log.w(TAG, "handleSync(): "+e);
                if (null != mCallback) mCallback.onSyncException(bundleSync.atState, e);
            }
        }

        private void handleSyncDelivery(final Bundle.Delivery bundleDelivery)
        {
            try
            {
                final Response response = mHttpClient.newCall(bundleDelivery.request).execute();
                if (null == response)
                {
                    Log.w(TAG, "handleSyncDelivery(): Null response! "+bundleDelivery.request);
                    IOException e = new IOException("Null response");
                    if (null != mCallback) mCallback.onDeliveryException(bundleDelivery.atState, e);
                    return;
                }

                final ResponseBody responseBody = response.body();
                // The body is read only for a 2xx reply with a body; otherwise rawData is null and
                // parseRawData is still called with it.
                final String rawData = (response.isSuccessful() && null != responseBody) ? responseBody.string() : null;
                final CmsCmd cmsCmd = CmsCmd.parseRawData(rawData);

                // Closing before branching is fine because isSuccessful and code come from the
                // status line, not the body.
                response.close();

                if (!response.isSuccessful())
                {
                    Log.w(TAG, "handleSyncDelivery(): Failure! "+response);
                    IOException e = new IOException("HTTP code "+response.code());
                    if (null != mCallback) mCallback.onDeliveryException(bundleDelivery.atState, e);
                }
                else
                {
                    // When bFinish is set but no callback exists, control falls to the else
                    // branch, which checks for null again, so neither method is called.
                    if(bundleDelivery.bFinish && null != mCallback)
                    {
                        mCallback.onDeliveryFinish(bundleDelivery.atState, cmsCmd);
                    }
                    else
                    {
                        if(null != mCallback) mCallback.onDelivery(bundleDelivery.atState, cmsCmd);
                    }
                }

            }
            catch (IOException e)
            {
                Log.w(TAG, "handleSyncDelivery(): "+e);
                if (null != mCallback) mCallback.onDeliveryException(bundleDelivery.atState, e);
            }
            catch (IllegalStateException e)
            {
                Log.w(TAG, "handleSyncDelivery(): "+e);
                if (null != mCallback) mCallback.onDeliveryException(bundleDelivery.atState, e);
            }
        }

        private void handleSyncProgramInfo(final Request request)
        {
            try
            {
                // Only the status matters here: the response is closed without reading its body,
                // and the result is only logged.
                final Response response = mHttpClient.newCall(request).execute();
                if (null == response)
                {
                    Log.w(TAG, "handleSyncProgramInfo(): Null response! "+ request);
                    return;
                }

                response.close();

                if (!response.isSuccessful())
                {
                    Log.w(TAG, "handleSyncProgramInfo(): Failure! "+response);
                }
                else
                {
                    Log.d(TAG, "handleSyncProgramInfo(): "+response);
                }
            }
            catch (IOException e)
            {
                Log.w(TAG, "handleSyncProgramInfo(): "+e);
            }
            catch (IllegalStateException e)
            {
                Log.w(TAG, "handleSyncProgramInfo(): "+e);
            }

        }
    }
}
