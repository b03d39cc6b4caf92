/*
 * Sends commands to a separate service as started-service intents, and keeps a heartbeat with that
 * service alive through a main-thread Handler. Each request is an empty Intent whose action extra
 * names the command, aimed at one fixed component and sent through startService. The heartbeat is
 * a chain of self-scheduled messages: a hit sends an ON intent with an 8 s window and reposts
 * itself 200 ms early, while timeout messages end that chain. IntResp parses the service's
 * replies; init() must run first because every other call uses the static context and Heartbeat.
 */
package com.telvolia.iServices.PSClient.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PSAdminHandler {

    private static final String TAG = PSAdminHandler.class.getSimpleName();

    /**
     * Shared by all callers and null until init(), so a request or heartbeat call before it throws
     * NullPointerException.
     */
    private static Context mContext;
    private static Heartbeat mHeartbeat;
    private static final long HB_TIMEOUT_DISABLE = 0;
    private static final int MSG_HB_INIT = 1000;
    private static final int MSG_HB_HIT = 1001;
    private static final int MSG_HB_TIMEOUT = 1002;
    private static final int MSG_HB_FORCE_TIMEOUT = 1003;
    private static final int MSG_HB_DISABLE = 1004;
    /**
     * Length of each ON window; hits are rescheduled 200 ms before it ends so consecutive windows
     * overlap.
     */
    private static final long HB_HIT_DURATION = 8000;

    /**
     * Reply from the service, read from an Intent's extras and data; every field is non-null
     * because missing values become empty.
     */
    public static class IntResp {

        public final String action;
        public final String extFilePath;
        public final String message;
        public final Uri data;

        private static final String KEY_ACTION = "key_action";
        private static final String ACT_SHARE_SCREENSHOT = "act_share_screenshot";
        private static final String KEY_EXT_FILE_PATH = "key_ext_file_path";
        private static final String ACT_NOTIFY_UPDATED = "act_notify_updated";
        private static final String ACT_NOTIFY_UPDATE_FAILURE = "act_notify_update_failure";
        private static final String KEY_MESSAGE = "key_message";
        private static final String ACT_MESSAGE = "act_message";

        public static class Builder {

            private String action;
            private String extFilePath;
            private String message;
            private Uri data;

            public Builder() {
                action = "";
                extFilePath = "";
                message = "";
                data = Uri.parse("");
            }

            public IntResp create() {
                return new IntResp(this);
            }

            public Builder setAction(final String action) {
                this.action = (action == null) ? "" : action;
                return this;
            }

            public Builder setExtFilePath(final String extFilePath) {
                this.extFilePath = (extFilePath == null) ? "" : extFilePath;
                return this;
            }

            public Builder setMessage(final String message) {
                this.message = (message == null) ? "" : message;
                return this;
            }

            public Builder setData(final Uri data) {
                this.data = (data == null) ? Uri.parse("") : data;
                return this;
            }
        }

        /**
         * A null intent yields an all-empty response, for which every is* check returns false.
         */
        public static IntResp parse(final Intent intent) {
            if (intent == null) {
                return new Builder().create();
            } else {
                return new Builder().setAction(intent.getStringExtra(KEY_ACTION))
                        .setExtFilePath(intent.getStringExtra(KEY_EXT_FILE_PATH))
                        .setMessage(intent.getStringExtra(KEY_MESSAGE))
                        .setData(intent.getData())
                        .create();
            }
        }

        private IntResp(final Builder builder) {
            action = builder.action;
            extFilePath = builder.extFilePath;
            message = builder.message;
            data = builder.data;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(IntResp.class.getSimpleName());
            sb.append(" {").append(KEY_ACTION).append("=").append(action);
            // Message and file path appear only when non-empty, while the data Uri is always
            // printed, even when empty.
            sb.append(message.isEmpty() ? "" : ", " + KEY_MESSAGE + "=" + message);
            sb.append(extFilePath.isEmpty() ? "" : ", " + KEY_EXT_FILE_PATH + "=" + extFilePath);
            sb.append(", ").append(data);
            sb.append("}");
            return sb.toString();
        }

        public boolean isMessage() {
            return action.equals(ACT_MESSAGE);
        }

        public boolean isShareScreenshot() {
            return action.equals(ACT_SHARE_SCREENSHOT);
        }

        public boolean isNotifyUpdated() {
            return action.equals(ACT_NOTIFY_UPDATED);
        }

        public boolean isNotifyUpdateFailure() {
            return action.equals(ACT_NOTIFY_UPDATE_FAILURE);
        }
    }

    /**
     * KEY_ACTION and KEY_EXT_FILE_PATH hold the same strings as in IntResp, so requests and
     * replies share those extra keys.
     */
    public static class IntReq {

        private static final String KEY_ACTION = "key_action";
        private static final String KEY_STRING_ARGS = "key_string_args";
        private static final String KEY_PACKAGE_NAME = "key_package_name";
        private static final String KEY_EXT_FILE_PATH = "key_ext_file_path";
        private static final String KEY_LONG_ARGS = "key_long_args";

        private static final String ACT_GET_SCREENSHOT = "act_get_screenshot";
        private static final String ACT_INSTALL_APK = "act_install_apk";
        private static final String ACT_REBOOT_DEVICE = "act_reboot_device";
        private static final String ACT_RESTORE_DATA = "act_restore_data";
        private static final String ACT_SET_LOGCAT_BUFFER = "act_set_logcat_buffer";
        private static final String ACT_HEARTBEAT = "act_heartbeat";

        /**
         * Phases sent under KEY_STRING_ARGS together with ACT_HEARTBEAT.
         */
        private static final String ARG_HB_INIT = "phase_hb_init";
        private static final String ARG_HB_ON = "phase_hb_on";
        private static final String ARG_HB_OFF = "phase_hb_off";

    }


    /**
     * May be called again: the context is replaced, but the existing Heartbeat and its queued
     * messages are kept.
     */
    public static void init(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Empty context!");
        } else {
            mContext = context;
        }

        if (mHeartbeat == null) {
            mHeartbeat = new Heartbeat();
        }
    }


    public static void fetchScreenshot() {
        Log.i(TAG, "fetchScreenshot()");

        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_GET_SCREENSHOT);
        service.setComponent(getComponentName());
        startService(service);
    }


    /**
     * @return Status of intent sending
     */
    public static boolean installApk(final String packageName, final String extFilePath) {
        Log.i(TAG, "installApk(): " + extFilePath);

        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_INSTALL_APK);
        service.putExtra(IntReq.KEY_PACKAGE_NAME, packageName);
        service.putExtra(IntReq.KEY_EXT_FILE_PATH, extFilePath);
        service.setComponent(getComponentName());
        return startService(service);
    }


    public static void rebootDevice() {
        Log.i(TAG, "rebootDevice()");

        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_REBOOT_DEVICE);
        service.setComponent(getComponentName());
        startService(service);
    }


    public static void restoreData() {
        Log.i(TAG, "restoreData()");

        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_RESTORE_DATA);
        service.setComponent(getComponentName());
        startService(service);
    }


    public static void setLogcatRingBuffer() {
        Log.i(TAG, "setLogcatRingBuffer()");

        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_SET_LOGCAT_BUFFER);
        service.setComponent(getComponentName());
        startService(service);
    }


    /**
     * Clears every queued heartbeat message, including the hit chain and any pending timeout, then
     * sends the INIT phase after 100 ms.
     */
    public static void initHeartbeat() {
        Log.i(TAG, "initHeartbeat()");

        mHeartbeat.removeCallbacksAndMessages(null);
        mHeartbeat.sendEmptyMessageDelayed(MSG_HB_INIT, 100); /* A little delay */
    }


    /**
     * Removes queued hits, disables and plain timeouts but leaves a forced timeout, then schedules
     * either the hit chain or a single OFF intent after 100 ms.
     */
    public static void enableHeartbeat(final boolean enable) {
        mHeartbeat.removeMessages(MSG_HB_HIT);
        mHeartbeat.removeMessages(MSG_HB_DISABLE);
        mHeartbeat.removeMessages(MSG_HB_TIMEOUT);
        Log.i(TAG, "enableHeartbeat(): " + enable);
        if (enable) {
            mHeartbeat.sendEmptyMessageDelayed(MSG_HB_HIT, 100); /* A little delay */
        } else {
            mHeartbeat.sendEmptyMessageDelayed(MSG_HB_DISABLE, 100); /* A little delay */
        }
    }


    public static void clearHeartbeatTimeout() {
        // Removes both timeout kinds, and only when one is queued.
        if (hasHeartbeatTimeout()) {
            Log.i(TAG, "clearHeartbeatTimeout()");

            mHeartbeat.removeMessages(MSG_HB_TIMEOUT);
            mHeartbeat.removeMessages(MSG_HB_FORCE_TIMEOUT);
        }
    }


    /**
     * Schedules a timeout that ends the hit chain; values under 3000 ms are raised to 3000. The
     * delay is timeout - 8000 + 300, e.g. 20000 gives 12300 ms; below 7700 it is negative, which
     * Handler treats as zero, so the timeout runs at once.
     */
    public static void markHeartbeatTimeout(final long timeout) {
        final long maxTimeout = (timeout < 3000) ? 3000 : timeout;
        final long remFirst = maxTimeout - HB_HIT_DURATION;
        final long remBuffer = 300;
        // A queued forced timeout takes priority, and no plain timeout is scheduled while it
        // waits.
        if (mHeartbeat.hasMessages(MSG_HB_FORCE_TIMEOUT)) {
            Log.w(TAG, "markHeartbeatTimeout(): Cancel! Wait to timeout!");
        } else if (mHeartbeat.hasMessages(MSG_HB_HIT)) {
            // A queued hit means the chain is running; restarting it drops any earlier plain
            // timeout, so only the new one stays queued.
            enableHeartbeat(true);
            Log.i(TAG, "markHeartbeatTimeout(): Hit, " + maxTimeout);
            mHeartbeat.sendMessageDelayed(mHeartbeat.obtainMessage(MSG_HB_TIMEOUT, maxTimeout), remFirst + remBuffer);
        } else if (mHeartbeat.hasMessages(MSG_HB_DISABLE)) {
            enableHeartbeat(false);
            Log.i(TAG, "markHeartbeatTimeout(): Disable, " + maxTimeout);
            mHeartbeat.sendMessageDelayed(mHeartbeat.obtainMessage(MSG_HB_TIMEOUT, maxTimeout), remFirst + remBuffer);
        } else {
            Log.w(TAG, "markHeartbeatTimeout(): Cancel! No heartbeat!");
        }
    }


    /**
     * Uses the same delay arithmetic as markHeartbeatTimeout but posts a forced timeout, which
     * enableHeartbeat does not remove and which blocks markHeartbeatTimeout until it fires or is
     * cleared.
     */
    public static void forceHeartbeatTimeout(final long timeout) {
        final long t = (timeout < 3000) ? 3000 : timeout;
        final long remFirst = t - HB_HIT_DURATION;
        final long remBuffer = 300;
        if (mHeartbeat.hasMessages(MSG_HB_HIT)) {
            Log.i(TAG, "forceHeartbeatTimeout(): Hit, " + t);
            enableHeartbeat(true);
            mHeartbeat.sendMessageDelayed(
                    mHeartbeat.obtainMessage(MSG_HB_FORCE_TIMEOUT, t),
                    remFirst + remBuffer);
        } else if (mHeartbeat.hasMessages(MSG_HB_DISABLE)) {
            Log.i(TAG, "forceHeartbeatTimeout(): Disable, " + t);
            enableHeartbeat(false);
            mHeartbeat.sendMessageDelayed(
                    mHeartbeat.obtainMessage(MSG_HB_FORCE_TIMEOUT, t),
                    remFirst + remBuffer);
        } else {
            Log.w(TAG, "forceHeartbeatTimeout(): Cancel! No heartbeat!");
        }
    }


    /**
     * Only queued timeouts count; one that has already run no longer shows here.
     */
    public static boolean hasHeartbeatTimeout() {
        return mHeartbeat.hasMessages(MSG_HB_TIMEOUT) || mHeartbeat.hasMessages(MSG_HB_FORCE_TIMEOUT);
    }


    /**
     * Each heartbeat intent carries ACT_HEARTBEAT plus a phase under KEY_STRING_ARGS; only the ON
     * phase adds its duration under KEY_LONG_ARGS.
     */
    private static void sendHeartbeatInit() {
        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_HEARTBEAT);
        service.putExtra(IntReq.KEY_STRING_ARGS, IntReq.ARG_HB_INIT);
        service.setComponent(getComponentName());
        startService(service);
    }


    private static void sendHeartbeatON(final long duration) {
        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_HEARTBEAT);
        service.putExtra(IntReq.KEY_STRING_ARGS, IntReq.ARG_HB_ON);
        service.putExtra(IntReq.KEY_LONG_ARGS, duration);
        service.setComponent(getComponentName());
        startService(service);
    }


    private static void sendHeartbeatOFF() {
        final Intent service = new Intent();
        service.putExtra(IntReq.KEY_ACTION, IntReq.ACT_HEARTBEAT);
        service.putExtra(IntReq.KEY_STRING_ARGS, IntReq.ARG_HB_OFF);
        service.setComponent(getComponentName());
        startService(service);
    }


    /**
     * Returns false instead of throwing when the start fails with a SecurityException or
     * IllegalStateException; any other exception propagates to the caller.
     */
    private static boolean startService(final Intent service) {
        if (service == null) {
            Log.w(TAG, "startService(): Null intent!");
            return false;
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(service);
                } else {
                    mContext.startService(service);
                }
                return true;
            } catch (SecurityException | IllegalStateException e) {
                Log.w(TAG, "startService(): " + e);
                return false;
            }
        }
    }


    /**
     * Every request targets this same component in another package.
     */
    private static ComponentName getComponentName() {
        return new ComponentName("com.telvolia.psadmin", "com.telvolia.psadmin.MainService");
    }


    /**
     * Bound to the main looper, so heartbeat messages run on the main thread in posting order, and
     * the queued messages themselves are the heartbeat's state.
     */
    private static class Heartbeat extends Handler {

        private final String TAG = PSAdminHandler.TAG + ".HB@" + Integer.toHexString(hashCode());

        private Heartbeat() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_HB_INIT) {
                handleInit();
            } else if (msg.what == MSG_HB_HIT) {
                handleHit();
            } else if (msg.what == MSG_HB_TIMEOUT) {
                handleTimeout((Long) msg.obj);
            } else if (msg.what == MSG_HB_FORCE_TIMEOUT) {
                handleForceTimeout((Long) msg.obj);
            } else if (msg.what == MSG_HB_DISABLE) {
                handleDisable();
            }
        }

        private void handleInit() {
            sendHeartbeatInit();
        }

        private void handleHit() {
            sendHeartbeatON(HB_HIT_DURATION);
            // Reposting after 7800 ms for an 8000 ms window makes consecutive ON windows overlap
            // by 200 ms; the chain stops only when a queued hit is removed.
            sendEmptyMessageDelayed(MSG_HB_HIT, HB_HIT_DURATION - 200); /* Next hit before the duration ends */
        }

        /**
         * Both timeout kinds only end the hit chain, and no OFF intent is sent.
         */
        private void handleTimeout(final long timeout) {
            removeMessages(MSG_HB_HIT);
        }

        private void handleForceTimeout(final long timeout) {
            removeMessages(MSG_HB_HIT);
        }

        /**
         * Sends one OFF intent and, unlike a hit, schedules nothing further.
         */
        private void handleDisable() {
            sendHeartbeatOFF();
        }
    }

}
