/*
 * Keeps one MQTT client to a management server, and turns broker commands into calls on a
 * listener. Public connect, disconnect and subscribe requests are posted as delayed messages to a
 * Handler, so only the latest pending request of each kind survives and all client setup and
 * teardown runs on that Handler's thread. HandlerTask creates, reuses or replaces the client.
 * MyMqttCallback resubscribes and announces the device online after each (re)connect, and
 * dispatches incoming commands by name. ConnectListener reposts a disconnect and reconnect when a
 * connect attempt fails. The current RSS topic setup and the last request per RSS id are shared
 * across these paths.
 */
package imm.cms.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import imm.cms.config.AtCmsConfig;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Mqtt Handler
 */
public class MqttHandler {

    /**
     * Listener for connection state changes and for each named command received from the broker;
     * every method is called only when a callback is set.
     */
    public interface Callback {

        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onConnectionLost();

        void onReceiveGetDispatch();

        void onReceiveSendHeartbeat();

        void onReceiveSendHeartbeatSync();

        void onReceiveClearSpace();

        void onReceiveSendOnlineMessage();

        void onReceiveCheckVersion();

        void onReceiveDeviceCreated();

        void onReceiveDeviceRemoved();

        void onReceiveDeviceModified();

        void onReceiveUploadScreenshot();

        void onReceiveUploadSystemInfo(MqttAPI.Sub.ReqSysInfo req);

        void onReceiveUploadClientLog();

        void onReceiveWakeUp();

        void onReceiveShutdown();

        void onReceiveReboot();

        void onReceive(MqttAPI.Sub.ReqRss req);
    }

    /**
     * Message codes for the Handler: 1 << 4 is 16, 16 | 1 is 17 and 1 << 8 | 0 is 256, so the
     * three codes are distinct.
     */
    private static final int MSG_CONNECT = 1 << 4;
    private static final int MSG_DISCONNECT = 1 << 4 | 1;
    private static final int MSG_SUBSCRIBE_RSS = 1 << 8 | 0;

    /**
     * The hex hash code is appended so log lines from separate instances can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private final Context mContext;
    private final Handler mHandler;

    private Callback mCallback;

    private MqttAndroidClient mMqttAndroidClient;

    /**
     * Config of the client most recently created; ConnectListener reuses it to retry a failed
     * connect.
     */
    private AtCmsConfig mAtCmsConfig = AtCmsConfig.Builder.newInstance().create();

    /**
     * RSS ids now subscribed; handleSubscribe unsubscribes these before it replaces them, and
     * connectComplete resubscribes them.
     */
    private MqttAPI.Pub.GetRss mRssSetup = MqttAPI.Pub.GetRss.Builder.newInstance().create();
    /**
     * Latest RSS request per rssId, filled by messageArrived and cleared whenever the RSS setup is
     * replaced.
     */
    private final ConcurrentHashMap<String, MqttAPI.Sub.ReqRss> mReqRssMap; // Map<rssId, RssRequest>

    public MqttHandler(Context context) {
        super();
        Objects.requireNonNull(context, "Null context");
        mContext = context;
        // The Handler uses the looper of the thread that runs this constructor, so every
        // HandlerTask step runs on that thread.
        mHandler = new Handler(new HandlerTask());
        mReqRssMap = new ConcurrentHashMap<>();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Schedules a connect one second from now.
     */
    public void connect(AtCmsConfig atCmsConfig) {
        connect(atCmsConfig, 1000);
    }

    public void connect(AtCmsConfig atCmsConfig, long delay) {
        // Dropping pending connect and disconnect messages makes the last request win; for
        // example, connect followed within a second by disconnect leaves only the disconnect.
        mHandler.removeMessages(MSG_CONNECT);
        mHandler.removeMessages(MSG_DISCONNECT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT, atCmsConfig), delay);
    }

    /**
     * Also cancels a pending connect, and runs the teardown after one second.
     */
    public void disconnect() {
        mHandler.removeMessages(MSG_CONNECT);
        mHandler.removeMessages(MSG_DISCONNECT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISCONNECT), 1000);
    }

    /**
     * A null argument becomes a default-built GetRss, so handleSubscribe always gets an object; a
     * repeated call within one second replaces the earlier one.
     */
    public void subscribeRss(MqttAPI.Pub.GetRss getRss) {
        if (getRss == null) {
            getRss = MqttAPI.Pub.GetRss.Builder.newInstance().create();
        }
        mHandler.removeMessages(MSG_SUBSCRIBE_RSS);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SUBSCRIBE_RSS, getRss), 1000);
    }

    /**
     * Replaces the current RSS setup with a default-built one, which unsubscribes the old RSS
     * topics.
     */
    public void unsubscribeRss() {
        subscribeRss(null);
    }

    /**
     * Looks up the RSS request last received for this id; a null id returns null rather than
     * reaching the map, which rejects null keys.
     */
    public MqttAPI.Sub.ReqRss getReqRss(String rssId) {
        if (rssId == null) {
            return null;
        }
        else {
            return mReqRssMap.get(rssId);
        }
    }

    /**
     * Runs the posted connect, disconnect and subscribe requests in order on the Handler's thread.
     */
    private class HandlerTask implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_CONNECT) {
                handleConnect((AtCmsConfig) message.obj);
            }
            else if (message.what == MSG_DISCONNECT) {
                handleDisconnect();
            }
            else if (message.what == MSG_SUBSCRIBE_RSS) {
                handleSubscribe((MqttAPI.Pub.GetRss) message.obj);
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }

        /**
         * Config with an empty host or client ID is dropped without a retry.
         */
        private void handleConnect(AtCmsConfig atCmsConfig) {
            if (atCmsConfig.hostName.isEmpty()) {
                Log.w(TAG, "handleConnect(): Cancel! Invalid server IP!");
                return;
            }
            if (atCmsConfig.clientID.isEmpty()) {
                Log.w(TAG, "handleConnect(): Cancel! Invalid client ID!");
                return;
            }

            final String serverUri = "tcp://" + atCmsConfig.hostName + ":" + atCmsConfig.mqttPort;
            String clientId = atCmsConfig.clientID;

            // With no client, build one, start an asynchronous connect and return; success is
            // reported later through connectComplete, failure through ConnectListener.
            if (mMqttAndroidClient == null) {
                mAtCmsConfig = atCmsConfig;
                mMqttAndroidClient = new MqttAndroidClient(mContext, serverUri, clientId);
                mMqttAndroidClient.setCallback(new MyMqttCallback(mMqttAndroidClient));

                MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                mqttConnectOptions.setUserName("SignageClient");
                mqttConnectOptions.setPassword("MQTT_PASSWORD_PLACEHOLDER".toCharArray());
                // Automatic reconnect brings the callback back through connectComplete. A clean
                // session drops subscriptions on the broker, which is why connectComplete
                // subscribes again.
                mqttConnectOptions.setAutomaticReconnect(true);
                mqttConnectOptions.setCleanSession(true);
                mqttConnectOptions.setKeepAliveInterval(60);
                // Retained will with QoS 2 and the client ID as payload; the broker publishes it
                // if the client drops without a clean disconnect.
                mqttConnectOptions.setWill("ais/psn/psclient/offline", atCmsConfig.clientID.getBytes(), 2, true);

                try {
                    Log.i(TAG, "handleConnect(): " + serverUri + " " +clientId);
                    if (mCallback != null) {
                        mCallback.onConnecting();
                    }
                    // If connect throws, the client stays set, so the next connect request takes
                    // the reuse-or-replace branch.
                    mMqttAndroidClient.connect(mqttConnectOptions, null, new ConnectListener());
                } catch (MqttException e) {
                    Log.w(TAG, "handleConnect(): " + serverUri + " " + clientId + " " + e);
                }
                return;
            }
            else {
                // Reuse the client only when the server, client ID and live connection all match;
                // a matching but disconnected client is torn down.
                final String serverUri2 = mMqttAndroidClient.getServerURI();
                final String clientId2 = mMqttAndroidClient.getClientId();
                if (serverUri.equals(serverUri2) && clientId.equals(clientId2) && mMqttAndroidClient.isConnected()) {
                    Log.i(TAG, "handleConnect(): Already connected!");
                    subscribe(mMqttAndroidClient, "ais/psn/psclient");
                    subscribe(mMqttAndroidClient, "ais/psn/psclient/" + mMqttAndroidClient.getClientId());
                    // Skip queuing the RSS setup again when a subscribe request is already
                    // pending, so the newer request is not replaced.
                    if (!mHandler.hasMessages(MSG_SUBSCRIBE_RSS)) {
                        subscribeRss(mRssSetup);
                    }
                    publish(mMqttAndroidClient, "ais/psn/psclient/online");
                    if (mCallback != null) {
                        mCallback.onConnected();
                    }
                    return;
                }
                else {
                    // Announce offline before disconnecting, since a clean disconnect does not
                    // send the will.
                    Log.i(TAG, "handleConnect(): Disconnect old " + serverUri2 + " " + clientId2);
                    if (mMqttAndroidClient.isConnected()) {
                        publish(mMqttAndroidClient, "ais/psn/psclient/offline");
                    }
                    try {
                        mMqttAndroidClient.disconnect();
                        // Detaching the callback and unregistering stop the old client from
                        // reaching this handler after it is dropped.
                        mMqttAndroidClient.setCallback(null);
                        mMqttAndroidClient.unregisterResources();
                        mMqttAndroidClient = null;
                        if (mCallback != null) {
                            mCallback.onDisconnected();
                        }
                    } catch (MqttException e) {
                        Log.w(TAG, "handleConnect(): Disconnect failure!" + e);
                    }
                }
            }

            // Reached only after teardown; five seconds later the same config arrives with a null
            // client (if the teardown succeeded) and a new one is created.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT, atCmsConfig), 5000);
        }

        /**
         * Publishes offline if connected, then tears the client down; after this, subscribe
         * requests keep waiting until a connect creates a new client.
         */
        private void handleDisconnect() {
            if (mMqttAndroidClient == null) {
                Log.w(TAG, "handleDisconnect(): Null client!");
                return;
            }
            final String serverUri = mMqttAndroidClient.getServerURI();
            final String clientId = mMqttAndroidClient.getClientId();
            final boolean connection = mMqttAndroidClient.isConnected();

            Log.i(TAG, "handleDisconnect(): " + serverUri + " " + clientId + " connection=" + connection);
            if (mMqttAndroidClient.isConnected()) {
                publish(mMqttAndroidClient, "ais/psn/psclient/offline");
            }
            try {
                mMqttAndroidClient.disconnect();
                mMqttAndroidClient.setCallback(null);
                mMqttAndroidClient.unregisterResources();
                mMqttAndroidClient = null;
                if (mCallback != null) {
                    mCallback.onDisconnected();
                }
            }
            catch (MqttException e) {
                Log.w(TAG, "handleDisconnect(): Disconnect failure! " + e);
            }
        }

        /**
         * Swaps the RSS topic subscriptions from the old setup to the new one, then asks the
         * server for RSS content.
         */
        private void handleSubscribe(MqttAPI.Pub.GetRss getRss) {
            if (mMqttAndroidClient == null) {
                Log.w(TAG, "handleSubscribe(): Cancel! Null Client!");
                // Without a client, the request is posted again one second later and keeps
                // retrying each second until a client exists, unless a newer request is already
                // queued.
                if (!mHandler.hasMessages(MSG_SUBSCRIBE_RSS)) {
                    subscribeRss(getRss);
                }
                return;
            }

            Log.i(TAG, "handleSubscribe(): " + getRss);

            // Empty ids are skipped so no bare "rss/" topic is used.
            for (String old : mRssSetup.object.getRssIds()) {
                if (old.isEmpty()) {
                    continue;
                }
                unsubscribe(mMqttAndroidClient, "ais/psn/psclient/rss/" + old);
            }

            // The setup is replaced even when unsubscribe or subscribe is skipped for lack of a
            // connection; connectComplete later subscribes these ids.
            mRssSetup = getRss;
            for (String rssID : mRssSetup.object.getRssIds()) {
                if (rssID.isEmpty()) {
                    continue;
                }
                subscribe(mMqttAndroidClient, "ais/psn/psclient/rss/" + rssID);
            }

            // Requests stored for the old ids no longer apply, so getReqRss returns null until new
            // requests arrive.
            mReqRssMap.clear();

            // The setup is sent to the server only if it names a client and at least one RSS id.
            if (!mRssSetup.object.clientID.isEmpty() && mRssSetup.object.getRssIdsCount() > 0) {
                publish(mMqttAndroidClient, mRssSetup);
            }
        }
    }

    /**
     * Paho callback tied to one client instance, which it uses for its own subscribe and publish
     * calls.
     */
    private class MyMqttCallback implements MqttCallbackExtended {

        public final String TAG = MqttHandler.class.getSimpleName() + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        private final MqttAndroidClient client;

        protected MyMqttCallback(MqttAndroidClient client) {
            this.client = client;
        }

        /**
         * Runs after the first connect and after each automatic reconnect, restoring subscriptions
         * and the online announcement.
         */
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Log.i(TAG, "connectComplete(): reconnect=" + reconnect + " " + serverURI + " " + client.getClientId());
            subscribe(client, "ais/psn/psclient");
            subscribe(client, "ais/psn/psclient/" + client.getClientId());
            // Re-post the current RSS setup unless a newer subscribe request is already queued.
            if (!mHandler.hasMessages(MSG_SUBSCRIBE_RSS)) {
                subscribeRss(mRssSetup); // re-subscribe rss
            }
            publish(client, "ais/psn/psclient/online");
            if (mCallback != null) {
                mCallback.onConnected();
            }
        }

        /**
         * Only reports the loss; reconnection is left to the client's automatic reconnect.
         */
        @Override
        public void connectionLost(Throwable cause) {
            Log.w(TAG, "connectionLost(): " + cause);
            if (mCallback != null) {
                mCallback.onConnectionLost();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Every payload is first parsed as a Cmd, and its name picks the action. Names that
            // match no branch are logged and ignored.
            final String msg = new String(message.getPayload());
            MqttAPI.Sub.Cmd cmd = MqttAPI.Sub.Cmd.parseData(msg);

            Log.i(TAG, "messageArrived(): " + topic + "  " + cmd);
            // Without a callback, commands are logged and dropped, including SendOnlineMessage,
            // whose publish is skipped too.
            if (mCallback == null) {
                return;
            }
            if (cmd.name.equals("GetDispatch")) {
                mCallback.onReceiveGetDispatch();
            }
            else if (cmd.name.equals("SendHeartbeat")) {
                mCallback.onReceiveSendHeartbeat();
            }
            else if (cmd.name.equals("SendHeartbeatSync")) {
                mCallback.onReceiveSendHeartbeatSync();
            }
            else if (cmd.name.equals("ClearSpace")) {
                mCallback.onReceiveClearSpace();
            }
            else if (cmd.name.equals("SendOnlineMessage")) {
                // Replies online before telling the listener.
                publish(client, "ais/psn/psclient/online");
                mCallback.onReceiveSendOnlineMessage();
            }
            else if (cmd.name.equals("CheckVersion")) {
                mCallback.onReceiveCheckVersion();
            }
            else if ((cmd.name.equals("DeviceCreated"))) {
                mCallback.onReceiveDeviceCreated();
            }
            else if ((cmd.name.equals("DeviceRemoved"))) {
                mCallback.onReceiveDeviceRemoved();
            }
            else if ((cmd.name.equals("DeviceModified"))) {
                mCallback.onReceiveDeviceModified();
            }
            else if ((cmd.name.equals("UploadScreenshot"))) {
                mCallback.onReceiveUploadScreenshot();
            }
            else if ((cmd.name.equals("UploadSystemInfo"))) {
                // The same payload is parsed again into the command's typed request.
                MqttAPI.Sub.ReqSysInfo reqSysInfo = MqttAPI.Sub.ReqSysInfo.parseData(msg);
                mCallback.onReceiveUploadSystemInfo(reqSysInfo);
            }
            else if ((cmd.name.equals("UploadRecentClientLog"))) {
                mCallback.onReceiveUploadClientLog();
            }
            else if (cmd.name.equals("Reboot")) {
                mCallback.onReceiveReboot();
            }
            else if (cmd.name.equals("WakeUp")) {
                mCallback.onReceiveWakeUp();
            }
            else if (cmd.name.equals("Shutdown")) {
                mCallback.onReceiveShutdown();
            }
            else if ((cmd.name.equals("PublishRssRequest"))) {
                MqttAPI.Sub.ReqRss reqRss = MqttAPI.Sub.ReqRss.parseData(msg);
                // Stored before the listener is called, so getReqRss already returns this request
                // inside onReceive; a later request with the same rssId replaces it.
                mReqRssMap.put(reqRss.object.rssId, reqRss);
                mCallback.onReceive(reqRss);
            }
        }

        /**
         * Only logs; no delivery state is kept.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(TAG, "deliveryComplete(): " + client.getClientId() + " " + client.getServerURI());
        }
    }

    /**
     * Watches only the initial connect attempt made in handleConnect.
     */
    private class ConnectListener implements IMqttActionListener {

        public final String TAG = MqttHandler.class.getSimpleName() + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        protected ConnectListener() {
            super();
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {

        }

        /**
         * If a connect or disconnect is already queued, that request is left to decide the next
         * step and no retry is added.
         */
        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            final String serverUri = token.getClient().getServerURI();
            final String clientId = token.getClient().getClientId();
            if (mHandler.hasMessages(MSG_CONNECT) || mHandler.hasMessages(MSG_DISCONNECT)) {
                Log.w(TAG, "onFailure(): " + serverUri + " " + clientId + " " + exception);
                return;
            }
            Log.w(TAG, "onFailure(): " + serverUri + " " + clientId + " " + exception + " Wait to retry...");
            // Teardown at one second runs before the reconnect at five seconds, so the reconnect
            // builds a new client from the stored config.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISCONNECT), 1000);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT, mAtCmsConfig), 5000);
        }
    }

    /**
     * Subscribes at QoS 0; a null or unconnected client cancels with a log, and failures are only
     * logged.
     */
    private void subscribe(MqttAndroidClient client, final String topic) {
        if (client == null) {
            Log.w(TAG, "subscribe(): Cancel! Null client!");
            return;
        }
        final String serverUri = client.getServerURI();
        final String clientID = client.getClientId();
        if (!client.isConnected()) {
            Log.w(TAG, "subscribe(): Cancel! No connection! " + serverUri + " " + clientID);
            return;
        }
        try {
            Log.i(TAG, "subscribe(): " + topic + " " + clientID + " " + serverUri);
            client.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    Log.w(TAG, "subscribe.onFailure(): " + topic + " " + clientID + " " + serverUri + " " + exception);
                }
            });
        } catch (MqttException e) {
            Log.w(TAG, "subscribe(): " + topic + " " + clientID + " " + serverUri + " " + e.getMessage());
        }
    }

    /**
     * Unsubscribes without a listener, so an asynchronous failure goes unreported; a null or
     * unconnected client cancels.
     */
    private void unsubscribe(MqttAndroidClient client, final String topic) {
        if (client == null) {
            Log.w(TAG, "unsubscribe(): Cancel! Null client!");
            return;
        }
        if (!client.isConnected()) {
            Log.w(TAG, "unsubscribe(): Cancel! No connection! " + topic);
            return;
        }
        try {
            Log.i(TAG, "unsubscribe(): " + topic);
            client.unsubscribe(topic);
        } catch (MqttException e) {
            Log.w(TAG, "unsubscribe(): " + e + " " + topic + " ");
        }
    }

    /**
     * Publishes the client ID as the payload to the given topic, using the default settings of a
     * new MqttMessage.
     */
    private void publish(MqttAndroidClient client, final String topic) {
        if (client == null) {
            Log.w(TAG, "publish(): Cancel! Null client!");
            return;
        }
        final String serverUri = client.getServerURI();
        final String clientID = client.getClientId();
        if (!client.isConnected()) {
            Log.w(TAG, "publish(): Cancel! No connection!  " + topic + " " + clientID + " " + serverUri);
            return;
        }
        try {
            Log.i(TAG, "publish(): " + topic + " " + clientID + " " + serverUri);
            client.publish(topic, new MqttMessage(client.getClientId().getBytes()), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    Log.w(TAG, "publish.onFailure(): " + topic + " " + clientID + " " + serverUri + " " + exception);
                }
            });
        } catch (MqttException e) {
            Log.w(TAG, "publish(): " + topic + " " + clientID + " " + serverUri + " " + e.getMessage());
        }
    }

    /**
     * Sends the RSS setup as JSON to the server topic.
     */
    private void publish(MqttAndroidClient client, final MqttAPI.Pub.GetRss message) {
        if (client == null) {
            Log.w(TAG, "publish(): Cancel! Null client!");
            return;
        }
        // A message with no client ID is rejected here as well as in handleSubscribe.
        if (message == null || message.object.clientID.isEmpty()) {
            Log.w(TAG, "publish(): Cancel! Invalid message " + message);
            return;
        }
        if (!client.isConnected()) {
            Log.w(TAG, "publish(): Cancel! No connection! ais/psn/psserver " + message);
            return;
        }
        try {
            Log.i(TAG, "publish(): ais/psn/psserver " + message);
            client.publish("ais/psn/psserver", new MqttMessage(message.toJson().getBytes()), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    Log.w(TAG, "publish(): " + exception + " ais/psn/psserver " + message);
                }
            });
        } catch (MqttException e) {
            Log.w(TAG, "publish(): " + e + " ais/psn/psserver " + message);
        }
    }
}
