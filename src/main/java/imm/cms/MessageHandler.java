/*
 * Takes calls from the player through IMessageHandler and events from the heartbeat, MQTT,
 * download, version, record and web-session callbacks, and answers both by editing one immutable
 * AtState through setState(). Each state edit rebuilds the configuration answer for the HTTP and
 * UDP servers before the listener hears onStatusChange. loadContent() parses the resource folders
 * into volatile fields, each replaced by a newly built object rather than edited in place.
 * Heartbeats run on a private HandlerThread through mPolling and are rescheduled after every
 * answer or failure. A delivery moves from startDelivery() through the DownloadCallback events to
 * finishDelivery().
 */
package imm.cms;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import imm.cms.config.AtCmsConfig;
import imm.cms.config.SystemConfig;
import imm.cms.enums.EnumMediaType;
import imm.cms.iface.IMessageHandler;
import imm.cms.iface.IMessageListener;
import imm.cms.info.AtState;
import imm.cms.info.DeviceProcess;
import imm.cms.info.MediaInfo;
import imm.cms.info.PartitionInfo;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.cmd.CmsCmd;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.DispatchSetup;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.info.cmd.RelaySetup;
import imm.cms.info.cmd.UpgradeCfg;
import imm.cms.info.cmd.UpgradeSetup;
import imm.cms.info.interaction.ConfigurationXml;
import imm.cms.info.interaction.JsonDispatch;
import imm.cms.info.interaction.JsonLabels;
import imm.cms.info.interaction.ProgramXml;
import imm.cms.info.interaction.RespTranslator;
import imm.cms.info.interaction.ScheduleXml;
import imm.cms.info.interaction.WSDPub;
import imm.cms.info.interaction.XmlResponse;
import imm.cms.logging.CSVLog;
import imm.cms.mqtt.MqttAPI;
import imm.cms.mqtt.MqttHandler;
import imm.cms.server.AtUdpServer;
import imm.cms.server.AtWebCommand;
import imm.cms.server.AtWebServer;
import imm.cms.server.AtWebSocketD;
import imm.cms.utils.XmlHelper;
import imm.cms.web.CmsHeartbeat;
import imm.cms.web.DownloadWorker;
import imm.cms.web.LoggingWorker;
import imm.cms.web.PSData;
import imm.cms.web.UploadLogcatWorker;
import imm.cms.web.UploadRecordWorker;
import imm.cms.web.UploadScreenshotWorker;
import imm.cms.web.VersionDownload;
import imm.cms.web.WebAPI;
import imm.utils.AndroidUtil;
import imm.utils.FileHandler;
import imm.utils.data.ProcessRank;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.UnaryOperator;

/**
 * The hub of the CMS client. It owns the CMS heartbeat, the MQTT link, the download, logging,
 * upload and upgrade workers and the local servers (HTTP, WebSocket, UDP), keeps the schedule and
 * programs read from disk, and turns every component callback into an IMessageListener event.
 * init(Context) must run once at the program start, before getInstance() is used.
 */
public class MessageHandler implements IMessageHandler {
    private static final String TAG = "MessageHandler";

    /**
     * Time between two heartbeats while the CMS sends no <polling> of its own (that one is in
     * seconds).
     */
    private static final long HEARTBEAT_POLLING_MS = 30 * 1000;

    /**
     * Set once by init(Context) and never cleared; unInitialize() leaves it in place, so a later
     * initialize() reuses the same instance.
     */
    private static MessageHandler mMessageHandler = null;

    /**
     * Returns null until init(Context) has run.
     */
    public static MessageHandler getInstance() {
        return mMessageHandler;
    }

    /**
     * Must run before getInstance() returns anything but null. A null context throws, and later
     * calls keep the first instance. Runs on the main thread: MqttHandler binds to its looper.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Empty Context!");
        } else if (mMessageHandler == null) {
            // Keeps the application context rather than the one passed in, so an Activity handed
            // in is not held by this long-lived instance.
            mMessageHandler = new MessageHandler(context.getApplicationContext());
        } else {
            Log.w(TAG, "init(): already initialized!");
        }
    }

    // Components
    private final Handler mHandler;
    /**
     * Sends heartbeats and status reports to the CMS; its answers come back through
     * HeartbeatCallback.
     */
    private final CmsHeartbeat mHeartbeat;
    /**
     * Reports connection changes and CMS commands through MqttCallback, and holds the RSS messages
     * that getRssItem() reads.
     */
    private final MqttHandler mMqttHandler;
    private final LoggingWorker mLoggingWorker;
    /**
     * The play and touch workers are of one class, told apart by the LogSwitch.Type that
     * startUploadLogging() and stopUploadLogging() route to them; each has its own RecordCallback,
     * which deletes a file once it is uploaded.
     */
    private final UploadRecordWorker mUploadPlayRecord;
    private final UploadRecordWorker mUploadTouchRecord;
    private final UploadScreenshotWorker mUploadScreenshot;
    private final UploadLogcatWorker mUploadLogcat;
    /**
     * Can be set to null by stopServers() and replaced by startServers(), so methods outside the
     * synchronized ones copy it into a local before the null check and the call.
     */
    private volatile AtWebServer mWebServer;
    /**
     * Document root the current web server was built with; startServers() compares it to the
     * config's resDispatchFile to decide whether the server must be rebuilt.
     */
    private String mWebRoot;
    /**
     * Never set back to null, so startServers() restarts this same WebSocket server after a stop.
     */
    private volatile AtWebSocketD mWebSocketD;
    /**
     * Created once in startServers() and set to null only by stopServers().
     */
    private volatile AtUdpServer mUdpServer;

    /**
     * Every use copies it into a local first and checks that copy, so the listener may be replaced
     * or cleared from another thread at any time.
     */
    private volatile IMessageListener mListener;
    /**
     * True between initialize() and unInitialize(). While it is false, schedulePolling() posts
     * nothing, heartbeat answers and upgrade offers are ignored, and a host change stops after
     * updating the config.
     */
    private volatile boolean mInitialized = false;
    /**
     * Starts as a default config so getters and callbacks have a value before the first
     * initialize().
     */
    private volatile AtCmsConfig mCmsConfig = AtCmsConfig.Builder.newInstance().create();
    /**
     * Guards the read-modify-write of mState in setState() and the check-and-mark in
     * startDelivery(); mState is volatile, so getState() reads it without the lock.
     */
    private final Object mStateLock = new Object();
    private volatile AtState mState = AtState.Builder.newInstance().create();

    // Content read from disk
    private volatile ScheduleInfo mScheduleInfo;
    /**
     * Interrupt schedule: the one read from disk, with the items of the local JSON dispatch
     * appended when that dispatch has a schedule.
     */
    private volatile ScheduleInfo mInterruptScheduleInfo;
    /**
     * Keyed by program ID and holding dispatch, interrupt and JSON-dispatch programs in one map; a
     * JSON program with the ID of a disk program replaces it. loadContent() replaces the whole map
     * and never edits it in place.
     */
    private volatile Map<String, ProgramInfo> mPrograms = new LinkedHashMap<>();
    private volatile DispatchSetup mDispatchSetup = DispatchSetup.Builder.newInstance().create();
    private volatile EventScript mEventScript = EventScript.parseRawData(null);
    private volatile JsonDispatch mJsonDispatch;
    /**
     * Fonts from the font config file; re-read when the resource root changes, replaced when fonts
     * arrive and emptied when they are removed.
     */
    private volatile UpgradeCfg.PSAdmin mFonts = UpgradeCfg.PSAdmin.Builder.newInstance().create();
    /**
     * Resource root the content was last loaded for; initialize() reloads only when
     * cmsConfig.resRoot differs, and because it starts as null the first call loads.
     */
    private String mLoadedRoot;
    /**
     * RSS IDs last subscribed on MQTT; subscribeRss() sends nothing when the new list equals this
     * one in content and order.
     */
    private List<String> mRssIds = new ArrayList<>();

    // Settings received from the CMS
    private volatile RelaySetup mRelaySetup = RelaySetup.parseRawData(null);
    private volatile KioskSetup mKioskSetup = KioskSetup.Builder.newInstance().create();
    /**
     * The last value of each heartbeat setting, so the listener hears of a setting only when it
     * changes.
     */
    private final Map<String, String> mLastSettings = new HashMap<>();

    // Playing
    private volatile ProgramXml mProgramXml;
    private final Object mProgramXmlLock = new Object();
    /**
     * Name of the schedule item that is playing, reported in the configuration answer; empty when
     * nothing plays.
     */
    private volatile String mPlayingProgramName = "";

    // Interaction settings, kept for the web server that initialize() creates
    private boolean mInteractionEnable = false;
    /**
     * The interaction fields are reapplied to each new AtWebServer in startServers(), so values
     * set before the server exists or before a restart still take effect.
     */
    private String mInteractionKey = "";
    private boolean mSensorTriggerEnable = false;
    private boolean mPushPSDataEnable = false;

    /**
     * Kept in a field so that each schedulePolling() call can remove the pending heartbeat before
     * posting a new one.
     */
    private final Runnable mPolling = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler thread and sends the state as it is when the heartbeat runs, not
            // as it was when it was scheduled.
            mHeartbeat.sync(getState());
        }
    };

    private MessageHandler(Context context) {
        // A private looper thread for heartbeats, delayed host changes and the process listing,
        // which keeps them off the caller's thread.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mHeartbeat = new CmsHeartbeat();
        mHeartbeat.setCallback(new HeartbeatCallback());
        mMqttHandler = new MqttHandler(context);
        mMqttHandler.setCallback(new MqttCallback());
        // Registers this handler's callbacks on the shared DownloadWorker and VersionDownload
        // instances.
        DownloadWorker.getInstance().setCallback(new DownloadCallback());
        VersionDownload.getInstance().setCallback(new VersionCallback());

        // Writes play and touch rows to day files; startUploadLogging() looks for files with this
        // worker's extension.
        mLoggingWorker = new LoggingWorker("CSV");
        mUploadPlayRecord = new UploadRecordWorker("Play");
        mUploadPlayRecord.setCallback(new RecordCallback());
        mUploadTouchRecord = new UploadRecordWorker("Touch");
        mUploadTouchRecord.setCallback(new RecordCallback());
        // No callback is set on the screenshot and logcat workers, so their results are not
        // reported back here.
        mUploadScreenshot = new UploadScreenshotWorker("Screenshot");
        mUploadLogcat = new UploadLogcatWorker("Logcat");
    }

    // =========================================================================
    //  IMessageHandler
    // =========================================================================
    /**
     * Called on every page select, so each call only brings things up to date: the content is
     * read from disk the first time (or for a new resource root), the servers start once, MQTT
     * connects (or stays connected) and a heartbeat goes out at once.
     */
    @Override
    public synchronized void initialize(AtCmsConfig cfg) {
        // A null config falls back to defaults, so the field reads that follow (resRoot,
        // appVersion) have values.
        final AtCmsConfig cmsConfig = (cfg == null) ? AtCmsConfig.Builder.newInstance().create() : cfg;
        Log.i(TAG, "initialize(): " + cmsConfig);
        // Read before mInitialized is set, so the upgrade check at the end runs only on the first
        // call after construction or after unInitialize().
        final boolean first = !mInitialized;
        mCmsConfig = cmsConfig;
        mHeartbeat.setup(cmsConfig);
        mInitialized = true;
        // Keeps READY and DISPATCHING when they were already reached and otherwise sets CONNECTING
        // and STAND_BY; for example, a repeated call while a download runs leaves DISPATCHING in
        // place.
        setState(b -> b.setAppVersion(cmsConfig.appVersion)
                .set(getState().server == AtState.Server.READY ? AtState.Server.READY : AtState.Server.CONNECTING)
                .set(getState().delivery == AtState.Delivery.DISPATCHING
                        ? AtState.Delivery.DISPATCHING : AtState.Delivery.STAND_BY));

        // Content and fonts are reloaded only when the resource root changed, so repeated calls do
        // not parse the XML files again.
        if (!cmsConfig.resRoot.equals(mLoadedRoot)) {
            mLoadedRoot = cmsConfig.resRoot;
            mFonts = UpgradeCfg.PSAdmin.parseFile(cmsConfig.resPrefFontCfg);
            loadContent();
        }
        // Runs after the content is loaded, so a newly built web server gets the current schedule,
        // event script and JSON dispatch.
        startServers(cmsConfig);
        mMqttHandler.connect(cmsConfig);
        // Delay 0 replaces any heartbeat still waiting with one that runs at once.
        schedulePolling(0);
        if (first) {
            // One version check per initialization cycle.
            mHeartbeat.syncUpgrade(getState());
        }
    }

    @Override
    public synchronized void unInitialize() {
        Log.i(TAG, "unInitialize()");
        // Cleared first, so a heartbeat answer or poll that arrives during shutdown finds it false
        // and does nothing.
        mInitialized = false;
        // Removes every pending job from the handler thread: the heartbeat, a changeCmsHost()
        // still waiting and a queued process listing.
        mHandler.removeCallbacksAndMessages(null);
        DownloadWorker.getInstance().stop();
        VersionDownload.getInstance().stop();
        mUploadPlayRecord.stop();
        mUploadTouchRecord.stop();
        mUploadScreenshot.stop();
        mUploadLogcat.stop();
        mMqttHandler.disconnect();
        // The web and UDP servers are dropped and rebuilt by the next initialize(); the WebSocket
        // server is only stopped.
        stopServers();
        // Only the server state is reset here; the delivery and player fields keep their last
        // values.
        setState(b -> b.set(AtState.Server.UNKNOWN));
    }

    @Override
    public void setListener(IMessageListener listener) {
        mListener = listener;
    }

    /**
     * A host change reaches heartbeat, downloads and MQTT after the delay. A running download
     * from the old host is stopped; the next heartbeat to the new host starts it again.
     */
    @Override
    public void changeCmsHost(AtCmsConfig baseCfg, long nts) {
        // A null config reuses the current one, which still re-sets heartbeat and MQTT after the
        // delay.
        final AtCmsConfig cmsConfig = (baseCfg == null) ? mCmsConfig : baseCfg;
        // Runs on the handler thread after nts milliseconds; unInitialize() removes it if it is
        // still pending.
        mHandler.postDelayed(() -> {
            Log.i(TAG, "changeCmsHost(): " + cmsConfig);
            mCmsConfig = cmsConfig;
            mHeartbeat.setup(cmsConfig);
            AtWebServer webServer = mWebServer;
            if (webServer != null) webServer.setup(cmsConfig);
            // The config and heartbeat setup are applied even when not initialized; reconnecting
            // and polling wait for initialize().
            if (!mInitialized) return;
            // Only a dispatch or interrupt download is stopped; an import in progress goes on.
            if (getState().delivery == AtState.Delivery.DISPATCHING && getState().deliveryType != AtState.DeliveryType.IMPORT) {
                DownloadWorker.getInstance().stop();
            }
            mMqttHandler.connect(cmsConfig);
            // The server state drops back to CONNECTING until a heartbeat to the new host is
            // answered.
            setState(b -> b.set(AtState.Server.CONNECTING));
            schedulePolling(0);
        }, nts);
    }

    @Override
    public AtCmsConfig getCmsConfig() {
        return mCmsConfig;
    }

    @Override
    public AtState getState() {
        return mState;
    }

    @Override
    public boolean hasResTypeface() {
        return mFonts.hasFont();
    }

    /**
     * @return the font file installed for the family, or "" when there is none.
     */
    @Override
    public String findResTypeface(String resName) {
        // Returns the first font whose family matches and whose file still exists, so a deleted
        // file falls through to the next match or to the empty string.
        for (UpgradeCfg.PSAdmin.Font font : mFonts.getFonts()) {
            if (resName != null && resName.equals(font.family) && new File(font.file).isFile()) {
                return font.file;
            }
        }
        return "";
    }

    @Override
    public void updateSchedule() {
        // Reloads on the caller's thread before telling the listener; loadContent() and
        // initialize() both lock this instance, so a reload and an initialization do not
        // interleave.
        loadContent();
        IMessageListener listener = mListener;
        if (listener != null) listener.onScheduleUpdated();
    }

    /**
     * Imports a PSData zip (one delivery at a time). The result comes as onDispatch(IMPORT) and
     * status changes: deliveryResult FAILURE with deliveryException, then delivery STAND_BY.
     */
    @Override
    public void importPSData(PSData.Config config) {
        // Checked early only to log and skip; startDelivery() checks again under mStateLock, and
        // that check decides when two starts race.
        if (getState().delivery == AtState.Delivery.DISPATCHING) {
            Log.w(TAG, "importPSData(): Cancel! Now delivering! " + config);
            return;
        }
        startDelivery(AtState.DeliveryType.IMPORT, DownloadWorker.Task.Builder.newInstance()
                .set(mCmsConfig)
                .set(AtState.DeliveryType.IMPORT)
                .set(config)
                .create());
    }

    @Override
    public synchronized void enableInteractionKey(boolean on) {
        // Stored even when no server exists, so startServers() applies it to the next server it
        // builds.
        mInteractionEnable = on;
        if (mWebServer != null) mWebServer.enableInteractionKey(on);
    }

    @Override
    public synchronized void setInteractionKey(String key) {
        mInteractionKey = key;
        if (mWebServer != null) mWebServer.setInteractionKey(key);
    }

    @Override
    public synchronized void enableInteractionSensorTrigger(boolean on) {
        mSensorTriggerEnable = on;
        if (mWebServer != null) mWebServer.enableSensorTrigger(on);
    }

    @Override
    public synchronized void enableInteractionPushPSData(boolean on) {
        mPushPSDataEnable = on;
        if (mWebServer != null) mWebServer.enablePushPSData(on);
    }

    @Override
    public void markPlayer(AtState.Player player) {
        // The new state goes to the listener through setState(), and the client message built from
        // it is set on the WebSocket server and pushed.
        AtState state = setState(b -> b.set(player));
        AtWebSocketD webSocketD = mWebSocketD;
        if (webSocketD != null) {
            WSDPub.Client client = getPubClient(state);
            webSocketD.setupMessage(client);
            webSocketD.push(client);
        }
    }

    /**
     * @param eventSchedule name of the schedule item playing, or null when none plays.
     * @param scheduleId    program ID playing, or null when none plays.
     */
    @Override
    public void markPlayingProgram(String eventSchedule, String scheduleId, int scheduleIndex, int scheduleSize) {
        // An unknown or null ID is handled like nothing playing: the program answer is cleared and
        // WebSocket clients get a stop action.
        ProgramInfo programInfo = (scheduleId == null) ? null : getProgramInfoByID(scheduleId);
        ScheduleInfo interrupt = mInterruptScheduleInfo;
        ScheduleInfo schedule = mScheduleInfo;
        // A program counts as breaking only when it is in the interrupt schedule and not in the
        // regular one; an ID listed in both is reported as regular.
        boolean isBreaking = interrupt != null && interrupt.findScheduleItem(scheduleId) != null
                && (schedule == null || schedule.findItem(scheduleId) == null);
        WSDPub.Program program;
        if (programInfo == null) {
            updateProgramXml(x -> null);
            mPlayingProgramName = "";
            program = WSDPub.Program.Builder.newInstance().setAction(WSDPub.Program.ACTION_STOP).create();
        } else {
            ScheduleInfo.Item item = ScheduleInfo.Item.Builder.newInstance()
                    .setProgramID(programInfo.programID).setName(eventSchedule).create();
            updateProgramXml(x -> ProgramXml.newProgramXml(XmlResponse.ErrorCode.SUCCESS,
                    RespTranslator.getProgram(item, programInfo, isBreaking)));
            mPlayingProgramName = (eventSchedule == null) ? "" : eventSchedule;
            program = WSDPub.Program.Builder.newInstance().setAction(WSDPub.Program.ACTION_START)
                    .setId(programInfo.programID).setName(mPlayingProgramName)
                    .setTables(RespTranslator.getWSDPubProgramTables(programInfo)).create();
            // The CMS hears only of a program that starts; stopping sends no heartbeat report.
            mHeartbeat.syncProgramInfo(programInfo.programID, String.valueOf(isBreaking), "");
        }
        AtWebSocketD webSocketD = mWebSocketD;
        if (webSocketD != null) {
            webSocketD.setupMessage(program);
            webSocketD.push(program);
        }
        // An empty edit still publishes: the configuration answer is rebuilt with the new program
        // name, and the listener gets onStatusChange.
        setState(b -> b);
    }

    @Override
    public void markPlayingPlaylist(String eventPlaying, String scheduleId, String playlistId) {
        // Going through updateProgramXml() keeps this playlist change in order with label and
        // table edits coming from HTTP threads.
        updateProgramXml(x -> RespTranslator.updateCurrentPlaylist(x, eventPlaying, scheduleId, playlistId));
    }

    @Override
    public void markPlayingProgram(AtWebCommand.Request request) {
        // Dropped when no web server exists.
        AtWebServer webServer = mWebServer;
        if (webServer != null) webServer.setupRequestProgram(request);
    }

    @Override
    public void markPlayingPartition(AtWebCommand.Request request) {
        AtWebServer webServer = mWebServer;
        if (webServer != null) webServer.setupRequestPartition(request);
    }

    @Override
    public ScheduleInfo getScheduleInfo() {
        return mScheduleInfo;
    }

    @Override
    public ScheduleInfo getInterruptScheduleInfo() {
        return mInterruptScheduleInfo;
    }

    /**
     * Returns a copy in map order: disk programs in listing order, then JSON programs with new
     * IDs; a JSON program that replaces a disk one keeps the disk one's position.
     */
    @Override
    public List<ProgramInfo> getProgramInfoList() {
        return new ArrayList<>(mPrograms.values());
    }

    /**
     * One lookup for regular and interrupt programs alike.
     */
    @Override
    public ProgramInfo getProgramInfoByID(String scheduleID) {
        return (scheduleID == null) ? null : mPrograms.get(scheduleID);
    }

    @Override
    public EventScript getEventScript() {
        return mEventScript;
    }

    @Override
    public KioskSetup getKioskSetup() {
        return mKioskSetup;
    }

    @Override
    public RelaySetup getRelaySetup() {
        return mRelaySetup;
    }

    /**
     * @param url the RSS ID of a marquee's RSS media.
     * @return the last feed item MQTT brought for it, or null.
     */
    @Override
    public RssData.Item getRssItem(String url) {
        // Each call looks up the latest MQTT RSS message for the ID and converts it to a new
        // RssData.Item.
        MqttAPI.Sub.ReqRss reqRss = mMqttHandler.getReqRss(url);
        return (reqRss == null) ? null : toRssItem(reqRss);
    }

    /**
     * Uploads the day files (".log") of a logging folder to the CMS. An uploaded file is deleted.
     */
    @Override
    public void startUploadLogging(LogSwitch.Type type, String rootTs) {
        AtCmsConfig cmsConfig = mCmsConfig;
        // Log types other than PLAY and TOUCH start nothing.
        if (type == LogSwitch.Type.PLAY) {
            mUploadPlayRecord.start(rootTs, LoggingWorker.EXTENSION, WebAPI.getUploadPlayRecord(cmsConfig), cmsConfig.clientID);
        } else if (type == LogSwitch.Type.TOUCH) {
            mUploadTouchRecord.start(rootTs, LoggingWorker.EXTENSION, WebAPI.getUploadTouchRecord(cmsConfig), cmsConfig.clientID);
        }
    }

    @Override
    public void stopUploadLogging(LogSwitch.Type type) {
        if (type == LogSwitch.Type.PLAY) {
            mUploadPlayRecord.stop();
        } else if (type == LogSwitch.Type.TOUCH) {
            mUploadTouchRecord.stop();
        }
    }

    /**
     * @param rootTs the logging folder; the row goes to its file of the day.
     */
    @Override
    public void appendLogging(String rootTs, CSVLog.Play play) {
        mLoggingWorker.append(rootTs, play);
    }

    @Override
    public void appendLogging(String rootTs, CSVLog.Touch touch) {
        mLoggingWorker.append(rootTs, touch);
    }

    @Override
    public void uploadScreenshot(FileDescriptor outFd) {
        // The destination URL and client ID come from the config current at the time of the call.
        AtCmsConfig cmsConfig = mCmsConfig;
        mUploadScreenshot.start(UploadScreenshotWorker.Task.Builder.newInstance()
                .setSource(outFd)
                .setSourceFile(SystemConfig.getCmsClientScreenshot())
                .setDestUrl(WebAPI.getUploadScreenShot(cmsConfig))
                .setClientID(cmsConfig.clientID)
                .create());
    }

    // =========================================================================
    //  State
    // =========================================================================
    /**
     * Replaces the state with an edited copy, hands it to the local servers and reports the
     * change to the listener.
     */
    private AtState setState(UnaryOperator<AtState.Builder> edit) {
        // The edit is applied to the latest state inside the lock, so two edits from different
        // threads both land; MQTT setting CONNECTED while a download updates its index keeps both
        // changes.
        AtState state;
        synchronized (mStateLock) {
            state = edit.apply(mState.getBuilder()).create();
            mState = state;
            // Rebuilt on every edit, even one that changes nothing, so the servers answer with the
            // current state.
            ConfigurationXml configuration = getConfiguration(state);
            AtWebServer webServer = mWebServer;
            if (webServer != null) {
                webServer.setup(state);
                webServer.setupConfigurationResponse(configuration);
            }
            AtUdpServer udpServer = mUdpServer;
            if (udpServer != null) udpServer.setupConfigurationResponse(configuration);
        }
        // The listener is called outside the lock, so a slow listener does not hold up state edits
        // from other threads.
        IMessageListener listener = mListener;
        if (listener != null) listener.onStatusChange();
        // Returns the state this edit produced; callers pass it on instead of calling getState()
        // again, which might already show another thread's edit.
        return state;
    }

    /**
     * Edits the playing program's answer in one step (the main thread and HTTP threads both edit
     * it) and hands it to the web server.
     */
    private ProgramXml updateProgramXml(UnaryOperator<ProgramXml> edit) {
        synchronized (mProgramXmlLock) {
            // The edit may return null, which clears the answer; markPlayingProgram() passes x ->
            // null for an unknown program.
            ProgramXml programXml = edit.apply(mProgramXml);
            mProgramXml = programXml;
            AtWebServer webServer = mWebServer;
            if (webServer != null) webServer.setupProgramResponse(programXml);
            return programXml;
        }
    }

    /**
     * Reads the dispatch setup and the playing program name when it is called, so the answer is
     * only as new as the last setState(); markPlayingProgram() and loadContent() end with an empty
     * edit for this reason.
     */
    private ConfigurationXml getConfiguration(AtState state) {
        AtCmsConfig cmsConfig = mCmsConfig;
        return ConfigurationXml.Builder.newInstance()
                .setErrorCode(XmlResponse.ErrorCode.SUCCESS)
                .setVersion(cmsConfig.appVersion)
                .setId(cmsConfig.clientID)
                .setName(Build.MODEL)
                .setClientStatus(RespTranslator.getClientStatus(state.player))
                .setSchedule(mDispatchSetup.scheduleName)
                .setProgram(mPlayingProgramName)
                .setFreeSpace(AndroidUtil.Storage.getAvailableSizeDesc(cmsConfig.resRoot))
                .setServerIp(cmsConfig.hostName)
                .setServerPort(String.valueOf(cmsConfig.hostPort))
                .setServerStatus(state.server)
                .setMqttStatus(state.mqtt)
                .create();
    }

    /**
     * Action from the player state, ID and version from the current config, and license
     * description from the given state.
     */
    private WSDPub.Client getPubClient(AtState state) {
        return WSDPub.Client.Builder.newInstance()
                .setAction(RespTranslator.getWSDPubClientAction(state.player))
                .setID(mCmsConfig.clientID)
                .setVersion(mCmsConfig.appVersion)
                .setLicense(state.license.desc)
                .create();
    }

    /**
     * @return true when the setting differs from the last one received (or is the first).
     */
    private boolean isChanged(String key, String value) {
        // Map.put returns the previous value, so the first value for a key (previous null) counts
        // as changed; the new value is stored either way, and value must not be null.
        synchronized (mLastSettings) {
            return !value.equals(mLastSettings.put(key, value));
        }
    }

    /**
     * Flattens a device switch into one comparable string, its type, its enable flag and each
     * day's time separated by '|', so that isChanged() detects a change to any of them.
     */
    private static String toSetting(DeviceSwitch setup) {
        StringBuilder sb = new StringBuilder().append(setup.getType()).append(setup.isEnable());
        for (DeviceSwitch.Day day : DeviceSwitch.Day.values()) sb.append('|').append(setup.getTime(day));
        return sb.toString();
    }

    // =========================================================================
    //  Content
    // =========================================================================
    /**
     * Reads the regular schedule (Dispatch/playref.xml), the interrupt schedule
     * (Breaking/playref.xml) and the programs under Dispatch/program (interrupt programs live there
     * too), the local JSON dispatch (an interrupt of its own) and the event script, then hands them
     * to the local servers, MQTT (RSS) and the CMS (status reports).
     */
    private synchronized void loadContent() {
        // Read once, so the whole load uses one config even if changeCmsHost() replaces it during
        // the load.
        final AtCmsConfig cmsConfig = mCmsConfig;
        ScheduleInfo schedule = XmlHelper.parseScheduleInfo(FileHandler.loadText(cmsConfig.resDispatchPlayRef));
        ScheduleInfo interrupt = XmlHelper.parseScheduleInfo(FileHandler.loadText(cmsConfig.resInterruptPlayRef));
        Map<String, ProgramInfo> programs = new LinkedHashMap<>();
        // Only program XML files directly in the program folder are read; other files and
        // subfolders are skipped.
        for (File file : FileHandler.listFilesAndDirs(cmsConfig.resDispatchProgram)) {
            if (!file.isFile() || !PSData.isProgramXml(file.getName())) continue;
            String programID = XmlHelper.getIDFromFileName(file.getName());
            // Same breaking rule as markPlayingProgram(): a program that is in the interrupt
            // schedule and not in the regular one is parsed as INTERRUPT.
            boolean isBreaking = interrupt != null && interrupt.findItem(programID) != null
                    && (schedule == null || schedule.findItem(programID) == null);
            ProgramInfo programInfo = XmlHelper.parseProgramInfo(
                    isBreaking ? AtState.DeliveryType.INTERRUPT : AtState.DeliveryType.DISPATCH,
                    FileHandler.loadText(file.getAbsolutePath()),
                    cmsConfig.resDispatchPlaylist, cmsConfig.resDispatchFile, file.getName());
            // A program that fails to parse is left out, so schedule items pointing to it have no
            // ProgramInfo and getScheduleXml() skips them.
            if (programInfo == null) {
                Log.w(TAG, "loadContent(): Invalid program " + file);
                continue;
            }
            // Keyed by the parsed programID rather than the file name, so when two files carry one
            // ID the one listed later wins.
            programs.put(programInfo.programID, programInfo);
        }

        JsonDispatch jsonDispatch = JsonDispatch.Builder.loadJsonDispatchFile(cmsConfig.resInteractionDispatch);
        // Used only when it has a schedule: its programs join the map and its schedule items are
        // appended to the interrupt schedule.
        if (jsonDispatch != null && jsonDispatch.hasSchedule()) {
            for (JsonDispatch.Program program : jsonDispatch.getPrograms()) {
                programs.put(program.id, ProgramInfo.Builder.newInstance(jsonDispatch, program.id,
                        cmsConfig.resInteractionAppMedia).create());
            }
            // The builder starts from the disk interrupt schedule, and the JSON items are added
            // after its own items.
            ScheduleInfo.Builder builder = ScheduleInfo.Builder.newInstance(interrupt);
            for (ScheduleInfo.Item item : ScheduleInfo.Builder.newInstance(jsonDispatch).create().getScheduleItems()) {
                builder.addScheduleItem(item);
            }
            interrupt = builder.create();
        }

        DispatchSetup dispatchSetup = DispatchSetup.parseRawData(FileHandler.loadText(cmsConfig.resDispatchDphXml));
        EventScript eventScript = EventScript.parseRawData(FileHandler.loadText(cmsConfig.resInteractionEventScript));
        // The fields are assigned only after everything is parsed, so a reader never sees a
        // half-built map or schedule, although each field is written separately.
        mScheduleInfo = schedule;
        mInterruptScheduleInfo = interrupt;
        mPrograms = programs;
        mDispatchSetup = dispatchSetup;
        mEventScript = eventScript;
        mJsonDispatch = jsonDispatch;
        Log.i(TAG, "loadContent(): " + schedule + " " + interrupt + " programs=" + programs.keySet());

        // When no web server exists yet, startServers() sets the same answers when it builds one.
        AtWebServer webServer = mWebServer;
        if (webServer != null) {
            webServer.setupScheduleResponse(getScheduleXml());
            webServer.setupEventScript(eventScript);
            webServer.setupJsonDispatch(jsonDispatch);
        }
        // Resubscribes only when the list of RSS IDs in use has changed.
        subscribeRss(programs.values());
        // Uses the same "idle" key as the heartbeat's timeout, so a value that arrives from both
        // the dispatch setup and the CMS reaches the listener once.
        if (dispatchSetup.hasResumeScheduleTimeout && isChanged("idle", String.valueOf(dispatchSetup.resumeScheduleTimeout))) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onTouchTimeoutChange(dispatchSetup.resumeScheduleTimeout);
        }
        // The schedule and event-script reports go to the CMS on every load, whether or not
        // anything changed.
        mHeartbeat.syncScheduleInfo(dispatchSetup);
        mHeartbeat.syncEventScript(eventScript);
        // An empty edit republishes the configuration answer with the new schedule name.
        setState(b -> b);
    }

    /**
     * The schedule the local API answers with: every program of the regular schedule, then those
     * of the interrupt schedule (marked breaking).
     */
    private ScheduleXml getScheduleXml() {
        ScheduleInfo schedule = mScheduleInfo;
        ScheduleInfo interrupt = mInterruptScheduleInfo;
        // Returns null when neither schedule is loaded, and that null is what the web server
        // receives.
        if (schedule == null && interrupt == null) return null;
        XmlResponse.Schedule.Builder builder = XmlResponse.Schedule.Builder.newInstance()
                .setName(mDispatchSetup.scheduleName)
                .setActivationTime(mDispatchSetup.startTime)
                .setCreationTime(mDispatchSetup.receivedTime);
        // IDs already written, so a program used by several items, or by both schedules, appears
        // once at its first position.
        List<String> added = new ArrayList<>();
        List<ScheduleInfo.Item> items = new ArrayList<>();
        if (schedule != null) {
            items.addAll(schedule.getDailyItems());
            items.addAll(schedule.getScheduleItems());
            items.addAll(schedule.getDefaultItems());
        }
        // Index where the interrupt items begin; items at or after it are marked breaking. With 3
        // regular items and 2 interrupt items, regular is 3 and indices 3 and 4 are breaking. A
        // program that is also in the regular list was already added as not breaking.
        int regular = items.size();
        if (interrupt != null) items.addAll(interrupt.getScheduleItems());
        for (int i = 0; i < items.size(); i++) {
            ScheduleInfo.Item item = items.get(i);
            ProgramInfo programInfo = getProgramInfoByID(item.programID);
            // Items whose program did not load are skipped.
            if (programInfo == null || added.contains(item.programID)) continue;
            added.add(item.programID);
            builder.add(RespTranslator.getProgram(item, programInfo, i >= regular));
        }
        return ScheduleXml.newScheduleXml(XmlResponse.ErrorCode.SUCCESS, builder.create());
    }

    /**
     * Subscribes on MQTT to the RSS IDs the marquees of the programs use.
     */
    private void subscribeRss(Iterable<ProgramInfo> programs) {
        List<String> rssIds = new ArrayList<>();
        for (ProgramInfo program : programs) {
            for (PartitionInfo partition : program.getPartitionList()) {
                // Only the default playlist of each partition is searched; other playlists add no
                // RSS IDs.
                if (!partition.hasDefaultPlayList()) continue;
                for (MediaInfo media : partition.playListDefault.getMediaList(EnumMediaType.RSS)) {
                    // media.desc holds the RSS ID; empty ones and repeats are skipped, and the IDs
                    // keep the order in which they were first seen.
                    if (!media.desc.isEmpty() && !rssIds.contains(media.desc)) rssIds.add(media.desc);
                }
            }
        }
        // List.equals also compares order, so the same IDs found in another order cause a new
        // subscription.
        if (rssIds.equals(mRssIds)) return;
        mRssIds = rssIds;
        MqttAPI.Pub.GetRss.Object.Builder builder = MqttAPI.Pub.GetRss.Object.Builder.newInstance()
                .setClientID(mCmsConfig.clientID);
        for (String rssId : rssIds) builder.addRssID(rssId);
        // The whole list goes out in one request; an empty list is sent as well when the last ID
        // disappears.
        mMqttHandler.subscribeRss(MqttAPI.Pub.GetRss.Builder.newInstance().set(builder.create()).create());
    }

    /**
     * Maps the MQTT message's rssId, lastUpdate and titles onto an RssData.Item.
     */
    private static RssData.Item toRssItem(MqttAPI.Sub.ReqRss reqRss) {
        return RssData.Item.Builder.newInstance()
                .setID(reqRss.object.rssId)
                .setTimestamp(reqRss.object.lastUpdate)
                .setContents(reqRss.object.getTitles())
                .create();
    }

    /**
     * Moves a finished dispatch or import from Downloads to the folders the schedule is read
     * from. Files of the current interrupt (which also live under Dispatch) are kept.
     */
    private void promoteDownloads() {
        AtCmsConfig cmsConfig = mCmsConfig;
        // The interrupt's own setup lists the programs, playlists and files it uses; those names
        // survive the clearing of the dispatch folders, so the running interrupt keeps its media.
        DispatchSetup interrupt = DispatchSetup.parseRawData(FileHandler.loadText(cmsConfig.getResInterrupt("dph.xml")));
        List<String> programs = new ArrayList<>();
        List<String> playlists = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (DispatchSetup.Download.Program item : interrupt.download.getPrograms()) programs.add(item.name);
        for (DispatchSetup.Download.PlayList item : interrupt.download.getPlayLists()) playlists.add(item.name);
        for (DispatchSetup.Download.File item : interrupt.download.getFiles()) files.add(item.name);
        // Each download subfolder replaces its dispatch counterpart; the two preview folders keep
        // nothing of their old content.
        replaceFolder(cmsConfig.resDownloadProgram, cmsConfig.resDispatchProgram, programs);
        replaceFolder(cmsConfig.resDownloadPlaylist, cmsConfig.resDispatchPlaylist, playlists);
        replaceFolder(cmsConfig.resDownloadFile, cmsConfig.resDispatchFile, files);
        replaceFolder(cmsConfig.resDownloadPreviewProgram, cmsConfig.resInteractionPreviewProgram, new ArrayList<>());
        replaceFolder(cmsConfig.resDownloadPreviewMedia, cmsConfig.resInteractionPreviewMedia, new ArrayList<>());
        // Only files at the top of the download folder move into the dispatch folder itself;
        // folders there are not moved by this loop.
        for (File file : FileHandler.listFilesAndDirs(cmsConfig.resDownload)) {
            if (file.isFile()) FileHandler.moveFile(file, new File(cmsConfig.resDispatch, file.getName()));
        }
    }

    /**
     * Empties the destination folder but for the names kept, then moves the source files in.
     */
    private static void replaceFolder(String source, String destination, List<String> keep) {
        // Created first so that the listing below has a folder to read, even on the first
        // delivery.
        FileHandler.createFolder(destination);
        for (File file : FileHandler.listFilesAndDirs(destination)) {
            // A name in keep survives whether it is a file or a folder; an empty keep list empties
            // the folder.
            if (!keep.contains(file.getName())) FileHandler.delete(file);
        }
        for (File file : FileHandler.listFilesAndDirs(source)) {
            FileHandler.moveFile(file, new File(destination, file.getName()));
        }
    }

    // =========================================================================
    //  Deliveries
    // =========================================================================
    private void startDelivery(AtState.DeliveryType type, DownloadWorker.Task task) {
        // Checked and marked in one step: the heartbeat and the HTTP server may both start one.
        synchronized (mStateLock) {
            if (mState.delivery == AtState.Delivery.DISPATCHING) {
                Log.w(TAG, "startDelivery(): Cancel! Now delivering! " + task);
                return;
            }
            // Marked without notifying anyone, only so that a second caller sees DISPATCHING; the
            // setState() below publishes the full reset.
            mState = mState.getBuilder().set(AtState.Delivery.DISPATCHING).create();
        }
        // Clears the last result, error, exception and counters so that values from an earlier
        // delivery do not show through.
        setState(b -> b.set(AtState.Delivery.DISPATCHING).set(type).set(AtState.DeliveryResult.UNKNOWN)
                .set(AtState.Error.UNKNOWN).setDeliveryException("")
                .setDeliveryCount(0).setDeliveryIndex(0).setDeliverySize(0));
        // Started after the reset is published, so the worker's onStart() edits an already reset
        // state.
        DownloadWorker.getInstance().start(task);
    }

    private void startDelivery(AtState.DeliveryType type, String rawData) {
        // A heartbeat that still reports a dispatch state while a download runs returns here
        // without parsing the setup.
        if (getState().delivery == AtState.Delivery.DISPATCHING) return;
        DispatchSetup setup = DispatchSetup.parseRawData(rawData);
        Log.i(TAG, "startDelivery(): " + type + " " + setup);
        // Dispatch and interrupt tasks carry the relay setup; an import task, built in
        // importPSData(), does not.
        startDelivery(type, DownloadWorker.Task.Builder.newInstance()
                .set(mCmsConfig)
                .set(mRelaySetup)
                .set(type)
                .set(setup)
                .create());
    }

    private void finishDelivery(AtState.DeliveryResult result, String exception) {
        // A null exception keeps whatever text the delivery recorded earlier, for example from a
        // failed file in onDownload(); a non-null one replaces it.
        AtState state = setState(b -> exception == null ? b.set(result).set(AtState.Delivery.STAND_BY)
                : b.set(result).set(AtState.Delivery.STAND_BY).setDeliveryException(exception));
        // Imports are not reported to the CMS.
        if (state.deliveryType != AtState.DeliveryType.IMPORT) {
            mHeartbeat.syncDeliveryFinish(state);
        }
    }

    private void handleJsonDispatch(JsonDispatch jsonDispatch, String jsonString) {
        AtCmsConfig cmsConfig = mCmsConfig;
        // A missing JSON dispatch, or one without a schedule, deletes the saved file, so
        // loadContent() drops its programs and items.
        if (jsonDispatch == null || !jsonDispatch.hasSchedule()) {
            FileHandler.delete(cmsConfig.resInteractionDispatch);
        } else {
            FileHandler.save(cmsConfig.resInteractionDispatch, jsonString);
        }
        // DELETE /api/dispatch removes the media folder, a web root the HTTP server needs.
        FileHandler.createFolder(cmsConfig.resInteractionAppMedia);
        // Reloads at once and announces the change as an interrupt, without going through the
        // download path.
        loadContent();
        IMessageListener listener = mListener;
        if (listener != null) listener.onDispatch(AtState.DeliveryType.INTERRUPT);
    }

    // =========================================================================
    //  Local servers
    // =========================================================================
    private void startServers(AtCmsConfig cmsConfig) {
        // A changed file root needs a new server, because the list of roots is fixed when the
        // server is built.
        if (mWebServer != null && !cmsConfig.resDispatchFile.equals(mWebRoot)) {
            stopServers();
        }
        AtState state = getState();
        // A server that failed to start is made again.
        if (mWebServer == null || !mWebServer.isAlive()) {
            FileHandler.createFolder(cmsConfig.resDispatchFile);
            FileHandler.createFolder(cmsConfig.resInteractionAppMedia);
            mWebRoot = cmsConfig.resDispatchFile;
            // Serves files from the dispatch file folder and the interaction media folder on the
            // fixed HTTP port.
            mWebServer = new AtWebServer(null, SystemConfig.Interaction.PROTOCOL_HTTP_PORT,
                    Arrays.asList(new File(cmsConfig.resDispatchFile), new File(cmsConfig.resInteractionAppMedia)), true);
            mWebServer.setCallback(new WebSessionCallback());
            // Values stored by the enable and set methods are reapplied to each new server.
            mWebServer.enableInteractionKey(mInteractionEnable);
            mWebServer.setInteractionKey(mInteractionKey);
            mWebServer.enableSensorTrigger(mSensorTriggerEnable);
            mWebServer.enablePushPSData(mPushPSDataEnable);
            try {
                // A start failure is only logged; isAlive() then returns false and the next call
                // builds the server again.
                mWebServer.start();
            } catch (IOException e) {
                Log.w(TAG, "startServers(): HTTP " + e);
            }
        }
        // Runs on every call, new server or not, so the server answers with the current config,
        // state and content.
        mWebServer.setup(cmsConfig);
        mWebServer.setup(state);
        mWebServer.setupConfigurationResponse(getConfiguration(state));
        mWebServer.setupScheduleResponse(getScheduleXml());
        mWebServer.setupEventScript(mEventScript);
        mWebServer.setupJsonDispatch(mJsonDispatch);
        mWebServer.setupProgramResponse(mProgramXml);

        // The WebSocket server is kept across stop and start: each new one holds a thread of its own.
        if (mWebSocketD == null) mWebSocketD = new AtWebSocketD(null, SystemConfig.Interaction.PROTOCOL_WS_PORT);
        if (!mWebSocketD.isAlive()) {
            try {
                mWebSocketD.start(SystemConfig.Interaction.PROTOCOL_WS_TIMEOUT, true);
            } catch (IOException e) {
                Log.w(TAG, "startServers(): WebSocket " + e);
            }
        }
        // The client and device messages, including the device time, are refreshed on each call.
        mWebSocketD.setupMessage(getPubClient(state));
        mWebSocketD.setupMessage(WSDPub.Device.Builder.newInstance()
                .setOS("Android " + Build.VERSION.RELEASE)
                .setModel(Build.MODEL)
                .setVersion(cmsConfig.appVersion)
                .setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .setTimeZone(TimeZone.getDefault().getID())
                .create());

        // Created and started once; setState() keeps its configuration answer up to date after
        // that.
        if (mUdpServer == null) {
            mUdpServer = new AtUdpServer(SystemConfig.Interaction.PROTOCOL_UDP_PORT);
            mUdpServer.setResponseKey(SystemConfig.Interaction.PROTOCOL_UDP_KEY);
            mUdpServer.setupConfigurationResponse(getConfiguration(state));
            mUdpServer.start();
        }
    }

    private void stopServers() {
        if (mWebServer != null) mWebServer.stop();
        if (mWebSocketD != null) mWebSocketD.stop();
        // The UDP receiver lets its port go only at its next receive timeout (2 s): wait for it,
        // so that a following start can bind the port again.
        for (int i = 0; mUdpServer != null && !mUdpServer.stop() && i < 30; i++) {
            try {
                // Up to 30 tries of 100 ms, about 3 s in all, which is longer than the 2 s receive
                // timeout; an interrupt ends the wait early.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The WebSocket server is not set to null, so startServers() restarts the same one.
        mWebServer = null;
        mUdpServer = null;
    }

    private void schedulePolling(long delayMs) {
        // Removing first keeps a single pending heartbeat; a call with 0 replaces a later poll, so
        // an MQTT request moves a heartbeat due in 30 s to now.
        mHandler.removeCallbacks(mPolling);
        if (mInitialized) mHandler.postDelayed(mPolling, delayMs);
    }

    private void uploadSystemInfo(boolean platform, boolean network, boolean processes, boolean sensors) {
        // Each flag selects one report; a request for the network alone sends just the interface
        // list.
        if (platform) mHeartbeat.syncPlatformInfo();
        if (network) mHeartbeat.syncNetworkInterfaces();
        // The process list runs "top": on the handler thread, not the caller's.
        if (processes) mHandler.post(() -> {
            DeviceProcess deviceProcess = DeviceProcess.create(ProcessRank.parse(AndroidUtil.getProcessUsage(10)));
            // The process list is stored in the state, and the state this edit returns is what the
            // heartbeat sends.
            mHeartbeat.syncProcesses(setState(b -> b.set(deviceProcess)));
        });
        if (sensors) mHeartbeat.syncHardwareSensors();
    }

    /**
     * A label request for one partition, as ScheduleHandler accepts it. Null values are left out.
     */
    private void setLabel(String programID, String partitionID, String text, String textColor, String textSize) {
        // A null text becomes an empty string, so the label is cleared rather than the key being
        // left out.
        AtWebCommand.Request.Builder builder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.SET_LABEL)
                .put(AtWebCommand.KEY_PROGRAM_ID, programID)
                .put(AtWebCommand.KEY_PARTITION_ID, partitionID)
                .put(AtWebCommand.KEY_TEXT, text == null ? "" : text);
        if (textColor != null) builder.put(AtWebCommand.KEY_TEXT_COLOR, textColor);
        if (textSize != null) builder.put(AtWebCommand.KEY_TEXT_SIZE, textSize);
        IMessageListener listener = mListener;
        if (listener != null) listener.onSetLabel(builder.create());
    }

    // =========================================================================
    //  Callbacks
    // =========================================================================
    private class HeartbeatCallback implements CmsHeartbeat.Callback {
        /**
         * The version check found an upgrade package: it is downloaded and unpacked.
         */
        @Override
        public void onReceive(UpgradeSetup upgradeSetup) {
            Log.i(TAG, "onReceive(): " + upgradeSetup);
            // No download starts without initialization or without an HTTP URL in the answer.
            if (!mInitialized || upgradeSetup.download.httpUrl.isEmpty()) return;
            VersionDownload.getInstance().start(VersionDownload.Task.Builder.newInstance()
                    .set(mCmsConfig)
                    .setUrl(upgradeSetup.download.httpUrl)
                    .create());
        }

        @Override
        public void onSync(AtState atState, CmsCmd cmdSync, String rawData) {
            Log.d(TAG, "onSync(): " + cmdSync);
            if (!mInitialized) return;
            // Keeps the default delay unless the answer holds a positive polling value in seconds:
            // "15" gives 15000 ms, while "0", "-5" or "abc" keep 30000 ms.
            long polling = HEARTBEAT_POLLING_MS;
            try {
                if (cmdSync.hasPolling && Long.parseLong(cmdSync.polling) > 0) polling = Long.parseLong(cmdSync.polling) * 1000;
            } catch (NumberFormatException e) {
                Log.w(TAG, "onSync(): Invalid polling " + cmdSync.polling);
            }
            // The next heartbeat is scheduled only after the answer has been handled.
            handleCmsCmd(cmdSync, rawData);
            schedulePolling(polling);
        }

        @Override
        public void onSyncException(AtState atState, Exception exception) {
            Log.w(TAG, "onSyncException(): " + exception);
            // Set only on the first failure, so repeated failures do not notify the listener
            // again.
            if (getState().server != AtState.Server.DISCONNECTED) {
                setState(b -> b.set(AtState.Server.DISCONNECTED));
            }
            // Retries at the default interval, whatever polling the CMS asked for earlier.
            schedulePolling(HEARTBEAT_POLLING_MS);
        }

        @Override
        public void onDelivery(AtState atState, CmsCmd cmdDelivery) {
            // An abort reaches only CMS deliveries; an import keeps running.
            if (cmdDelivery.isAbortDispatching() && getState().deliveryType != AtState.DeliveryType.IMPORT) {
                Log.w(TAG, "onDelivery(): Abort dispatching!");
                DownloadWorker.getInstance().stop();
            }
        }

        @Override
        public void onDeliveryFinish(AtState atState, CmsCmd cmdDelivery) {
            Log.d(TAG, "onDeliveryFinish(): " + cmdDelivery);
        }

        @Override
        public void onDeliveryException(AtState atState, Exception exception) {
            Log.w(TAG, "onDeliveryException(): " + exception);
        }

        /**
         * Every setting of a heartbeat answer reaches the listener when it changed; a dispatch or
         * interrupt state starts the download.
         */
        private void handleCmsCmd(CmsCmd cmd, String rawData) {
            AtState state = getState();
            // The order of the checks sets precedence: an unknown client beats authorization
            // errors, which beat parameter errors. An invalid answer with no state flag is a
            // parameter error, and only a valid answer without errors is READY.
            AtState.Server server = cmd.isStateUnknownClient() ? AtState.Server.UN_RECOGNIZED_CLIENT
                    : (cmd.isStateUnAuthorized() || cmd.isStateTokenDuplicated() || cmd.isStateTokenNotMatch())
                    ? AtState.Server.UNAUTHORIZED
                    : (cmd.isStateParameterError() || !cmd.isValid()) ? AtState.Server.PARAMETER_ERROR
                    : AtState.Server.READY;
            // A token mismatch clears the token; otherwise a new token replaces the old one, and
            // an answer without a token keeps it.
            String token = cmd.isStateTokenNotMatch() ? "" : cmd.hasToken ? cmd.token : state.hbToken;
            // The edition changes only on a valid answer that carries one; otherwise the license
            // stays as it is.
            AtState.License license = !cmd.isValid() || !cmd.hasEdition ? state.license
                    : cmd.isEditionPro() ? AtState.License.PRO : AtState.License.STANDARD;
            // Published only on a change, so a steady heartbeat does not fire onStatusChange on
            // every poll.
            if (server != state.server || !token.equals(state.hbToken) || license != state.license) {
                setState(b -> b.set(server).setHeartbeatToken(token).set(license));
            }
            // An invalid answer changes nothing beyond the server state, token and license above.
            if (!cmd.isValid()) return;

            IMessageListener listener = mListener;
            // Compared with the state read before setState(), so an edition change is announced
            // once.
            if (license != state.license && listener != null) listener.onEditionChange(license);
            // Each setting reaches the listener only when its text differs from the last value
            // stored under its key.
            if (cmd.hasVolume && isChanged("volume", String.valueOf(cmd.volume)) && listener != null) {
                listener.onChangeVolume(cmd.volume);
            }
            if (cmd.hasKioskSetup && isChanged("kiosk", cmd.kioskSetup.toString())) {
                mKioskSetup = cmd.kioskSetup;
                if (listener != null) listener.onKioskChange(cmd.kioskSetup);
            }
            // Off and on times are compared as one string, so a change to either reports both.
            if ((cmd.hasDeviceOff || cmd.hasDeviceOn)
                    && isChanged("power", toSetting(cmd.deviceOff) + toSetting(cmd.deviceOn)) && listener != null) {
                listener.onPowerScheduleChange(cmd.deviceOff, cmd.deviceOn);
            }
            // The key joins the enable flag and the upload time, so a change to either one counts.
            if (cmd.hasUploadPlayLog && isChanged("playlog", cmd.uploadPlayLog.enable + "," + cmd.uploadPlayLog.uploadTime)
                    && listener != null) {
                listener.onLogSwitchChange(cmd.uploadPlayLog);
            }
            if (cmd.hasUploadTouchLog && isChanged("touchlog", cmd.uploadTouchLog.enable + "," + cmd.uploadTouchLog.uploadTime)
                    && listener != null) {
                listener.onLogSwitchChange(cmd.uploadTouchLog);
            }
            // The relay setup is stored for later dispatch tasks before the listener hears of it.
            if (cmd.hasRelaySetup && isChanged("relay", cmd.relaySetup.toString())) {
                mRelaySetup = cmd.relaySetup;
                if (listener != null) listener.onRelaySetup(cmd.relaySetup);
            }
            if (cmd.hasEventScript && isChanged("eventscript", cmd.eventScript.toString())) {
                AtCmsConfig cmsConfig = mCmsConfig;
                // Saved to disk, then handed to the web server, the CMS report and the listener,
                // so all of them hold the new script.
                FileHandler.createFolder(cmsConfig.resInteraction);
                EventScript.save(cmsConfig.resInteractionEventScript, cmd.eventScript);
                mEventScript = cmd.eventScript;
                AtWebServer webServer = mWebServer;
                if (webServer != null) webServer.setupEventScript(cmd.eventScript);
                mHeartbeat.syncEventScript(cmd.eventScript);
                if (listener != null) listener.onEventScriptChange(cmd.eventScript);
            }
            if (cmd.hasResumeScheduleTimeout && isChanged("idle", String.valueOf(cmd.resumeScheduleTimeout))
                    && listener != null) {
                listener.onTouchTimeoutChange(cmd.resumeScheduleTimeout);
            }
            if (cmd.hasRespSystemInfo) {
                uploadSystemInfo(cmd.respPlatformInfo, cmd.respNetworkInterfaces, cmd.respProcesses, cmd.respHardwareSensors);
            }
            // An abort takes precedence over a dispatch or interrupt state in the same answer.
            if (cmd.isAbortDispatching()) {
                if (getState().delivery == AtState.Delivery.DISPATCHING && getState().deliveryType != AtState.DeliveryType.IMPORT) {
                    DownloadWorker.getInstance().stop();
                }
            } else if (cmd.isStateDispatch()) {
                // startDelivery() ignores these while a delivery runs, so a repeated state starts
                // nothing new.
                startDelivery(AtState.DeliveryType.DISPATCH, rawData);
            } else if (cmd.isStateInterrupt()) {
                startDelivery(AtState.DeliveryType.INTERRUPT, rawData);
            }
        }
    }

    private class DownloadCallback implements DownloadWorker.Callback {
        @Override
        public void onStart(AtState.DeliveryType delivery, int total) {
            // Sets DISPATCHING and the type again together with the file total; only CMS
            // deliveries are reported to the CMS.
            AtState state = setState(b -> b.set(AtState.Delivery.DISPATCHING).set(delivery).setDeliveryCount(total));
            if (delivery != AtState.DeliveryType.IMPORT) mHeartbeat.syncDelivery(state);
        }

        /**
         * A stop that is not the end of a finished import means the delivery was cancelled.
         */
        @Override
        public void onStop() {
            // UNKNOWN means no finish or failure has set a result yet, so the stop came from a
            // cancel; an abort from the CMS ends as FAILURE "Stopped". An import already has
            // SUCCESS or FAILURE by then and only returns to STAND_BY.
            if (getState().deliveryResult == AtState.DeliveryResult.UNKNOWN) {
                finishDelivery(AtState.DeliveryResult.FAILURE, "Stopped");
            } else {
                setState(b -> b.set(AtState.Delivery.STAND_BY));
            }
        }

        @Override
        public void onMessage(AtState.Error error) {
            setState(b -> b.set(error));
            // The error's heartbeat text becomes the exception reported with the failure.
            finishDelivery(AtState.DeliveryResult.FAILURE, error.hb);
        }

        @Override
        public void onDownload(int i, int total, long size) {
            // Sizes add up across files: files of 100 and 250 bytes give 350.
            AtState state = setState(b -> b.setDeliveryIndex(i).setDeliverySize(getState().deliverySize + size));
            mHeartbeat.syncDelivery(state);
        }

        @Override
        public void onDownload(int i, int total, Exception e) {
            Log.w(TAG, "onDownload(): " + i + "/" + total + " " + e);
            // A failed file only records its message; the delivery goes on, and the text appears
            // in finishDelivery() if nothing replaces it.
            setState(b -> b.setDeliveryIndex(i).setDeliveryException(e.getMessage()));
        }

        /**
         * A dispatch is promoted to Dispatch/ (the proxy then calls updateSchedule()); an interrupt
         * is already in place and is loaded before the listener hears of it. A package that left
         * no schedule (e.g. its zip failed) is a failure and changes nothing.
         */
        @Override
        public void onDownloadFinish(AtState.DeliveryType delivery) {
            Log.i(TAG, "onDownloadFinish(): " + delivery);
            AtCmsConfig cmsConfig = mCmsConfig;
            // A dispatch is checked in the download folder; an interrupt is checked where it was
            // written in place.
            String playRef = delivery == AtState.DeliveryType.DISPATCH ? cmsConfig.getResDownloads("playref.xml") : cmsConfig.resInterruptPlayRef;
            if (!new File(playRef).isFile()) {
                // The failure carries the last exception recorded during the download.
                finishDelivery(AtState.DeliveryResult.FAILURE, getState().deliveryException);
                return;
            }
            if (delivery == AtState.DeliveryType.DISPATCH) {
                // Files are promoted before success is reported, so the CMS hears of success only
                // once they are in place.
                promoteDownloads();
            }
            finishDelivery(AtState.DeliveryResult.SUCCESS, null);
            if (delivery == AtState.DeliveryType.INTERRUPT) {
                // An interrupt is reloaded here; a dispatch is reloaded when updateSchedule() is
                // called.
                loadContent();
            }
            IMessageListener listener = mListener;
            if (listener != null) listener.onDispatch(delivery);
        }

        @Override
        public void onImport(Exception e) {
            Log.w(TAG, "onImport(): " + e);
            // Only the result changes; when onStop() follows, it finds a result set and only moves
            // the delivery to STAND_BY.
            setState(b -> b.set(AtState.DeliveryResult.FAILURE).setDeliveryException(e.toString()));
        }

        @Override
        public void onImportFinish() {
            Log.i(TAG, "onImportFinish()");
            // Imported files arrive in the download folder and are promoted the same way as a
            // dispatch.
            promoteDownloads();
            setState(b -> b.set(AtState.DeliveryResult.SUCCESS));
            IMessageListener listener = mListener;
            if (listener != null) listener.onDispatch(AtState.DeliveryType.IMPORT);
        }
    }

    private class VersionCallback implements VersionDownload.Callback {
        @Override
        public void onGotApps(UpgradeCfg.PSAdmin admin) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onVersionUpdate(admin);
        }

        @Override
        public void onGotApps(List<String> apks) {
            IMessageListener listener = mListener;
            // An empty APK list is not reported.
            if (listener != null && !apks.isEmpty()) listener.onVersionUpdate(apks);
        }

        @Override
        public void onRemoveFonts() {
            AtCmsConfig cmsConfig = mCmsConfig;
            // Removes the font files and their list, and empties the list in memory, so
            // findResTypeface() finds nothing.
            FileHandler.delete(cmsConfig.resPrefFonts);
            FileHandler.delete(cmsConfig.resPrefFontCfg);
            mFonts = UpgradeCfg.PSAdmin.Builder.newInstance().create();
        }

        /**
         * The fonts of the upgrade are copied to Preference/Fonts and listed in client.fonts.
         */
        @Override
        public void onGotFonts(UpgradeCfg.PSAdmin admin) {
            AtCmsConfig cmsConfig = mCmsConfig;
            UpgradeCfg.PSAdmin.Builder builder = UpgradeCfg.PSAdmin.Builder.newInstance().setFontsSetup(admin.fontsSetup);
            FileHandler.createFolder(cmsConfig.resPrefFonts);
            for (UpgradeCfg.PSAdmin.Font font : admin.getFonts()) {
                // Each font is copied under its file name into the fonts folder; two fonts with
                // the same file name end up as one file.
                File file = new File(cmsConfig.getResPrefFont(new File(font.file).getName()));
                try {
                    FileHandler.copy(new File(font.file), file);
                    builder.add(font.getBuilder().setFile(file.getAbsolutePath()).create());
                } catch (IOException e) {
                    Log.w(TAG, "onGotFonts(): " + font + " " + e);
                }
            }
            UpgradeCfg.PSAdmin fonts = builder.create();
            // The list is written to disk before it is used, so a restart reads the same fonts.
            FileHandler.save(cmsConfig.resPrefFontCfg, fonts.toJson());
            mFonts = fonts;
        }

        @Override
        public void onCancel(String url) {
            Log.i(TAG, "onCancel(): Upgrade already done " + url);
        }

        @Override
        public void onFailure(Exception e) {
            Log.w(TAG, "onFailure(): " + e);
        }
    }

    private class RecordCallback implements UploadRecordWorker.Callback {
        @Override
        public void onStart(int total) {
            Log.d(TAG, "RecordCallback.onStart(): " + total);
        }

        /**
         * The CMS has the file: it is not sent again.
         */
        @Override
        public void onUploaded(int index, UploadRecordWorker.Task task, Object obj) {
            Log.i(TAG, "RecordCallback.onUploaded(): " + task);
            FileHandler.delete(task.source);
        }

        @Override
        public void onFinish(int success, int total) {
            Log.i(TAG, "RecordCallback.onFinish(): " + success + "/" + total);
        }

        @Override
        public void onException(int index, UploadRecordWorker.Task task, Exception e) {
            Log.w(TAG, "RecordCallback.onException(): " + task + " " + e);
        }

        @Override
        public void onException(Exception e) {
            Log.w(TAG, "RecordCallback.onException(): " + e);
        }
    }

    private class MqttCallback implements MqttHandler.Callback {
        @Override
        public void onConnecting() {
            setState(b -> b.set(AtState.MQTT.CONNECTING));
        }

        @Override
        public void onConnected() {
            setState(b -> b.set(AtState.MQTT.CONNECTED));
        }

        @Override
        public void onDisconnected() {
            setState(b -> b.set(AtState.MQTT.IDLE));
        }

        /**
         * A lost connection shows the same IDLE state as a clean disconnect.
         */
        @Override
        public void onConnectionLost() {
            setState(b -> b.set(AtState.MQTT.IDLE));
        }

        /**
         * The dispatch comes with the heartbeat's answer.
         */
        @Override
        public void onReceiveGetDispatch() {
            schedulePolling(0);
        }

        @Override
        public void onReceiveSendHeartbeat() {
            schedulePolling(0);
        }

        /**
         * A heartbeat, then the status of schedule, program and event script.
         */
        @Override
        public void onReceiveSendHeartbeatSync() {
            schedulePolling(0);
            mHeartbeat.syncScheduleInfo(mDispatchSetup);
            mHeartbeat.syncEventScript(mEventScript);
            ProgramXml programXml = mProgramXml;
            // The program report needs an answer that has a program in it; when nothing plays,
            // none is sent.
            if (programXml != null && programXml.hasProgram()) {
                mHeartbeat.syncProgramInfo(programXml.program.id, String.valueOf(programXml.program.isBreaking()), "");
            }
        }

        /**
         * Clears what is not in use: the staging folder and the upgrade package.
         */
        @Override
        public void onReceiveClearSpace() {
            // Skipped while a delivery runs, because the download folder is in use.
            if (getState().delivery == AtState.Delivery.DISPATCHING) return;
            AtCmsConfig cmsConfig = mCmsConfig;
            FileHandler.delete(cmsConfig.resDownload);
            FileHandler.delete(cmsConfig.resUpgradeZip);
            // An empty edit refreshes the free space shown in the configuration answer.
            setState(b -> b);
        }

        @Override
        public void onReceiveSendOnlineMessage() {
            Log.d(TAG, "onReceiveSendOnlineMessage()");
        }

        @Override
        public void onReceiveCheckVersion() {
            mHeartbeat.syncUpgrade(getState());
        }

        @Override
        public void onReceiveDeviceCreated() {
            // A device change on the CMS side triggers a heartbeat, whose answer carries the new
            // settings.
            schedulePolling(0);
        }

        @Override
        public void onReceiveDeviceRemoved() {
            schedulePolling(0);
        }

        @Override
        public void onReceiveDeviceModified() {
            schedulePolling(0);
        }

        @Override
        public void onReceiveUploadScreenshot() {
            IMessageListener listener = mListener;
            if (listener != null) listener.onRequestScreenshot();
        }

        @Override
        public void onReceiveUploadSystemInfo(MqttAPI.Sub.ReqSysInfo req) {
            uploadSystemInfo(req.platformInfo, req.network, req.processes, req.hardwareSensors);
        }

        @Override
        public void onReceiveUploadClientLog() {
            AtCmsConfig cmsConfig = mCmsConfig;
            mUploadLogcat.start(UploadLogcatWorker.Task.Builder.newInstance()
                    .setSourceFile(SystemConfig.getCmsClientCurrentLog())
                    .setDestUrl(WebAPI.getUploadClientRecord(cmsConfig))
                    .setClientID(cmsConfig.clientID)
                    .create());
        }

        @Override
        public void onReceiveWakeUp() {
            IMessageListener listener = mListener;
            if (listener != null) listener.onEventWakeUp();
        }

        @Override
        public void onReceiveShutdown() {
            IMessageListener listener = mListener;
            if (listener != null) listener.onEventShutdown();
        }

        @Override
        public void onReceiveReboot() {
            IMessageListener listener = mListener;
            if (listener != null) listener.onEventReboot();
        }

        @Override
        public void onReceive(MqttAPI.Sub.ReqRss req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onChange(toRssItem(req));
        }
    }

    private class WebSessionCallback implements AtWebServer.SessionCallback {
        @Override
        public void onGetDispatch(JsonDispatch jsonDispatch, String jsonString) {
            handleJsonDispatch(jsonDispatch, jsonString);
        }

        @Override
        public void onGetPSData(String zipPath) {
            // A zip received over HTTP is imported like any other and is dropped while a delivery
            // runs.
            importPSData(PSData.Config.Builder.newInstance().setZipSource(zipPath).create());
        }

        @Override
        public void onPlay() {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPlayerPlay();
        }

        @Override
        public void onStop() {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPlayerStop();
        }

        /**
         * The cells of the first page go to the table partitions named like them.
         */
        @Override
        public void onSetTable(AtWebCommand.Request req) {
            // The table edit is stored first; then each table partition with that name whose first
            // page has a cell under the partition's name gets that cell's text as a label.
            ProgramXml programXml = updateProgramXml(x -> RespTranslator.setTableByName(x, req));
            if (programXml == null || !programXml.hasProgram()) return;
            for (XmlResponse.Partition partition : programXml.program.getPartitions()) {
                if (partition.isTable() && partition.table.name.equals(req.getName())
                        && req.payload.toTable().hasPageCell(0, partition.name)) {
                    setLabel(req.getProgramID(), partition.id, req.payload.toTable().getPageCell(0, partition.name), null, null);
                }
            }
        }

        @Override
        public void onSetLabel(AtWebCommand.Request req) {
            updateProgramXml(x -> RespTranslator.setLabel(x, req));
            IMessageListener listener = mListener;
            if (listener != null) listener.onSetLabel(req);
        }

        /**
         * Every label or table partition named in the labels gets its text, colour and size.
         */
        @Override
        public void onSetLabels(JsonLabels jsonLabels) {
            // Label and table partitions named in the labels get a label request, with colour and
            // size only when the labels give them.
            ProgramXml programXml = updateProgramXml(x -> RespTranslator.setLabels(x, jsonLabels));
            if (programXml == null || !programXml.hasProgram()) return;
            for (XmlResponse.Partition partition : programXml.program.getPartitions()) {
                if ((partition.isLabel() || partition.isTable()) && jsonLabels.hasText(partition.name)) {
                    setLabel(programXml.program.id, partition.id, jsonLabels.getText(partition.name),
                            jsonLabels.hasTextColor(partition.name) ? jsonLabels.getTextColor(partition.name) : null,
                            jsonLabels.hasTextSize(partition.name) ? jsonLabels.getTextSize(partition.name) : null);
                }
            }
        }

        @Override
        public void onClearLabels() {
            // Every label and table partition of the playing program gets an empty text.
            ProgramXml programXml = updateProgramXml(RespTranslator::clearLabels);
            if (programXml == null || !programXml.hasProgram()) return;
            for (XmlResponse.Partition partition : programXml.program.getPartitions()) {
                if (partition.isLabel() || partition.isTable()) {
                    setLabel(programXml.program.id, partition.id, "", null, null);
                }
            }
        }

        @Override
        public void onStartSchedule(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onStartSchedule();
        }

        @Override
        public void onStartProgram(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onStartProgram(req);
        }

        @Override
        public void onStartPartition(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onStartPartition(req);
        }

        @Override
        public void onPlayMedia(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPlayMedia(req);
        }

        @Override
        public void onPlayWeb(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPlayWeb(req);
        }

        @Override
        public void onPlayStream(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPlayStream(req);
        }

        @Override
        public void onPlayYouTube(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPlayYouTube(req);
        }

        @Override
        public void onStopPartition(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onStopPartition(req);
        }

        @Override
        public void onSetConfiguration(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onSetConfiguration(req);
        }

        @Override
        public void onPartitionAction(AtWebCommand.Request req) {
            IMessageListener listener = mListener;
            if (listener != null) listener.onPartitionAction(req);
        }
    }
}
