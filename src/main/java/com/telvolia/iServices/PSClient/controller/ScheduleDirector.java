/*
 * Connects the server message stream held by the MessageHandlerProxy singleton to a
 * ScheduleHandler, which decides what plays and when, and to an IFarmDirector, which renders
 * programs and reports touches. Server messages reach ImmMsgListener, which mostly revokes the
 * booked programs and rebooks them in a fixed order: interrupt items, then regular schedule items,
 * then daily items. The handler answers through ScheduleCallback, which drives the farm director
 * and reports player state back to the proxy. FarmDirectorCallback handles availability, pause and
 * resume, button clicks and logging. All paths share one CSV play-log builder, which collects a
 * single record from onPlay until onStop.
 */
package com.telvolia.iServices.PSClient.controller;

import android.webkit.URLUtil;

import com.telvolia.iServices.PSClient.page.program.IFarmDirector;
import com.telvolia.iServices.PSClient.service.PSAdminHandler;
import com.telvolia.iServices.PSClient.utils.AndroidUtil;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.webkit.TouchInteraction;

import imm.cms.iface.IMessageListener;
import imm.cms.info.AtState;
import imm.cms.info.ButtonPartition;
import imm.cms.info.ButtonPartition.PlaylistCMD;
import imm.cms.info.ButtonPartition.ProgramCMD;
import imm.cms.info.PartitionInfo;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.info.cmd.LogSwitch.Type;
import imm.cms.info.cmd.RelaySetup;
import imm.cms.info.cmd.UpgradeCfg;
import imm.cms.logging.CSVLog;
import imm.cms.logging.CSVLog.Play.Event;
import imm.cms.logging.CSVLog.Play.EventSource;
import imm.cms.server.AtWebCommand;
import imm.cms.server.AtWebCommand.Action;
import imm.cms.server.AtWebCommand.Request;

import java.util.Calendar;
import java.util.List;

/**
 * Owns one farm director, one schedule handler and three callback objects. The message listener is
 * registered with the proxy only while the farm director reports it is available.
 */
public class ScheduleDirector {
    private static final MLog Log = new MLog(true);

    /**
     * The identity hash is appended so log lines from different instances can be told apart; the
     * inner classes build their tags the same way.
     */
    private final String TAG = getClass().getSimpleName() +
                               "@" + Integer.toHexString(hashCode());

    private final IFarmDirector     mFarmDirector;
    private final ScheduleHandler   mScheduleHandler;
    private       ImmMsgListener    mImmMsgListener;
    private final ScheduleCallback  mScheduleCallback;
    /**
     * Created by a field initializer, which runs before the constructor body, so the object
     * already exists when the constructor passes it to setCallback.
     */
    private final FarmDirectorCallback mFarmCallback
                                    = new FarmDirectorCallback();
    /**
     * Not final because a fresh builder replaces it each time a record is written (onStop, or
     * onAvailable(false)). Between onPlay and that point, many handlers overwrite the event with
     * FORCE_END, replacing the END that onPlay sets.
     */
    private CSVLog.Play.Builder     mProgramLogBuilder
                                    = CSVLog.Play.Builder.newInstance();


    /**
     * The farm director gets its callback first and the schedule handler second. The message
     * listener is only constructed here; it is attached to the proxy later, in onAvailable(true).
     */
    public ScheduleDirector(IFarmDirector farmDirector){
        mFarmDirector = farmDirector;
        mFarmDirector.setCallback(mFarmCallback);

        mScheduleCallback = new ScheduleCallback();
        mScheduleHandler  = new ScheduleHandler();
        mScheduleHandler.setCallback(mScheduleCallback);
        mImmMsgListener   = new ImmMsgListener();
    }

    /**
     * Reads the current ScheduleInfo from the proxy and appends each daily item to the handler.
     * Each item is resolved through its programID; unknown IDs are logged and skipped. A null
     * ScheduleInfo makes this a no-op.
     */
    private void bookDailyProgram(){
        ScheduleInfo scheduleInfo = MessageHandlerProxy.getInstance().getScheduleInfo();
        if (scheduleInfo == null){
            Log.w(TAG,"bookDailyProgram(): Cancel! Empty ScheduleInfo!");
            return;
        }

        for (ScheduleInfo.Item item: scheduleInfo.getDailyItems()){
            ProgramInfo programInfo = MessageHandlerProxy.getInstance()
                                      .getProgramInfoByID(item.programID);
            if (programInfo == null){
                Log.w(TAG,"bookDailyProgram(): Unknown " + item);
                continue;
            }

            mScheduleHandler.appendDaily(programInfo,item);
        }
    }

    /**
     * Same lookup-and-skip loop as bookDailyProgram, but over the regular schedule items, which
     * are passed to appendSchedule.
     */
    private void bookScheduleProgram(){
        ScheduleInfo scheduleInfo = MessageHandlerProxy.getInstance().getScheduleInfo();
        if (scheduleInfo == null){
            Log.w(TAG,"bookScheduleProgram(): Cancel! Empty ScheduleInfo!");
            return;
        }

        for (ScheduleInfo.Item item: scheduleInfo.getScheduleItems()){
            ProgramInfo programInfo = MessageHandlerProxy.getInstance()
                                      .getProgramInfoByID(item.programID);
            if (programInfo == null){
                Log.w(TAG,"bookScheduleProgram(): Unknown " + item);
                continue;
            }

            mScheduleHandler.appendSchedule(programInfo,item);
        }
    }

    /**
     * Reads the separate interrupt ScheduleInfo, not the regular one. Unlike the other two booking
     * methods, it hands items to insertSchedule rather than an append method.
     */
    private void bookInterruptProgram(){
        ScheduleInfo scheduleInfo = MessageHandlerProxy.getInstance().getInterruptScheduleInfo();
        if (scheduleInfo == null){
            Log.w(TAG,"bookInterruptProgram(): Cancel! Empty ScheduleInfo!");
            return;
        }

        for (ScheduleInfo.Item item: scheduleInfo.getScheduleItems()){
            ProgramInfo programInfo = MessageHandlerProxy.getInstance()
                                      .getProgramInfoByID(item.programID);
            if (programInfo == null){
                Log.w(TAG,"bookInterruptProgram(): Unknown " + item);
                continue;
            }

            mScheduleHandler.insertSchedule(programInfo,item);
        }
    }

    /**
     * Books a single program for the whole of the current day by creating an item on the fly with
     * order 1 and appending it as a daily entry. Called at 14:30, it produces an item from
     * 00:00:00.000 to 23:59:59.000 of that same day. An unknown programID is logged and nothing is
     * booked.
     */
    private void bookProgram(String programID){
        ProgramInfo programInfo = MessageHandlerProxy.getInstance()
                                  .getProgramInfoByID(programID);
        if (programInfo == null){
            Log.w(TAG,"bookProgram(): Invalid programID "+ programID);
            return;
        }

        // Both calendars start at the current instant in the default time zone. Only the
        // time-of-day fields are overwritten, so the date stays today's.
        Calendar calStart = Calendar.getInstance();
        Calendar calEnd   = Calendar.getInstance();
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 0);

        // The display name comes from the proxy, separately from the ProgramInfo lookup above.
        String nameNew = MessageHandlerProxy.getInstance().getProgramName(programID);
        ScheduleInfo.Item itemNew = ScheduleInfo.Item.Builder.newInstance()
                                    .setStartDate(calStart.getTime())
                                    .setEndDate(calEnd.getTime())
                                    .setProgramID(programID)
                                    .setName(nameNew)
                                    .setOrder(1)
                                    .create();
        mScheduleHandler.appendDaily(programInfo,itemNew);
    }


//
// Inner class implementation
//
    private class ImmMsgListener implements IMessageListener {
        /**
         * Receives server-side events from the proxy and turns them into schedule-handler calls.
         * Several events (volume, event script, reboot, relay, screenshot, configuration, status,
         * touch timeout, version updates) are accepted and ignored here.
         */
        private final String TAG = "ScheduleDirector#" + getClass().getSimpleName() +
                                   "@" + Integer.toHexString(hashCode());

        @Override
        public void onChangeVolume(int volume) {
        }

        @Override
        public void onKioskChange(KioskSetup setup) {
            mScheduleHandler.setup(setup);
        }

        @Override
        public void onEventScriptChange(EventScript script) {
        }

        @Override
        public void onEventWakeUp() {
            mScheduleHandler.setupEnergyON();
        }

        @Override
        public void onEventShutdown() {
            mScheduleHandler.setupEnergyOFF();
        }

        @Override
        public void onEventReboot() {
        }

        /**
         * Revokes the existing energy management before registering the new on and off switches,
         * so the call sequence is always revoke, on, off.
         */
        @Override
        public void onPowerScheduleChange(
                        DeviceSwitch powerOn, DeviceSwitch powerOff) {
            mScheduleHandler.revokeEnergyManagement();
            mScheduleHandler.setupEnergyManagement(powerOn);
            mScheduleHandler.setupEnergyManagement(powerOff);
        }

        @Override
        public void onRelaySetup(RelaySetup setup) {
        }

        @Override
        public void onLogSwitchChange(LogSwitch logSwitch) {
            mScheduleHandler.setupLoggingManagement(logSwitch);
        }

        @Override
        public void onRequestScreenshot() {
        }

        /**
         * Restarts scheduling from scratch: revokes the booked programs, resets the touch timeout
         * with -1 and rebooks all three lists. The pending play-log record is marked FORCE_END, so
         * the program that was cut off is logged that way when onStop writes the record.
         */
        @Override
        public void onStartSchedule() {
            mScheduleHandler.revokePrograms();
            mScheduleHandler.setupTouchTimeout(-1);

            bookInterruptProgram();
            bookScheduleProgram();
            bookDailyProgram();

            mProgramLogBuilder.setEvent(Event.FORCE_END);
        }

        /**
         * The license itself is not read here. The stored kiosk setup is sent to the handler
         * again, and ScheduleCallback.onSetup combines the pro-license check with setup.isEnable()
         * when the mask is set.
         */
        @Override
        public void onEditionChange(AtState.License license) {
            mScheduleHandler.setup(MessageHandlerProxy.getInstance().getKioskSetup());
        }

        /**
         * Performs the same revoke, reset, rebook and FORCE_END steps as onStartSchedule.
         */
        @Override
        public void onPlayerPlay() {
            mScheduleHandler.revokePrograms();
            mScheduleHandler.setupTouchTimeout(-1);

            bookInterruptProgram();
            bookScheduleProgram();
            bookDailyProgram();

            mProgramLogBuilder.setEvent(Event.FORCE_END);
        }

        /**
         * Revokes without rebooking, so nothing remains booked until another event books again.
         */
        @Override
        public void onPlayerStop() {
            mScheduleHandler.revokePrograms();
            mScheduleHandler.setupTouchTimeout(-1);

            mProgramLogBuilder.setEvent(Event.FORCE_END);
        }

        /**
         * Starts one program on demand. The item's start and end are both the current instant,
         * from two separate Calendar reads. If the ID is unknown, program is null, the item gets
         * an empty programID, and the null program is still passed to startProgram.
         */
        @Override
        public void onStartProgram(AtWebCommand.Request request) {
            ProgramInfo program = MessageHandlerProxy.getInstance()
                                  .getProgramInfoByID(request.getProgramID());
            String nameNew = MessageHandlerProxy.getInstance()
                             .getProgramName(request.getProgramID());
            ScheduleInfo.Item item = ScheduleInfo.Item.Builder.newInstance()
                                     .setStartDate(Calendar.getInstance().getTime())
                                     .setEndDate(Calendar.getInstance().getTime())
                                     .setProgramID( program!=null ? program.programID : "")
                                     .setName(nameNew)
                                     .setOrder(1)
                                     .create();
            mScheduleHandler.setupTouchTimeout(-1);
            mScheduleHandler.startProgram(request,program,item);

            mProgramLogBuilder.setEvent(Event.FORCE_END);
        }

        /**
         * Each partition and media request below is handed to the schedule handler unchanged.
         */
        @Override
        public void onStartPartition(AtWebCommand.Request request) {
            mScheduleHandler.startPartition(request);
        }

        @Override
        public void onStopPartition(AtWebCommand.Request request) {
            mScheduleHandler.stopPartition(request);
        }

        @Override
        public void onSetLabel(AtWebCommand.Request request) {
            mScheduleHandler.setLabel(request);
        }

        @Override
        public void onPlayMedia(AtWebCommand.Request request) {
            mScheduleHandler.playMedia(request);
        }

        @Override
        public void onPlayWeb(AtWebCommand.Request request) {
            mScheduleHandler.playWeb(request);
        }

        @Override
        public void onPlayStream(AtWebCommand.Request request) {
            mScheduleHandler.playStream(request);
        }

        @Override
        public void onPlayYouTube(AtWebCommand.Request request) {
            mScheduleHandler.playYouTube(request);
        }

        @Override
        public void onPartitionAction(AtWebCommand.Request request) {
            mScheduleHandler.controlPartition(request);
        }

        @Override
        public void onSetConfiguration(AtWebCommand.Request request) {
        }

        /**
         * An RSS item goes to the handler; ScheduleCallback.onUpdate later passes items on to the
         * farm director.
         */
        @Override
        public void onChange(RssData.Item item) {
            mScheduleHandler.update(item);
        }

        /**
         * DISPATCH and IMPORT only clear the schedule. INTERRUPT clears it and rebooks all three
         * lists. Any other delivery type is ignored.
         */
        @Override
        public void onDispatch(AtState.DeliveryType deliveryType) {
            if (deliveryType == AtState.DeliveryType.DISPATCH
                    || deliveryType == AtState.DeliveryType.IMPORT )
            {
                mScheduleHandler.revokePrograms();
                mScheduleHandler.setupTouchTimeout(-1);

                mProgramLogBuilder.setEvent(Event.FORCE_END);
            }
            else if (deliveryType == AtState.DeliveryType.INTERRUPT)
            {
                mScheduleHandler.revokePrograms();
                mScheduleHandler.setupTouchTimeout(-1);

                bookInterruptProgram();
                bookScheduleProgram();
                bookDailyProgram();

                mProgramLogBuilder.setEvent(Event.FORCE_END);
            }
        }

        @Override
        public void onStatusChange() {
        }

        @Override
        public void onTouchTimeoutChange(long touchTimeout) {
        }

        /**
         * Rebooks the interrupt, regular and daily items.
         */
        @Override
        public void onScheduleUpdated() {
            // Unlike onStartSchedule, this path does not mark the pending play-log record
            // FORCE_END.
            mScheduleHandler.revokePrograms();
            mScheduleHandler.setupTouchTimeout(-1);

            // A null program list is only logged. Booking still runs, because each book method
            // looks programs up one ID at a time and skips the ones it cannot find.
            if (MessageHandlerProxy.getInstance().getProgramInfoList()==null) {
                Log.w(TAG,"onScheduleUpdated(): Empty ProgramInfoList!");
            }
            else {
                for (ProgramInfo item :
                        MessageHandlerProxy.getInstance().getProgramInfoList()) {
                    Log.v(TAG, "onScheduleUpdated(prog): " + item);
                }
            }

            bookInterruptProgram();
            bookScheduleProgram();
            bookDailyProgram();
        }

        @Override
        public void onVersionUpdate(UpgradeCfg.PSAdmin item) {
        }

        @Override
        public void onVersionUpdate(List<String> versions) {
        }
    }

    /**
     * Handles events from the farm director: availability, playback start and stop, pause and
     * resume, mask and button touches, and partition-level logs.
     */
    private class FarmDirectorCallback implements IFarmDirector.Callback {
        private final String TAG = "ScheduleDirector#" + getClass().getSimpleName() +
                                   "@" + Integer.toHexString(hashCode());

        /**
         * Holds the program in which the last click happened, starting empty. onClick updates it
         * after handleClick runs, so BACK always sees the program clicked before the current one.
         */
        private String               mBackProgramID = "";
        private final TouchInteraction mTouchInteraction   = new TouchInteraction();

        @Override
        public void onAvailable(boolean available) {
            Log.d(TAG,"onAvailable(): " + available);
            if (available) {
                MessageHandlerProxy.getInstance().setListener(mImmMsgListener);
                MessageHandlerProxy.getInstance().initialize(null);
                MessageHandlerProxy.getInstance().markPlayer(AtState.Player.STANDBY);
                MessageHandlerProxy.getInstance().markPlayingProgram(null,null,1920,1080);

                // The mask is enabled only when the license is pro and the stored kiosk setup is
                // enabled.
                mFarmDirector.enableMask( MessageHandlerProxy.getInstance().isLicensePro() &&
                        MessageHandlerProxy.getInstance().getKioskSetup().isEnable());

                mScheduleHandler.revokePrograms();
                mScheduleHandler.revokeEnergyManagement();
                mScheduleHandler.setupTouchTimeout(-1);
                // The OFF switch is registered before the ON switch here, the reverse of
                // onPowerScheduleChange.
                mScheduleHandler.setupEnergyManagement(
                        MessageHandlerProxy.getInstance().getPowerScheduleOFF());
                mScheduleHandler.setupEnergyManagement(
                        MessageHandlerProxy.getInstance().getPowerScheduleON());
                mScheduleHandler.setupLoggingManagement(
                        MessageHandlerProxy.getInstance().getLogSwitchPlay());
                mScheduleHandler.setupLoggingManagement(
                        MessageHandlerProxy.getInstance().getLogSwitchTouch());
                mScheduleHandler.setup(
                        MessageHandlerProxy.getInstance().getKioskSetup());
                // Restores the normal callback, because onPause may have replaced it with null or
                // a DeviceWakeUpCallback.
                mScheduleHandler.setCallback(mScheduleCallback);

                bookInterruptProgram();
                bookScheduleProgram();
                bookDailyProgram();
            }
            else {
                mScheduleHandler.revokePrograms();
                mScheduleHandler.revokeEnergyManagement();
                mScheduleHandler.revokeLoggingManagement();
                mScheduleHandler.setupTouchTimeout(-1);
                mScheduleHandler.setCallback(null);

                MessageHandlerProxy.getInstance().setListener(null);
                MessageHandlerProxy.getInstance().markPlayer(AtState.Player.UNKNOWN);
                MessageHandlerProxy.getInstance().markPlayingProgram(null,null,1920,1080);

                // Closes the open record as FORCE_END at the current time. It is written only if
                // onPlay set a start time; otherwise it is discarded with the old builder.
                mProgramLogBuilder.setEventSource(EventSource.PROGRAM)
                                  .setEvent(Event.FORCE_END)
                                  .setTimeEnd(System.currentTimeMillis());
                if (mProgramLogBuilder.isTimeStartDefined()) {
                    MessageHandlerProxy.getInstance().appendLogging(
                            null, mProgramLogBuilder.create());
                }
                mProgramLogBuilder = CSVLog.Play.Builder.newInstance();
            }
        }

        /**
         * Begins a new play-log record. The event defaults to END and stays that way unless a
         * later handler sets FORCE_END. The schedule name comes from the item ScheduleCallback
         * last started, or is empty if none. program.fileName is read directly from the argument.
         */
        @Override
        public void onPlay(ProgramInfo program) {
            Log.d(TAG,"playProgram(): " + program);
            ScheduleInfo.Item item = mScheduleCallback.getPlayingSchedule();
            mProgramLogBuilder.setEventSource(EventSource.PROGRAM)
                              .setEvent(Event.END)
                              .setTimeFrom(System.currentTimeMillis())
                              .setTimeStart(System.currentTimeMillis())
                              .setProgramFileName(program.fileName)
                              .setProgramName(item!=null ? item.name : "");
        }

        /**
         * Clears all booked programs. If ScheduleCallback has marked the device asleep, a
         * DeviceWakeUpCallback is installed so that only wake-up, log-upload and setup events are
         * acted on; otherwise the handler gets no callback at all.
         */
        @Override
        public void onPause(ProgramInfo program) {
            Log.d(TAG,"onPause(): " + program);
            mScheduleHandler.revokePrograms();
            mScheduleHandler.setupTouchTimeout(-1);
            mScheduleHandler.setCallback( mScheduleCallback.isSleep() ?
                                          new DeviceWakeUpCallback() : null);

            MessageHandlerProxy.getInstance().markPlayer(AtState.Player.UNKNOWN);
            MessageHandlerProxy.getInstance().markPlayingProgram(null,null,1920,1080);

            mProgramLogBuilder.setEvent(Event.FORCE_END);
        }

        /**
         * Undoes onPause: puts ScheduleCallback back, marks STANDBY and rebooks all three lists.
         */
        @Override
        public void onResume(ProgramInfo program) {
            if (!mFarmDirector.isAvailable()) {
                // Nothing is booked until the FarmDirector reports it is available.
                Log.d(TAG, "onResume(): " + program + " (Not available yet!)");
                return;
            }

            Log.d(TAG,"onResume(): " + program);
            mScheduleHandler.revokePrograms();
            mScheduleHandler.setupTouchTimeout(-1);
            mScheduleHandler.setCallback(mScheduleCallback);

            MessageHandlerProxy.getInstance().markPlayer(AtState.Player.STANDBY);
            MessageHandlerProxy.getInstance().markPlayingProgram(null,null,1920,1080);

            bookInterruptProgram();
            bookScheduleProgram();
            bookDailyProgram();
        }

        /**
         * Writes the record collected since onPlay, then starts a fresh builder. For example,
         * onPlay at 1000 ms and onStop at 61000 ms produce a record with start 1000 and end 61000,
         * with event END unless something set FORCE_END in between.
         */
        @Override
        public void onStop(ProgramInfo program) {
            Log.d(TAG,"onStop(): " + program);
            mProgramLogBuilder.setTimeEnd(System.currentTimeMillis());
            if (mProgramLogBuilder.isTimeStartDefined()) {
                MessageHandlerProxy.getInstance().appendLogging(
                        null, mProgramLogBuilder.create());
            }
            mProgramLogBuilder = CSVLog.Play.Builder.newInstance();
        }

        /**
         * Requires a pro license. Without one, the click is only logged as a warning.
         */
        @Override
        public void onClickMask() {
            if (!MessageHandlerProxy.getInstance().isLicensePro()) {
                Log.w(TAG,"onClickMask(): License not support!");
                return;
            }

            KioskSetup setup = MessageHandlerProxy.getInstance().getKioskSetup();
            if (!handleClickMask(setup)) {
                Log.w(TAG,"onClickMask(): Invalid! " + setup);
            }
        }

        /**
         * Acts only on ButtonPartition touches with a pro license. The order is: log the touch,
         * run the button's commands, then set the touch timeout, so the timeout is set after any
         * revoke or rebooking done by handleClick.
         */
        @Override
        public void onClick(String programID, PartitionInfo partition) {
            if (!MessageHandlerProxy.getInstance().isLicensePro()) {
                Log.w(TAG,"onClick(): License not support!");
                return;
            }

            Log.d(TAG,"onClick(): programID=" + programID + " " + partition);
            if (partition instanceof ButtonPartition) {
                ButtonPartition button = (ButtonPartition) partition;
                handleClickLogging(button);
                handleClick(programID,button);
                handleClickTimeout(button);
            }

            // Updated for every licensed click, including clicks on partitions that are not
            // buttons.
            mBackProgramID = programID;
        }

        /**
         * Adds the playing program's file name and the schedule item's name to a partition-level
         * play record from the farm director. If either is unknown, the record is dropped.
         */
        @Override
        public void onPlayLogging(CSVLog.Play logging) {
            ScheduleInfo.Item program = mScheduleCallback.getPlayingSchedule();
            ProgramInfo playing       = mScheduleCallback.getPlayingProgram();
            if (playing==null || program==null) {
                Log.w(TAG,"onPlayLogging(Partition): Empty schedule or program! " +
                        program +" " + playing);
                return;
            }

            CSVLog.Play builder = CSVLog.Play.Builder.newInstance()
                                  .set(logging)
                                  .setProgramFileName(playing.fileName)
                                  .setProgramName(program.name)
                                  .create();
            MessageHandlerProxy.getInstance().appendLogging(null, builder);
        }

        @Override
        public void onPlayInteraction(String programID, String partitionID, String playlistID) {
            MessageHandlerProxy.getInstance().markPlayingPlaylist(
                    programID,partitionID,playlistID);
        }

        /**
         * Tries an activity launch first and falls back to a service launch. Only a successful
         * activity launch sets the heartbeat timeout, to setup.idleInMs. Returns false when
         * neither is configured or each configured launch fails.
         */
        private boolean handleClickMask(KioskSetup setup){
            if (setup.isInvokeAmStart() &&
                mFarmDirector.startActivity(setup.getInvokeAmStartIntent())) {
                PSAdminHandler.markHeartbeatTimeout(setup.idleInMs);
                return true;
            }
            else if (setup.isInvokeAmStartService() &&
                     mFarmDirector.startService(setup.getInvokeAmStartServiceIntent())) {
                return true;
            }
            return false;
        }

        /**
         * Builds one touch-log record with the button name, the current schedule item and program
         * from ScheduleCallback, and the current time.
         */
        private void handleClickLogging(ButtonPartition button) {
            CSVLog.Touch builder = CSVLog.Touch.Builder.newInstance()
                    .setButtonName(button.name)
                    .setProgramName(mScheduleCallback.getPlayingSchedule().name)
                    .setProgramFileName(mScheduleCallback.getPlayingProgram().fileName)
                    .setTimeTouch(System.currentTimeMillis())
                    .create();
            MessageHandlerProxy.getInstance().appendLogging(null, builder);
        }

        /**
         * Runs every command a button carries. The program action, playlist action, HTTP request,
         * activity launch and service launch are checked independently, so one click can trigger
         * several of them.
         */
        private void handleClick(String programID, ButtonPartition button) {
            ProgramCMD   programAction  = button.getProgramCMD();
            PlaylistCMD playlistAction  = button.getPlaylistCMD();
            String      targetProgramID = button.getProgramCMDStr();
            String      playlistPartID  = button.getPartitionCMDStr();
            String      playlistID      = button.getPlaylistCMDStr();

            // SCHEDULE returns to the normal schedule by rebooking all three lists.
            if (programAction == ProgramCMD.SCHEDULE) {
                mScheduleHandler.revokePrograms();
                bookInterruptProgram();
                bookScheduleProgram();
                bookDailyProgram();

                mProgramLogBuilder.setEvent(Event.FORCE_END);
            }
            else if (programAction == ProgramCMD.BACK
                    && !mBackProgramID.isEmpty()
                    && !mBackProgramID.equals(programID) ) {
                mScheduleHandler.revokePrograms();
                bookProgram(mBackProgramID);

                mProgramLogBuilder.setEvent(Event.FORCE_END);
            }
            else if (programAction == ProgramCMD.STOP) {
                mScheduleHandler.revokePrograms();

                mProgramLogBuilder.setEvent(Event.FORCE_END);
            }
            else if (programAction == ProgramCMD.UNKNOWN &&
                    !targetProgramID.isEmpty() ) {
                mScheduleHandler.revokePrograms();
                bookProgram(targetProgramID);

                mProgramLogBuilder.setEvent(Event.FORCE_END);
            }

            // Playlist commands need a partition ID. PDF_UP and PDF_DOWN turn pages, PREV and NEXT
            // step the playlist, and UNKNOWN with a playlist ID starts that playlist.
            if (!playlistPartID.isEmpty()) {
                if (playlistAction == PlaylistCMD.PDF_UP) {
                    mFarmDirector.startPdfPagePrev(playlistPartID);
                }
                else if (playlistAction == PlaylistCMD.PDF_DOWN) {
                    mFarmDirector.startPdfPageNext(playlistPartID);
                }
                else if (playlistAction == PlaylistCMD.PREV) {
                    mFarmDirector.startPlaylistPrev(playlistPartID);
                }
                else if (playlistAction == PlaylistCMD.NEXT) {
                    mFarmDirector.startPlaylistNext(playlistPartID);
                }
                else if (playlistAction == PlaylistCMD.UNKNOWN &&
                         !playlistID.isEmpty()) {
                    mFarmDirector.startPlaylist(playlistPartID, playlistID);
                }
            }

            // The request is only sent for an http or https URL, so empty values and other schemes
            // are skipped.
            if (URLUtil.isNetworkUrl(button.getApiUrl())) {
                mTouchInteraction.request(
                        button.getApiUrl(),
                        new TouchInteraction.HttpCallback(mTouchInteraction.TAG));
            }

            // The heartbeat timeout is set to this fixed value only when the activity actually
            // starts.
            if (button.isPackageCmdAmStart() &&
                mFarmDirector.startActivity(button.getPackageCmdAmStart())) {
                PSAdminHandler.markHeartbeatTimeout(946080000000L);
            }

            // The result of the service launch is not checked.
            if (button.isPackageCmdAmStartService()) {
                mFarmDirector.startService(button.getPackageCmdAmStartService());
            }
        }

        /**
         * SCHEDULE and STOP reset the timeout with -1. Every other program action, including BACK
         * and UNKNOWN, arms it with the proxy's configured value, and
         * ScheduleCallback.onTouchTimeout then rebooks the schedule. A button with only a playlist
         * action therefore arms the timeout.
         */
        private void handleClickTimeout(ButtonPartition button) {
            ProgramCMD   programAction  = button.getProgramCMD();
            PlaylistCMD playlistAction  = button.getPlaylistCMD();
            String      targetProgramID = button.getProgramCMDStr();
            String      playlistPartID  = button.getPartitionCMDStr();
            String      playlistID      = button.getPlaylistCMDStr();

            if (programAction == ProgramCMD.SCHEDULE) {
                mScheduleHandler.setupTouchTimeout(-1);
            }
            else if (programAction == ProgramCMD.STOP) {
                mScheduleHandler.setupTouchTimeout(-1);
            }
            else {
                mScheduleHandler.setupTouchTimeout(
                        MessageHandlerProxy.getInstance().getTouchTimeout());
            }
        }
    }

    /**
     * Receives the schedule handler's decisions and carries them out on the farm director. It
     * keeps the schedule item and program that play-log and touch-log records are built from, and
     * the sleep flag that onPause and DeviceWakeUpCallback use.
     */
    private class ScheduleCallback implements ScheduleHandler.Callback {
        private final String TAG = "ScheduleDirector#" + getClass().getSimpleName() +
                                    "@" + Integer.toHexString(hashCode());

        /**
         * mSchedule and mProgram are set only in onPlayProgram. They are not cleared by
         * onStopProgram or onNoProgram, so they keep the last program started.
         */
        private ScheduleInfo.Item   mSchedule   = null;
        private ProgramInfo         mProgram    = null;
        private boolean             bSleeping   = false;

        /**
         * Stops any running program before setting the new one, so setProgram and play always act
         * on a stopped farm director. The proxy is then told the player is PLAYING, with this
         * item's name and program ID.
         */
        @Override
        public void onPlayProgram(ScheduleInfo.Item schedule, ProgramInfo program) {
            Log.i(TAG,"onPlayProgram(): " + program);
            mSchedule = schedule;
            mProgram  = program;
            if (mFarmDirector.isPlaying()) {
                mFarmDirector.stop();
            }

            mFarmDirector.setProgram(schedule,program);
            mFarmDirector.play();

            MessageHandlerProxy.getInstance().markPlayer(AtState.Player.PLAYING);
            MessageHandlerProxy.getInstance().markPlayingProgram(
                    schedule.name, program.programID, 1920, 1080);
        }

        /**
         * Stops playback and reports STANDBY, but leaves the recorded schedule item and program in
         * place.
         */
        @Override
        public void onStopProgram(ScheduleInfo.Item schedule, ProgramInfo program) {
            Log.i(TAG,"onStopProgram(): " + program);
            mFarmDirector.stop();

            MessageHandlerProxy.getInstance().markPlayer(AtState.Player.STANDBY);
            MessageHandlerProxy.getInstance().markPlayingProgram(null,null,1920,1080);
        }

        @Override
        public void onNoProgram() {
            Log.i(TAG,"onNoProgram()");
            mFarmDirector.stop();

            MessageHandlerProxy.getInstance().markPlayer(AtState.Player.STANDBY);
            MessageHandlerProxy.getInstance().markPlayingProgram(null,null,1920,1080);
        }

        /**
         * Locking needs device-administrator rights. Without them the sleep flag is forced to
         * false; with them the flag takes the result of lockDevice, so a failed lock leaves it
         * false.
         */
        @Override
        public void onDeviceSleep() {
            if ( !AndroidUtil.isActiveAdmin() ){
                Log.w(TAG, "onDeviceSleep(): Cancel! No device administrator!");
                setSleep(false);
            }
            else {
                Log.i(TAG,"onDeviceSleep(): from bSleeping=" + isSleep());
                setSleep(AndroidUtil.lockDevice());
            }
        }

        /**
         * Wakes the device and always clears the flag, whatever it was before.
         */
        @Override
        public void onDeviceWakeUp() {
            Log.i(TAG,"onDeviceWakeUp(): from bSleeping=" + isSleep());
            AndroidUtil.wakeupDevice();
            setSleep(false);
        }

        /**
         * The four upload methods forward to the proxy with the PLAY or TOUCH log type. Start
         * passes a null second argument, and stop takes only the type.
         */
        @Override
        public void onStartUploadPlayLogs() {
            Log.i(TAG,"onStartUploadPlayLogs()");
            MessageHandlerProxy.getInstance().startUploadLogging(Type.PLAY,null);
        }

        @Override
        public void onStartUploadTouchLogs() {
            Log.i(TAG,"onStartUploadTouchLogs()");
            MessageHandlerProxy.getInstance().startUploadLogging(Type.TOUCH,null);
        }

        @Override
        public void onStopUploadPlayLogs() {
            Log.i(TAG,"onStopUploadPlayLogs()");
            MessageHandlerProxy.getInstance().stopUploadLogging(Type.PLAY);
        }

        @Override
        public void onStopUploadTouchLogs() {
            Log.i(TAG,"onStopUploadTouchLogs()");
            MessageHandlerProxy.getInstance().stopUploadLogging(Type.TOUCH);
        }

        /**
         * Uses the same mask rule as onAvailable, but with the setup passed in rather than the
         * stored one.
         */
        @Override
        public void onSetup(KioskSetup setup) {
            mFarmDirector.enableMask(
                    MessageHandlerProxy.getInstance().isLicensePro() &&
                    setup.isEnable());
        }

        /**
         * Fired after the idle period armed by handleClickTimeout. Returns to the normal schedule
         * by rebooking all three lists, and marks the interrupted record FORCE_END.
         */
        @Override
        public void onTouchTimeout(long idleInMs) {
            Log.i(TAG,"onTouchTimeout(): " + idleInMs);
            mScheduleHandler.revokePrograms();

            bookInterruptProgram();
            bookScheduleProgram();
            bookDailyProgram();

            mProgramLogBuilder.setEvent(Event.FORCE_END);
        }

        @Override
        public void onUpdate(RssData.Item item) {
            mFarmDirector.update(item);
        }

        /**
         * Builds a request with Action.UNKNOWN and only a partition_id, so the proxy's
         * playing-partition state is updated through the same request-based call used for the
         * other partition events.
         */
        @Override
        public void onResumePartition(String partitionID) {
            Log.i(TAG,"onResumePartition(): partition=" + partitionID);
            Request request = Request.Builder.newInstance()
                               .setType(Action.UNKNOWN)
                               .put("partition_id", partitionID)
                               .create();
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.resumePartition(partitionID);
        }

        /**
         * Each partition and media handler below reports the request to the proxy before
         * forwarding it to the farm director. onSetLabel only forwards.
         */
        @Override
        public void onStartPartition(Request request) {
            Log.i(TAG,"onStartPartition(): " + request);
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.startPartition(request);
        }

        @Override
        public void onStopPartition(Request request) {
            Log.i(TAG,"onStopPartition(): " + request);
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.stopPartition(request);
        }

        @Override
        public void onSetLabel(Request request) {
            Log.i(TAG,"onSetLabel(): " + request);
            mFarmDirector.setLabel(request);
        }

        @Override
        public void onPlayMedia(Request request) {
            Log.i(TAG,"onPlayMedia(): " + request);
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.playMedia(request);
        }

        @Override
        public void onPlayWeb(Request request) {
            Log.i(TAG,"onPlayWeb(): " + request);
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.playWeb(request);
        }

        @Override
        public void onPlayStream(Request request) {
            Log.i(TAG,"onPlayStream(): " + request);
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.playStream(request);
        }

        @Override
        public void onPlayYouTube(Request request) {
            Log.i(TAG,"onPlayYouTube(): " + request);
            MessageHandlerProxy.getInstance().markPlayingPartition(request);
            mFarmDirector.playYouTube(request);
        }

        /**
         * Maps the request's "actions" value onto the same farm-director calls a button's playlist
         * action uses. For example, partitions "p1" with actions "forward" calls
         * startPlaylistNext("p1"). An empty partition ID or an unrecognised action does nothing.
         */
        @Override
        public void onControlPartition(Request request) {
            Log.i(TAG,"onControlPartition(): " + request);
            String targetPartID = request.getApi("partitions");
            String action       = request.getApi("actions");
            if (targetPartID.isEmpty()) {
                return;
            }

            if (action.equals("page_up")) {
                mFarmDirector.startPdfPagePrev(targetPartID);
            }
            else if (action.equals("page_down")) {
                mFarmDirector.startPdfPageNext(targetPartID);
            }
            else if (action.equals("backward")) {
                mFarmDirector.startPlaylistPrev(targetPartID);
            }
            else if (action.equals("forward")) {
                mFarmDirector.startPlaylistNext(targetPartID);
            }
        }

        /**
         * Read by FarmDirectorCallback when building play-log and touch-log records.
         */
        protected ScheduleInfo.Item getPlayingSchedule(){
            return mSchedule;
        }

        protected ProgramInfo getPlayingProgram(){
            return mProgram;
        }

        /**
         * Also written by DeviceWakeUpCallback, which shares this flag instead of keeping its own.
         */
        protected void setSleep(boolean bSleep){
            bSleeping = bSleep;
        }

        protected boolean isSleep(){
            return bSleeping;
        }

        /**
         * Only reports the request to the proxy; the farm director is not touched.
         */
        @Override
        public void onPlayProgram(Request request) {
            MessageHandlerProxy.getInstance().markPlayingProgram(request);
        }
    }

    private class DeviceWakeUpCallback implements ScheduleHandler.Callback {
        private final String TAG = "ScheduleDirector#" + getClass().getSimpleName() +
                                    "@" + Integer.toHexString(hashCode());

        public DeviceWakeUpCallback(){
        }

        @Override
        public void onPlayProgram(ScheduleInfo.Item schedule, ProgramInfo program) {
        }

        @Override
        public void onPlayProgram(Request request) {
        }

        @Override
        public void onStopProgram(ScheduleInfo.Item schedule, ProgramInfo program) {
        }

        @Override
        public void onNoProgram() {
        }

        @Override
        public void onDeviceSleep() {
        }

        /**
         * Clears the sleep flag held in ScheduleCallback, because that is the flag onPause reads
         * the next time.
         */
        @Override
        public void onDeviceWakeUp() {
            Log.i(TAG,"onDeviceWakeUp(): from bSleeping=" + mScheduleCallback.isSleep());
            AndroidUtil.wakeupDevice();
            mScheduleCallback.setSleep(false);
        }

        @Override
        public void onStartUploadPlayLogs() {
            Log.i(TAG,"onStartUploadPlayLogs()");
            MessageHandlerProxy.getInstance().startUploadLogging(Type.PLAY,null);
        }

        @Override
        public void onStartUploadTouchLogs() {
            Log.i(TAG,"onStartUploadTouchLogs()");
            MessageHandlerProxy.getInstance().startUploadLogging(Type.TOUCH,null);
        }

        @Override
        public void onStopUploadPlayLogs() {
            Log.i(TAG,"onStopUploadPlayLogs()");
            MessageHandlerProxy.getInstance().stopUploadLogging(Type.PLAY);
        }

        @Override
        public void onStopUploadTouchLogs() {
            Log.i(TAG,"onStopUploadTouchLogs()");
            MessageHandlerProxy.getInstance().stopUploadLogging(Type.TOUCH);
        }

        @Override
        public void onSetup(KioskSetup setup){
            mFarmDirector.enableMask(
                      MessageHandlerProxy.getInstance().isLicensePro() &&
                      setup.isEnable());
        }

        @Override
        public void onTouchTimeout(long idleInMs) {
        }

        @Override
        public void onUpdate(RssData.Item item) {
        }

        @Override
        public void onResumePartition(String partitionID) {
        }

        @Override
        public void onStartPartition(Request request) {
        }

        @Override
        public void onStopPartition(Request request) {
        }

        @Override
        public void onSetLabel(Request request) {
        }

        @Override
        public void onPlayMedia(Request request) {
        }

        @Override
        public void onPlayWeb(Request request) {
        }

        @Override
        public void onPlayStream(Request request) {
        }

        @Override
        public void onPlayYouTube(Request request) {
        }

        @Override
        public void onControlPartition(Request request) {
        }
    }
}
