package com.telvolia.iServices.PSClient.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.service.PSAdminHandler;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;

import imm.cms.MessageHandler;
import imm.cms.config.AtCmsConfig;
import imm.cms.iface.IMessageHandler;
import imm.cms.iface.IMessageListener;
import imm.cms.info.AtState;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.info.cmd.RelaySetup;
import imm.cms.info.cmd.UpgradeCfg;
import imm.cms.logging.CSVLog;
import imm.cms.server.AtWebCommand;
import imm.cms.web.PSData;
import imm.utils.AndroidUtil;
import imm.utils.FileHandler;

import java.io.FileDescriptor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageHandlerProxy implements IMessageHandler {
    private static final MLog Log = new MLog(true);

    public interface ActionListener {
        void onChangeVolume(int volume);

        void onStatusChange();

        void onVersionUpdate(List<String> list);

        void onVersionUpdate(UpgradeCfg.PSAdmin psAdmin);

        void onVersionUpdate(PSAdminHandler.IntResp intResp);

        void onSetConfiguration(String clientID, String serverIP, String serverPort);
    }

    public interface ImportCallback {
        void onFinish();

        void onStop();

        void onException(String str);
    }

    // Debounces action callbacks and delivers them on the main thread.
    private class ActionHandler extends Handler {
        protected static final int MSG_CHANGE_STATUS = 1001;
        protected static final int MSG_CHANGE_VOLUME = 1000;
        protected static final int MSG_SET_CONFIGURATION = 1005;
        protected static final int MSG_VERSION_UPDATE_V1 = 1002;
        protected static final int MSG_VERSION_UPDATE_V2 = 1003;
        protected static final int MSG_VERSION_UPDATE_V2_NOTIFY = 1004;

        /**
         * Each call cancels the pending volume change before queuing a new one. For example,
         * volumes 10, 20 and 30 sent at 0, 30 and 60 ms give a single onChangeVolume(30) at about
         * 160 ms.
         */
        public void setChangeVolume(int volume) {
            removeMessages(1000);
            sendMessageDelayed(obtainMessage(1000, Integer.valueOf(volume)), 100);
        }

        public void setStatusChange() {
            removeMessages(1001);
            sendMessageDelayed(obtainMessage(1001), 100);
        }

        /**
         * Both version-update kinds share one pending slot: a list or a PSAdmin config arriving
         * within 2000 ms replaces whichever of the two is still queued. Only the last one reaches
         * the listener.
         */
        public void setVersionUpdate(List<String> list) {
            removeMessages(1002);
            removeMessages(1003);
            sendMessageDelayed(obtainMessage(1002, list), 2000);
        }

        /**
         * Clears the list-based update too, so a PSAdmin config queued within 2000 ms of a list
         * update makes that list update never fire, and the reverse.
         */
        public void setVersionUpdate(UpgradeCfg.PSAdmin psAdmin) {
            removeMessages(1002);
            removeMessages(1003);
            sendMessageDelayed(obtainMessage(1003, psAdmin), 2000);
        }

        /**
         * Not debounced and never removes earlier messages. Every response is queued at once, so
         * an updated notice and a failure notice for the same response both arrive.
         */
        public void setVersionUpdate(PSAdminHandler.IntResp intResp) {
            sendMessage(obtainMessage(1004, intResp));
        }

        /**
         * Same 2000 ms debounce as version updates: only the last configuration request in a burst
         * reaches onSetConfiguration.
         */
        public void setConfiguration(AtWebCommand.Request request) {
            removeMessages(1005);
            sendMessageDelayed(obtainMessage(1005, request), 2000);
        }

        /**
         * Bound to the main looper, so every ActionListener callback runs on the main thread
         * whatever thread posted it.
         */
        protected ActionHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    handleChangeVolume(((Integer) msg.obj).intValue());
                    return;
                case 1001:
                    handleStatusChange();
                    return;
                case 1002:
                    handleVersionUpdate((List<String>) (List) msg.obj);
                    return;
                case 1003:
                    handleVersionUpdate((UpgradeCfg.PSAdmin) msg.obj);
                    return;
                case 1004:
                    handleVersionUpdate((PSAdminHandler.IntResp) msg.obj);
                    return;
                case 1005:
                    handleSetConfiguration((AtWebCommand.Request) msg.obj);
                    return;
                default:
                    return;
            }
        }

        private void handleChangeVolume(int volume) {
            if (MessageHandlerProxy.this.mActionListener != null) {
                MessageHandlerProxy.this.mActionListener.onChangeVolume(volume);
            }
        }

        private void handleStatusChange() {
            if (MessageHandlerProxy.this.mActionListener != null) {
                MessageHandlerProxy.this.mActionListener.onStatusChange();
            }
        }

        private void handleVersionUpdate(List<String> list) {
            if (MessageHandlerProxy.this.mActionListener != null && list != null) {
                MessageHandlerProxy.this.mActionListener.onVersionUpdate(list);
            }
        }

        private void handleVersionUpdate(UpgradeCfg.PSAdmin psAdmin) {
            // Installation is checked when the message is delivered, not when it is queued. An
            // empty version string counts as not installed, and the update is then dropped with
            // only a warning.
            if (AndroidUtil.getAppVersion("com.telvolia.psadmin").isEmpty()) {
                MessageHandlerProxy.Log.w(MessageHandlerProxy.this.TAG, "handleVersionUpdate(): PSAdmin not installed!");
            } else if (MessageHandlerProxy.this.mActionListener != null && psAdmin != null) {
                MessageHandlerProxy.this.mActionListener.onVersionUpdate(psAdmin);
            }
        }

        private void handleVersionUpdate(PSAdminHandler.IntResp intResp) {
            if (AndroidUtil.getAppVersion("com.telvolia.psadmin").isEmpty()) {
                MessageHandlerProxy.Log.w(MessageHandlerProxy.this.TAG, "handleVersionUpdate(): PSAdmin not installed!");
            } else if (MessageHandlerProxy.this.mActionListener != null && intResp != null) {
                MessageHandlerProxy.this.mActionListener.onVersionUpdate(intResp);
            }
        }

        /**
         * The request is dereferenced without a null check, so callers must never queue a null
         * request.
         */
        private void handleSetConfiguration(AtWebCommand.Request request) {
            if (MessageHandlerProxy.this.mActionListener != null) {
                MessageHandlerProxy.this.mActionListener.onSetConfiguration(request.getId(), request.getServerIP(), request.getServerPort());
            }
        }
    }

    private class ProxyMessageListener implements IMessageListener {
        private final String TAG = ("MessageHandlerProxy#" + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
        /**
         * Defaults used until initialize() restores the persisted values: log switches disabled
         * with a Long.MIN_VALUE argument, and power switches with false and null.
         */
        private DeviceSwitch mDeviceSwitchOFF = DeviceSwitch.parseData(DeviceSwitch.Type.OFF, false, null);
        private DeviceSwitch mDeviceSwitchON = DeviceSwitch.parseData(DeviceSwitch.Type.ON, false, null);
        private KioskSetup mKioskSetup = KioskSetup.Builder.newInstance().create();
        private LogSwitch mLogSwitchPlay = LogSwitch.parseData(LogSwitch.Type.PLAY, false, Long.MIN_VALUE);
        private LogSwitch mLogSwitchTouch = LogSwitch.parseData(LogSwitch.Type.TOUCH, false, Long.MIN_VALUE);
        private int mVolume = 0;

        ProxyMessageListener() {
        }

        public void onDispatch(AtState.DeliveryType deliveryType) {
            MessageHandlerProxy.Log.i(this.TAG, "onDispatch(): " + deliveryType);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onDispatch(deliveryType);
            }
            // The proxy listener hears about the delivery before the schedule is refreshed. Only
            // DISPATCH and IMPORT refresh the schedule, and only IMPORT completes the import
            // callback.
            if (deliveryType == AtState.DeliveryType.DISPATCH || deliveryType == AtState.DeliveryType.IMPORT) {
                MessageHandlerProxy.this.mMessageHandler.updateSchedule();
            }
            if (MessageHandlerProxy.this.mImportCallback != null && deliveryType == AtState.DeliveryType.IMPORT) {
                MessageHandlerProxy.this.mImportCallback.onFinish();
            }
        }

        public void onScheduleUpdated() {
            MessageHandlerProxy.Log.i(this.TAG, "onUpdateFinished(): ");
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onScheduleUpdated();
            }
        }

        /**
         * The raw value is stored at once, so getVolume() shows the newest volume while the
         * listener callback is still debounced.
         */
        public void onChangeVolume(int volume) {
            this.mVolume = volume;
            MessageHandlerProxy.this.mActionHandler.setChangeVolume(volume);
        }

        public void onRequestScreenshot() {
            MessageHandlerProxy.Log.i(this.TAG, "onRequestScreenshot()");
            PSAdminHandler.fetchScreenshot();
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onRequestScreenshot();
            }
        }

        public void onEditionChange(AtState.License license) {
            MessageHandlerProxy.Log.i(this.TAG, "onEditionChange(): " + license);
            // Sensor triggering follows the license: it is enabled only while the state reports
            // PRO and disabled on any other edition.
            MessageHandlerProxy.this.mMessageHandler.enableInteractionSensorTrigger(MessageHandlerProxy.this.mMessageHandler.getState().isLicensePRO());
            MessageHandlerProxy.this.mActionHandler.setStatusChange();
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onEditionChange(license);
            }
        }

        /**
         * Kept in memory for the getters and persisted so initialize() can restore it after a
         * restart.
         */
        public void onPowerScheduleChange(DeviceSwitch off, DeviceSwitch on) {
            MessageHandlerProxy.Log.i(this.TAG, "onPowerScheduleChange(): " + off + " " + on);
            setPowerSchedule(off, on);
            AppPreference.setPowerOffSchedule(off);
            AppPreference.setPowerOnSchedule(on);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPowerScheduleChange(off, on);
            }
        }

        public void onRelaySetup(RelaySetup setup) {
            MessageHandlerProxy.this.mActionHandler.setStatusChange();
        }

        public void onLogSwitchChange(LogSwitch ls) {
            MessageHandlerProxy.Log.i(this.TAG, "onLogSwitchChange(): " + ls);
            setLogSwitch(ls);
            AppPreference.setLogSwitch(ls);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onLogSwitchChange(ls);
            }
        }

        /**
         * The heartbeat is reset and then re-armed only when auto-restart or kiosk mode is on.
         * With kiosk on, the screen on and no player state yet, a 5000 timeout is also marked.
         */
        public void onKioskChange(KioskSetup setup) {
            MessageHandlerProxy.Log.i(this.TAG, "onKioskChange(): " + setup);
            set(setup);
            AppPreference.setKioskSetup(setup);
            PSAdminHandler.clearHeartbeatTimeout();
            PSAdminHandler.enableHeartbeat(AppPreference.isAutoRestart() || setup.isEnable());
            if (setup.isEnable() && AndroidUtil.isScreenON() && MessageHandlerProxy.this.getState().player == AtState.Player.UNKNOWN) {
                PSAdminHandler.markHeartbeatTimeout(5000);
            }
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onKioskChange(setup);
            }
        }

        public void onChange(RssData.Item item) {
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onChange(item);
            }
        }

        public void onEventScriptChange(EventScript eventScript) {
            MessageHandlerProxy.Log.i(this.TAG, "onEventScriptChange():\n" + eventScript);
        }

        public void onTouchTimeoutChange(long touchTimeout) {
            MessageHandlerProxy.Log.i(this.TAG, "onTouchTimeoutChange(): " + touchTimeout);
            AppPreference.setInteractionTouchTimeout(touchTimeout);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onTouchTimeoutChange(touchTimeout);
            }
        }

        public void onPlayerPlay() {
            MessageHandlerProxy.Log.i(this.TAG, "onPlayerPlay(): ");
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPlayerPlay();
            }
        }

        public void onPlayerStop() {
            MessageHandlerProxy.Log.i(this.TAG, "onPlayerStop(): ");
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPlayerStop();
            }
        }

        public void onStartSchedule() {
            MessageHandlerProxy.Log.i(this.TAG, "onStartSchedule(): ");
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onStartSchedule();
            }
        }

        public void onStartProgram(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onStartProgram(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onStartProgram(request);
            }
        }

        public void onStartPartition(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onStartPartition(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onStartPartition(request);
            }
        }

        public void onStopPartition(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onStopPartition(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onStopPartition(request);
            }
        }

        public void onSetLabel(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onSetLabel(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onSetLabel(request);
            }
        }

        public void onPlayMedia(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onPlayMedia(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPlayMedia(request);
            }
        }

        public void onPlayWeb(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onPlayWeb(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPlayWeb(request);
            }
        }

        public void onPlayStream(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onPlayStream(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPlayStream(request);
            }
        }

        public void onPlayYouTube(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onPlayYouTube(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPlayYouTube(request);
            }
        }

        public void onSetConfiguration(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onSetConfiguration(): " + request);
            MessageHandlerProxy.this.mActionHandler.setConfiguration(request);
        }

        public void onPartitionAction(AtWebCommand.Request request) {
            MessageHandlerProxy.Log.i(this.TAG, "onPartitionAction(): " + request);
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onPartitionAction(request);
            }
        }

        public void onEventReboot() {
            MessageHandlerProxy.Log.i(this.TAG, "onEventReboot(): ");
            PSAdminHandler.rebootDevice();
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onEventReboot();
            }
        }

        public void onEventWakeUp() {
            MessageHandlerProxy.Log.i(this.TAG, "onEventWakeUp()");
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onEventWakeUp();
            }
        }

        public void onEventShutdown() {
            MessageHandlerProxy.Log.i(this.TAG, "onEventShutdown()");
            if (MessageHandlerProxy.this.mProxyListener != null) {
                MessageHandlerProxy.this.mProxyListener.onEventShutdown();
            }
        }

        /**
         * Both import checks run on every status change. A failed import reports its exception,
         * and a STAND_BY delivery then also calls onStop, so one call can trigger both callbacks.
         */
        public void onStatusChange() {
            MessageHandlerProxy.this.mActionHandler.setStatusChange();
            if (MessageHandlerProxy.this.mImportCallback != null && MessageHandlerProxy.this.getState().deliveryType == AtState.DeliveryType.IMPORT && MessageHandlerProxy.this.getState().deliveryResult == AtState.DeliveryResult.FAILURE) {
                MessageHandlerProxy.this.mImportCallback.onException(MessageHandlerProxy.this.getState().deliveryException);
            }
            if (MessageHandlerProxy.this.mImportCallback != null && MessageHandlerProxy.this.getState().delivery == AtState.Delivery.STAND_BY) {
                MessageHandlerProxy.this.mImportCallback.onStop();
            }
        }

        public void onVersionUpdate(List<String> list) {
            MessageHandlerProxy.this.mActionHandler.setVersionUpdate(list);
        }

        public void onVersionUpdate(UpgradeCfg.PSAdmin psAdmin) {
            MessageHandlerProxy.this.mActionHandler.setVersionUpdate(psAdmin);
        }

        protected void setPowerSchedule(DeviceSwitch off, DeviceSwitch on) {
            this.mDeviceSwitchOFF = off;
            this.mDeviceSwitchON = on;
        }

        /**
         * Only PLAY and TOUCH are stored; a switch of any other type is ignored.
         */
        protected void setLogSwitch(LogSwitch logSwitch) {
            if (logSwitch.type == LogSwitch.Type.PLAY) {
                this.mLogSwitchPlay = logSwitch;
            } else if (logSwitch.type == LogSwitch.Type.TOUCH) {
                this.mLogSwitchTouch = logSwitch;
            }
        }

        protected void set(KioskSetup setup) {
            this.mKioskSetup = setup;
        }
    }

    private static MessageHandlerProxy mMessageHandlerProxy = null;
    private final String TAG = "MessageHandlerProxy";
    private final ActionHandler mActionHandler;
    private ActionListener mActionListener;
    private String mAppVersion;
    private ImportCallback mImportCallback;
    private final Date mLaunchDate;
    private final SimpleDateFormat mLaunchDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
    private final String mLoggingPathPlay;
    private final String mLoggingPathTouch;
    private final MessageHandler mMessageHandler;
    private final ProxyMessageListener mMessageListener;
    private String mPSAdminVersion;
    private IMessageListener mProxyListener;
    private String mPSServiceVersion;

    public static MessageHandlerProxy getInstance() {
        return mMessageHandlerProxy;
    }

    /**
     * Must run before getInstance() returns anything but null. A null context throws, and later
     * calls keep the first instance and only log a warning.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Empty Context!");
        } else if (mMessageHandlerProxy == null) {
            mMessageHandlerProxy = new MessageHandlerProxy(context);
        } else {
            Log.w("MessageHandlerProxy", "init(): already initialized!");
        }
    }

    public void setListener(IMessageListener listener) {
        this.mProxyListener = listener;
    }

    public void setImportListener(ImportCallback callback) {
        this.mImportCallback = callback;
    }

    /**
     * Versions read here can be empty when a package is absent. getClientStatus() then shows the
     * unknown text.
     */
    private MessageHandlerProxy(Context context) {
        this.mMessageListener = new ProxyMessageListener();
        this.mMessageHandler = MessageHandler.getInstance();
        this.mMessageHandler.setListener(this.mMessageListener);
        this.mActionHandler = new ActionHandler();
        String filesPath = context.getFilesDir().getAbsolutePath();
        // The logging paths are the app files directory joined directly with the resource strings,
        // with no separator added.
        this.mLoggingPathPlay = filesPath + context.getString(R.string.config_imm_logging_path_play);
        this.mLoggingPathTouch = filesPath + context.getString(R.string.config_imm_logging_path_touch);
        this.mAppVersion = AndroidUtil.getAppVersion();
        this.mPSAdminVersion = AndroidUtil.getAppVersion("com.telvolia.psadmin");
        this.mPSServiceVersion = AndroidUtil.getAppVersion("com.telvolia.aicsstorevue.snservice");
        this.mLaunchDate = new Date();
    }

    @Override // imm.cms.iface.IMessageHandler
    public void initialize(AtCmsConfig atCmsConfig) {
        // The argument is not used: the config is rebuilt from preferences. The custom client name
        // replaces the client ID when the custom option is set.
        AtCmsConfig cmsConfig = AtCmsConfig.Builder.newInstance().setClientID(AppPreference.getUseCustom() ? AppPreference.getClientName() : AppPreference.getClientID()).setHostSchemeHttps(AppPreference.isHttpsServer()).setHostName(AppPreference.getServer()).setHostPort(AppPreference.getServerPort()).setMqttPort(AppPreference.getMqttPort()).setAppVersion(AndroidUtil.getAppVersion()).setAppDescription("StoreVue/Android Signage " + AndroidUtil.getAppVersion()).setResource(AppPreference.getCmsPath()).setResourceUpgrade(AppPreference.getCmsUpgrade()).addVersionTrack("com.telvolia.aicsstorevue.snclient").addVersionTrack("com.telvolia.psadmin").addVersionTrack("com.telvolia.aicsstorevue.snservice").create();
        // Persisted switches and kiosk setup are restored before the handler starts. Listener
        // updates it sends afterwards then replace them instead of being overwritten by stored
        // values.
        this.mMessageListener.setPowerSchedule(AppPreference.getPowerOffSchedule(), AppPreference.getPowerOnSchedule());
        this.mMessageListener.setLogSwitch(AppPreference.getLogSwitchPlay());
        this.mMessageListener.setLogSwitch(AppPreference.getLogSwitchTouch());
        this.mMessageListener.set(AppPreference.getKioskSetup());
        this.mMessageHandler.initialize(cmsConfig);
        // Re-read here because the tracked packages may have been installed or updated since
        // construction.
        this.mPSAdminVersion = AndroidUtil.getAppVersion("com.telvolia.psadmin");
        this.mPSServiceVersion = AndroidUtil.getAppVersion("com.telvolia.aicsstorevue.snservice");
        PSAdminHandler.setLogcatRingBuffer();
        PSAdminHandler.clearHeartbeatTimeout();
        // Uses the kiosk setup restored a few lines above, so the heartbeat rule matches
        // onKioskChange().
        PSAdminHandler.enableHeartbeat(AppPreference.isAutoRestart() || getKioskSetup().isEnable());
    }

    @Override // imm.cms.iface.IMessageHandler
    public void unInitialize() {
        this.mMessageHandler.unInitialize();
    }

    @Override // imm.cms.iface.IMessageHandler
    public void changeCmsHost(AtCmsConfig cmsConfig, long delay) {
        this.mMessageHandler.changeCmsHost(cmsConfig, delay);
    }

    @Override // imm.cms.iface.IMessageHandler
    public AtCmsConfig getCmsConfig() {
        return this.mMessageHandler.getCmsConfig();
    }

    @Override // imm.cms.iface.IMessageHandler
    public AtState getState() {
        return this.mMessageHandler.getState();
    }

    @Override // imm.cms.iface.IMessageHandler
    public boolean hasResTypeface() {
        return this.mMessageHandler.hasResTypeface();
    }

    @Override // imm.cms.iface.IMessageHandler
    public String findResTypeface(String filename) {
        return this.mMessageHandler.findResTypeface(filename);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void updateSchedule() {
        this.mMessageHandler.updateSchedule();
    }

    @Override // imm.cms.iface.IMessageHandler
    public void importPSData(PSData.Config config) {
        this.mMessageHandler.importPSData(config);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void enableInteractionKey(boolean enable) {
        this.mMessageHandler.enableInteractionKey(enable);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void setInteractionKey(String key) {
        this.mMessageHandler.setInteractionKey(key);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void enableInteractionSensorTrigger(boolean enable) {
        this.mMessageHandler.enableInteractionSensorTrigger(enable);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void enableInteractionPushPSData(boolean enable) {
        this.mMessageHandler.enableInteractionPushPSData(enable);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void markPlayer(AtState.Player player) {
        this.mMessageHandler.markPlayer(player);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void markPlayingProgram(String programID, String url, int volume, int timeout) {
        this.mMessageHandler.markPlayingProgram(programID, url, volume, timeout);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void markPlayingPlaylist(String programID, String url, String mode) {
        this.mMessageHandler.markPlayingPlaylist(programID, url, mode);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void markPlayingProgram(AtWebCommand.Request request) {
        this.mMessageHandler.markPlayingProgram(request);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void markPlayingPartition(AtWebCommand.Request request) {
        this.mMessageHandler.markPlayingPartition(request);
    }

    @Override // imm.cms.iface.IMessageHandler
    public ScheduleInfo getScheduleInfo() {
        return this.mMessageHandler.getScheduleInfo();
    }

    @Override // imm.cms.iface.IMessageHandler
    public ScheduleInfo getInterruptScheduleInfo() {
        return this.mMessageHandler.getInterruptScheduleInfo();
    }

    @Override // imm.cms.iface.IMessageHandler
    public List<ProgramInfo> getProgramInfoList() {
        return this.mMessageHandler.getProgramInfoList();
    }

    @Override // imm.cms.iface.IMessageHandler
    public ProgramInfo getProgramInfoByID(String programID) {
        return this.mMessageHandler.getProgramInfoByID(programID);
    }

    @Override // imm.cms.iface.IMessageHandler
    public EventScript getEventScript() {
        return this.mMessageHandler.getEventScript();
    }

    @Override // imm.cms.iface.IMessageHandler
    public RelaySetup getRelaySetup() {
        return this.mMessageHandler.getRelaySetup();
    }

    @Override // imm.cms.iface.IMessageHandler
    public KioskSetup getKioskSetup() {
        // Served from the listener's copy, which is updated by onKioskChange and restored from
        // preferences, not queried from the handler.
        return this.mMessageListener.mKioskSetup;
    }

    @Override // imm.cms.iface.IMessageHandler
    public void appendLogging(String tag, CSVLog.Play playLog) {
        // The tag is not used; a log entry is appended only while the play switch is enabled.
        if (getLogSwitchPlay().enable) {
            this.mMessageHandler.appendLogging(this.mLoggingPathPlay, playLog);
        }
    }

    @Override // imm.cms.iface.IMessageHandler
    public void appendLogging(String tag, CSVLog.Touch touchLog) {
        if (getLogSwitchTouch().enable) {
            this.mMessageHandler.appendLogging(this.mLoggingPathTouch, touchLog);
        }
    }

    @Override // imm.cms.iface.IMessageHandler
    public void startUploadLogging(LogSwitch.Type type, String tag) {
        // Types other than PLAY and TOUCH start no upload; the tag is not used.
        if (type == LogSwitch.Type.PLAY) {
            this.mMessageHandler.startUploadLogging(type, this.mLoggingPathPlay);
        } else if (type == LogSwitch.Type.TOUCH) {
            this.mMessageHandler.startUploadLogging(type, this.mLoggingPathTouch);
        }
    }

    @Override // imm.cms.iface.IMessageHandler
    public void stopUploadLogging(LogSwitch.Type type) {
        this.mMessageHandler.stopUploadLogging(type);
    }

    @Override // imm.cms.iface.IMessageHandler
    public void uploadScreenshot(FileDescriptor fd) {
        this.mMessageHandler.uploadScreenshot(fd);
    }

    @Override // imm.cms.iface.IMessageHandler
    public RssData.Item getRssItem(String url) {
        return this.mMessageHandler.getRssItem(url);
    }

    public void setActionListener(ActionListener listener) {
        this.mActionListener = listener;
    }

    public int getVolume() {
        return this.mMessageListener.mVolume;
    }

    public String getClientStatus() {
        String status = getStringRes(R.string.nav_header_item_psclient_version_desc) + this.mAppVersion;
        String status2 = status + "\n" + getStringRes(R.string.nav_header_item_psadmin_version_desc) + (this.mPSAdminVersion.isEmpty() ? getStringRes(R.string.nav_header_item_psadmin_version_unknown) : this.mPSAdminVersion);
        String status3 = status2 + "\n" + getStringRes(R.string.nav_header_item_psservice_version_desc) + (this.mPSServiceVersion.isEmpty() ? getStringRes(R.string.nav_header_item_psservice_version_unknown) : this.mPSServiceVersion);
        String status4 = status3 + "\n" + getStringRes(R.string.nav_header_item_launch_desc) + this.mLaunchDateFormat.format(this.mLaunchDate);
        String status5 = status4 + "\n" + getStringRes(R.string.nav_header_item_client_id_desc) + getCmsConfig().clientID;
        String status6 = status5 + "\n" + getLicenseStatus();
        String status7 = status6 + "\n" + getStringRes(R.string.nav_header_item_client_status_desc) + (getState().player == AtState.Player.STANDBY ? getStringRes(R.string.nav_header_item_client_status_standby) : getState().player == AtState.Player.PLAYING ? getStringRes(R.string.nav_header_item_client_status_playing) : getStringRes(R.string.nav_header_item_client_status_unknown));
        // An IMPORT delivery type takes precedence over the dispatching and standby states.
        String status8 = status7 + "\n" + getStringRes(R.string.nav_header_item_delivery_status_desc) + (getState().deliveryType == AtState.DeliveryType.IMPORT ? getStringRes(R.string.nav_header_item_delivery_status_import) : getState().delivery == AtState.Delivery.DISPATCHING ? getStringRes(R.string.nav_header_item_delivery_status_dispatching) : getState().delivery == AtState.Delivery.STAND_BY ? getStringRes(R.string.nav_header_item_delivery_status_standby) : getStringRes(R.string.nav_header_item_delivery_status_unknown));
        String status9 = "" + status8;
        String status10 = "" + status9;
        String status11 = "" + status10;
        return status11 + "\n" + getStringRes(R.string.nav_header_item_mqtt_status_desc) + (getState().mqtt == AtState.MQTT.CONNECTED ? getStringRes(R.string.nav_header_item_mqtt_status_connected) : getState().mqtt == AtState.MQTT.CONNECTING ? getStringRes(R.string.nav_header_item_mqtt_status_connecting) : getStringRes(R.string.nav_header_item_mqtt_status_idle));
    }

    public String getLicenseStatus() {
        return getStringRes(R.string.nav_header_item_client_license_status_desc) + this.mMessageHandler.getState().license.desc;
    }

    /**
     * Returns an empty string for a null or empty id, an unknown program, a missing schedule, or
     * no schedule entry. The name comes from the schedule entry, not from the program info.
     */
    public String getProgramName(String programId) {
        String programName = "";
        if (programId != null && !programId.isEmpty()) {
            ProgramInfo programInfo = this.mMessageHandler.getProgramInfoByID(programId);
            // Goes through the singleton rather than this instance; the two are the same object
            // once init() has run.
            ScheduleInfo scheduleInfo = getInstance().getScheduleInfo();
            if (programInfo == null || scheduleInfo == null) {
                return programName;
            }
            ScheduleInfo.Item item = scheduleInfo.findItem(programId);
            if (item != null) {
                programName = item.name;
            }
        }
        return programName;
    }

    public DeviceSwitch getPowerScheduleOFF() {
        return this.mMessageListener.mDeviceSwitchOFF;
    }

    public DeviceSwitch getPowerScheduleON() {
        return this.mMessageListener.mDeviceSwitchON;
    }

    public LogSwitch getLogSwitchPlay() {
        return this.mMessageListener.mLogSwitchPlay;
    }

    public LogSwitch getLogSwitchTouch() {
        return this.mMessageListener.mLogSwitchTouch;
    }

    public String getServerIP() {
        return getCmsConfig().hostName;
    }

    public String getUsedClientID() {
        return getCmsConfig().clientID;
    }

    public long getTouchTimeout() {
        // Read from preferences, where onTouchTimeoutChange stores each new value.
        return AppPreference.getInteractionTouchTimeout();
    }

    public boolean isLicensePro() {
        return this.mMessageHandler.getState().isLicensePRO();
    }

    public void onPSAdminMessage(PSAdminHandler.IntResp resp) {
        if (resp.isShareScreenshot()) {
            // An empty extFilePath means the screenshot comes from resp.data; otherwise it is read
            // from that external path.
            uploadScreenshot(resp.extFilePath.isEmpty() ? AndroidUtil.getFileDescriptor(resp.data) : FileHandler.getFileDescriptor(resp.extFilePath));
        }
        // These two checks are independent, so a response matching both is queued twice.
        if (resp.isNotifyUpdated()) {
            this.mActionHandler.setVersionUpdate(resp);
        }
        if (resp.isNotifyUpdateFailure()) {
            this.mActionHandler.setVersionUpdate(resp);
        }
        // Only a PRO license with kiosk enabled and no player state yet reacts to this action.
        if (resp.action.equals("act_accessibility_event_w72z434hksd6us12a8") && isLicensePro() && getKioskSetup().isEnable() && getState().player == AtState.Player.UNKNOWN) {
            // The heartbeat is forced on only for idle times of 10000 ms or less. Longer idle
            // times rely on the state set by initialize() or onKioskChange.
            if (getKioskSetup().idleInMs <= 10000) {
                PSAdminHandler.enableHeartbeat(true);
            }
            // The idle timeout is marked only while the screen is on.
            if (AndroidUtil.isScreenON()) {
                PSAdminHandler.markHeartbeatTimeout(getKioskSetup().idleInMs);
            }
        }
    }

    private String getStringRes(int resId) {
        return AndroidUtil.getStringRes(resId);
    }
}
