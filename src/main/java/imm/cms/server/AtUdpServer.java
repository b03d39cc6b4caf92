/*
 * A UDP responder: start() launches a background thread that binds a DatagramSocket on the given
 * port, reports every received datagram to the callback, and replies to the sender with the
 * configuration XML's text when the datagram text exactly equals the response key. stop() only
 * asks the loop to end; the 2-second socket timeout lets the thread notice, close the socket, mark
 * itself finished and clear the server's receiver field. The key is copied into the receiver at
 * start, so setResponseKey affects only the next start, while the configuration is read afresh for
 * each reply. Every callback runs on the receiver thread.
 */
package imm.cms.server;

import android.util.Log;

import imm.cms.info.interaction.ConfigurationXml;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class AtUdpServer {

    private final String TAG = getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());

    /**
     * 端口号，用于监听UDP包</br>
     * Port number, used to listen to UDP packets
     */
    private final int mPort;
    /**
     * 响应密钥</br>
     * Response key
     */
    private String mRespKey;
    /**
     * 回调接口</br>
     * Callback interface
     */
    private Callback mCallback;
    /**
     * 配置信息</br>
     * Configuration Information
     */
    private ConfigurationXml mConfigurationInfo;
    /**
     * 数据包接收器</br>
     * Packet Receiver
     */
    private PacketReceiver mPacketReceiver;

    /**
     * 两秒检查一次是否需要停止线程</br>
     * Check every two seconds to see if the thread needs to be stopped
     */
    private static final int SOCKET_TIMEOUT_MS = 2000;

    public AtUdpServer(int port) {
        mPort = port;

        // Defaults are an empty key and a builder-made configuration. With an empty key no reply
        // is ever sent, because empty payloads are skipped before the comparison.
        this.setResponseKey("");
        this.setupConfigurationResponse(null);
    }

    public void setResponseKey(String respKey) {
        mRespKey = respKey == null ? "" : respKey;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Returns true even when a receiver already exists, and does not wait for the bind. A bind
     * failure arrives later through onException with INIT_SOCKET, followed by onReceiverFinish.
     */
    public boolean start() {
        if (mPacketReceiver != null) {
            Log.w(TAG, "start(): already create " + mPacketReceiver);
            return true;
        }

        mPacketReceiver = new PacketReceiver(mPort, mRespKey);
        new Thread(mPacketReceiver).start();

        return true;
    }

    /**
     * Returns false while the thread is still winding down and true once it has finished or was
     * never started, so callers can poll isStop afterwards.
     */
    public boolean stop() {
        // Local copy: the receiver thread may clear the field concurrently
        PacketReceiver packetReceiver = mPacketReceiver;
        if (packetReceiver == null) return true;

        return packetReceiver.finish();
    }

    public boolean isStop() {
        PacketReceiver packetReceiver = mPacketReceiver;
        return packetReceiver == null || packetReceiver.isFinish();
    }

    public void setupConfigurationResponse(ConfigurationXml value) {
        mConfigurationInfo = value == null ? ConfigurationXml.Builder.newInstance().create() : value;
    }

    private void onException(Flow flow, IOException cause) {
        Callback callback = mCallback;
        if (callback != null) callback.onException(flow, cause);
    }

    private void onReceiverStart() {
        Callback callback = mCallback;
        if (callback != null) callback.onReceiverStart();
    }

    private void onReceive(String key, String content) {
        Callback callback = mCallback;
        if (callback != null) callback.onReceive(key, content);
    }

    private void onResponse(String key, ConfigurationXml configurationInfo) {
        Callback callback = mCallback;
        if (callback != null) callback.onResponse(key, configurationInfo);
    }

    private void onReceiverFinish() {
        // Clearing the field from the receiver thread is what lets a later start() create a fresh
        // receiver.
        mPacketReceiver = null;

        Callback callback = mCallback;
        if (callback != null) callback.onReceiverFinish();
    }

    private class PacketReceiver implements Runnable {

        private final String TAG = "AtUdpServer#" + getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());

        private final int mPort;
        private final String mRespKey;

        /**
         * bRunning is the loop condition cleared by finish(); bFinish becomes true only after the
         * socket is closed or the bind has failed.
         */
        private volatile boolean bRunning;
        private volatile boolean bFinish;

        protected PacketReceiver(int port, String respKey) {
            bRunning = false;
            bFinish = false;

            mPort = port;
            mRespKey = respKey == null ? "" : respKey;
        }

        @Override
        public void run() {
            onReceiverStart();

            bRunning = true;
            // DatagramSocket discards bytes beyond the buffer, so a datagram longer than 1024
            // bytes is cut to 1024 before comparison.
            final byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            DatagramSocket socket;
            try {
                socket = new DatagramSocket(mPort);
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            } catch (SocketException cause) {
                bRunning = false;
                bFinish = true;

                onException(Flow.INIT_SOCKET, cause);
                onReceiverFinish();
                return;
            }

            while (bRunning) {
                String receiveData;
                try {
                    socket.receive(packet);

                    // Bytes are decoded with the platform default charset.
                    receiveData = new String(packet.getData(), 0, packet.getLength());

                    onReceive(mRespKey, receiveData);
                } catch (SocketTimeoutException cause) {
                    // A timeout is the normal idle path: it returns to the loop test so a stop
                    // request is seen within about two seconds.
                    continue;
                } catch (IOException cause) {
                    onException(Flow.RECEIVE_PACKET, cause);
                    continue;
                }

                try {
                    if (receiveData.isEmpty()) continue;
                    // Exact match only: with key "cfg", the payload "cfg\n" gets no reply.
                    if (!receiveData.equals(mRespKey)) continue;

                    // Fired before the send, so it is reported even if the send then fails.
                    onResponse(mRespKey, mConfigurationInfo);

                    // Reply directly to the sender's address and port
                    byte[] xmlInfoBytes = mConfigurationInfo.toString().getBytes();
                    DatagramPacket xmlPack = new DatagramPacket(
                            xmlInfoBytes,
                            xmlInfoBytes.length,
                            packet.getAddress(),
                            packet.getPort()
                    );

                    // Send the configuration XML to the requester
                    socket.send(xmlPack);
                } catch (IOException cause) {
                    onException(Flow.RESPONSE_PACKET, cause);
                }
            }

            // Reached only after finish() has cleared bRunning.
            socket.close();

            bFinish = true;

            onReceiverFinish();
        }

        public boolean finish() {
            bRunning = false;

            // Read right after clearing the flag, so it is usually false while the thread is still
            // blocked in receive.
            return bFinish;
        }

        public boolean isFinish() {
            return bFinish;
        }
    }

    /**
     * Tells the callback which stage threw the IOException.
     */
    public enum Flow {
        /**
         * 初始化</br>
         * Initialization
         */
        INIT_SOCKET,
        /**
         * 接收数据报</br>
         * Receive datagrams
         */
        RECEIVE_PACKET,
        /**
         * 发送响应数据包</br>
         * Send the response packet
         */
        RESPONSE_PACKET,
    }

    /**
     * Implementations are called from the receiver thread, not the thread that called start().
     */
    public interface Callback {

        /**
         * 发生异常</br>
         * An exception has occurred
         *
         * @param cause 异常</br> Exceptions
         */
        void onException(Flow flow, IOException cause);

        /**
         * 接收者开始</br>
         * Receiver starts
         */
        void onReceiverStart();

        /**
         * 接收到请求</br>
         * Receiving a request
         *
         * @param content 请求内容</br> Requested content
         */
        void onReceive(String respKey, String content);

        /**
         * 接收器完成</br>
         * The receiver is finished
         */
        void onReceiverFinish();

        /**
         * 回应客户的请求信息</br>
         * Respond to customer requests
         *
         * @param respKey              请求密钥</br> Requesting key
         */
        void onResponse(String respKey, ConfigurationXml configurationXmlInfo);


    }
}
