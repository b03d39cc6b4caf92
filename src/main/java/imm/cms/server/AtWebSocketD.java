/*
 * Runs a NanoWSD WebSocket server that greets each new client with three current messages (client,
 * device, program) and later broadcasts pushed messages to every open client. All tracking of live
 * sockets happens on one HandlerThread. Opening, closing, stopping and pushing only post messages
 * to mHandler, and SocketTask alone reads and edits the socket list, so the list is changed from
 * one thread in posted order. The constructor fills the three message fields with builder-made
 * defaults before any socket exists, so onOpen always has something to send.
 */
package imm.cms.server;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import fi.iki.elonen.NanoWSD;

import imm.cms.info.interaction.WSDPub;

import java.io.IOException;
import java.util.LinkedList;

public class AtWebSocketD extends NanoWSD {

    private static final String STAG = "AtWebSocketD";
    private final String TAG = STAG + "@" + Integer.toHexString(hashCode());

    /**
     * Values of Message.what that SocketTask.handleMessage dispatches on; each code decides which
     * cast is applied to message.obj.
     */
    private static final int MSG_APPEND_WEB_SOCKET = 0x1000;
    private static final int MSG_REMOVE_WEB_SOCKET = 0x1001;
    private static final int MSG_REMOVE_WEB_SOCKETS = 0x1002;
    private static final int MSG_PUSH_MESSAGE = 0x2000;

    private final Handler mHandler;

    private WSDPub.Client mPubClient;
    private WSDPub.Device mPubDevice;
    private WSDPub.Program mPubProgram;

    public AtWebSocketD(final String host, final int port) {
        super(host, port);

        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper(), new SocketTask());

        // These message need to be set up before any socket is created.
        setupMessage((WSDPub.Client) null);
        setupMessage((WSDPub.Device) null);
        setupMessage((WSDPub.Program) null);

    }

    @Override
    public void stop() {
        // Queued appends and pushes not yet handled are discarded first, so no earlier push is
        // broadcast after the clear; the clear is then posted to run on the handler thread.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.obtainMessage(MSG_REMOVE_WEB_SOCKETS).sendToTarget();
        super.stop();
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession ihttpSession) {
        final AtWebSocket socket = new AtWebSocket(ihttpSession);
        // Registration is queued while the socket is returned at once, so a push handled before
        // this append message does not reach the new socket.
        mHandler.obtainMessage(MSG_APPEND_WEB_SOCKET, socket).sendToTarget();
        return socket;
    }

    public WSDPub.Client getPubClient() {
        return mPubClient;
    }

    public WSDPub.Device getPubDevice() {
        return mPubDevice;
    }

    public WSDPub.Program getPubProgram() {
        return mPubProgram;
    }

    /**
     * Each overload replaces the message sent to sockets that open later; sockets already open
     * only get new content through push.
     */
    public void setupMessage(final WSDPub.Client client) {
        mPubClient = client == null ? WSDPub.Client.Builder.newInstance().create() : client;
    }

    public void setupMessage(final WSDPub.Device device) {
        mPubDevice = device == null ? WSDPub.Device.Builder.newInstance().create() : device;
    }

    public void setupMessage(final WSDPub.Program program) {
        mPubProgram = program == null ? WSDPub.Program.Builder.newInstance().create() : program;
    }

    public void push(final WSDPub message) {
        // A null message is logged and dropped so the handler thread never receives a null obj to
        // serialize.
        if(message == null) {
            Log.w(TAG, "push(): Cancel! Null message!");
            return;
        }
        mHandler.obtainMessage(MSG_PUSH_MESSAGE, message).sendToTarget();
    }

    private class AtWebSocket extends WebSocket {

        private final String TAG = STAG + ".Socket@" + Integer.toHexString(hashCode());

        protected AtWebSocket(IHTTPSession handshakeRequest) {
            super(handshakeRequest);
        }

        @Override
        protected void onOpen() {
            try {
                // Runs on the socket's own thread and sends in fixed order; an IOException skips
                // the remaining sends and is only logged.
                send(mPubClient.toJson());
                send(mPubDevice.toJson());
                send(mPubProgram.toJson());
            } catch (final IOException e) {
                Log.w(TAG, "onOpen(): " + e);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            Log.w(TAG, "onClose(): code" + code + ", reason=" + reason + ", " + initiatedByRemote);
            // Removal is posted rather than done here so only the handler thread changes the
            // socket list.
            mHandler.obtainMessage(MSG_REMOVE_WEB_SOCKET, this).sendToTarget();
        }

        @Override
        protected void onMessage(WebSocketFrame message) {

        }

        @Override
        protected void onPong(WebSocketFrame pong) {

        }

        @Override
        protected void onException(IOException exception) {
            Log.w(TAG, "onException(): " + exception);
        }
    }

    private class SocketTask implements Handler.Callback {

        private final LinkedList<AtWebSocket> mSockets = new LinkedList<>();

        @Override
        public boolean handleMessage(Message message) {
            if(message.what == MSG_APPEND_WEB_SOCKET) {
                handleAppendWebSocket((AtWebSocket) message.obj);
            } else if(message.what == MSG_REMOVE_WEB_SOCKET) {
                handleRemoveWebSocket((AtWebSocket) message.obj);
            } else if(message.what == MSG_REMOVE_WEB_SOCKETS) {
                handleRemoveWebSockets();
            } else if(message.what == MSG_PUSH_MESSAGE) {
                handlePushMessage((WSDPub) message.obj);
            }
            return false;
        }

        private void handleAppendWebSocket(final AtWebSocket socket) {
            // The contains check keeps a socket from being listed twice, so each push is sent to
            // it once.
            if(mSockets.contains(socket)) return;
            mSockets.add(socket);
        }

        private void handleRemoveWebSocket(final AtWebSocket socket) {
            mSockets.remove(socket);
        }

        private void handleRemoveWebSockets() {
            mSockets.clear();
        }

        private void handlePushMessage(final WSDPub message) {
            for(final AtWebSocket socket : mSockets) {
                // Sockets still listed but no longer open are skipped, and a failed send is logged
                // before the loop moves on to the next socket.
                if(socket.isOpen()) {
                    try {
                        socket.send(message.toJson());
                    } catch (final IOException e) {
                        Log.w(TAG, "handlePushMessage(): " + e);
                    }
                }
            }
        }
    }
}
