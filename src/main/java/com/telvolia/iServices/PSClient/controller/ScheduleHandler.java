/*
 * Schedules playback of programs, partition commands, device sleep and wake, log uploads, touch
 * timeouts and kiosk setup as delayed messages on the main looper, and reports each due event to a
 * Callback. Every public method forwards to an inner Handler, whose public methods only check
 * input and post or remove messages; the ordered program list and the per-partition request lists
 * are read and changed only while those messages are handled on the main thread. The program list
 * is kept ordered by task type, and its head is the program reported as playing, so adding or
 * stopping a task may stop one program and start another. Daily programs, log uploads and weekly
 * sleep and wake times schedule their next run when they fire. A callback must be set through
 * setCallback before messages fire, since most handlers skip the report when it is null.
 */
package com.telvolia.iServices.PSClient.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvolia.iServices.PSClient.utils.MLog;

import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.server.AtWebCommand;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Thin facade over TaskHandler: each interface method forwards its arguments unchanged, so all
 * checks, timing and ordering rules live in the inner class below.
 */
public class ScheduleHandler implements IScheduleHandler {

    private static final MLog Log = new MLog(true);
    /**
     * The hex hash code is appended so log lines from two instances can be told apart.
     */
    private final String TAG = "ScheduleHandler@" + Integer.toHexString(hashCode());
    /**
     * Bound to the main looper, so every handleMessage branch, and every Callback method it calls,
     * runs on the main thread whatever thread called the public method.
     */
    private final TaskHandler mTaskHandler = new TaskHandler(Looper.getMainLooper());
    private Callback mCallback;

    protected ScheduleHandler() {}

    /**
     * As with every method up to revokeLoggingManagement, nothing is done here beyond the call; a
     * caller gets no result and no error, and rejected input only shows up in the log.
     */
    @Override
    public void appendDaily(ProgramInfo program, ScheduleInfo.Item schedule) {
        mTaskHandler.appendDaily(program, schedule);
    }

    @Override
    public void appendSchedule(ProgramInfo program, ScheduleInfo.Item schedule) {
        mTaskHandler.appendSchedule(program, schedule);
    }

    @Override
    public void insertSchedule(ProgramInfo program, ScheduleInfo.Item schedule) {
        mTaskHandler.insertSchedule(program, schedule);
    }
    @Override
    public void setupEnergyManagement(DeviceSwitch setup) {
        mTaskHandler.setupEnergyManagement(setup);
    }

    @Override
    public void setupEnergyON() {
        mTaskHandler.setupEnergyON();
    }

    @Override
    public void setupEnergyOFF() {
        mTaskHandler.setupEnergyOFF();
    }

    @Override
    public void setupLoggingManagement(LogSwitch setup) {
        mTaskHandler.setupLoggingManagement(setup);
    }

    @Override
    public void setupTouchTimeout(long timeoutInMs) {
        mTaskHandler.setupTouchTimeout(timeoutInMs);
    }

    @Override
    public void setup(KioskSetup setup) {
        mTaskHandler.setup(setup);
    }

    @Override
    public void startProgram(AtWebCommand.Request request, ProgramInfo program, ScheduleInfo.Item schedule) {
        mTaskHandler.startProgram(request, program, schedule);
    }

    @Override
    public void startPartition(AtWebCommand.Request request) {
        mTaskHandler.startPartition(request);
    }

    @Override
    public void stopPartition(AtWebCommand.Request request) {
        mTaskHandler.stopPartition(request);
    }

    @Override
    public void setLabel(AtWebCommand.Request request) {
        mTaskHandler.setLabel(request);
    }

    @Override
    public void playMedia(AtWebCommand.Request request) {
        mTaskHandler.playMedia(request);
    }

    @Override
    public void playWeb(AtWebCommand.Request request) {
        mTaskHandler.playWeb(request);
    }

    @Override
    public void playStream(AtWebCommand.Request request) {
        mTaskHandler.playStream(request);
    }

    @Override
    public void playYouTube(AtWebCommand.Request request) {
        mTaskHandler.playYouTube(request);
    }

    @Override
    public void controlPartition(AtWebCommand.Request request) {
        mTaskHandler.controlPartition(request);
    }

    @Override
    public void update(RssData.Item data) {
        mTaskHandler.update(data);
    }

    @Override
    public void revokePrograms() {
        mTaskHandler.revokePrograms();
    }

    @Override
    public void revokeEnergyManagement() {
        mTaskHandler.revokeEnergyManagement();
    }

    @Override
    public void revokeLoggingManagement() {
        mTaskHandler.revokeLoggingManagement();
    }
    /**
     * May be set at any time; messages that fire while it is null are dropped without a report,
     * though program tasks are still added to and removed from the list.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Handler that turns each request into delayed messages and, when they fire, keeps the program
     * list and partition lists up to date and calls the Callback. Its public methods mostly
     * validate input, log, then remove and post messages; the list state changes only inside
     * handleMessage and the private methods it reaches.
     */
    private class TaskHandler extends Handler implements IScheduleHandler {

        /**
         * Task types double as priorities: Task.compareTo subtracts them, so INT_SCHEDULE outranks
         * SCHEDULE, which outranks DAILY, and UNKNOWN ranks lowest of all.
         */
        public static final int TASK_UNKNOWN = 2000;
        public static final int TASK_DAILY = 2001;
        public static final int TASK_SCHEDULE = 2002;
        public static final int TASK_INT_SCHEDULE = 2003;

        /**
         * The "what" codes of the messages; obj carries a Task for play and stop, a due timestamp
         * as a long for timed sleep, wake and log start, and a request or partition task for the
         * web commands.
         */
        public static final int MSG_PLAY_PROGRAM = 1000;
        public static final int MSG_STOP_PROGRAM = 1003;
        public static final int MSG_CLEAR_PROGRAM = 1004;
        public static final int MSG_DEVICE_SLEEP = 1101;
        public static final int MSG_DEVICE_WAKE_UP = 1100;
        public static final int MSG_DEVICE_SLEEP_NOW = 1103;
        public static final int MSG_DEVICE_WAKE_UP_NOW = 1102;
        public static final int MSG_CLEAR_DEVICE_ENERGY_SETUP = 1104;

        /**
         * Web-command codes; each post is delayed by about 100 ms and replaces any identical
         * pending one, so a burst of the same request is delivered once.
         */
        public static final int MSG_START_PROGRAM = 1200;
        public static final int MSG_RESUME_PARTITION = 1201;
        public static final int MSG_PLAY_PARTITION_QUEUE = 1202;
        public static final int MSG_START_PARTITION = 1203;
        public static final int MSG_STOP_PARTITION = 1204;
        public static final int MSG_SET_LABEL = 1205;
        public static final int MSG_PLAY_MEDIA = 1206;
        public static final int MSG_PLAY_WEB = 1207;
        public static final int MSG_PLAY_STREAM = 1208;
        public static final int MSG_PLAY_YOUTUBE = 1209;
        public static final int MSG_CONTROL_PARTITION = 1210;

        /**
         * Log-upload codes; the start messages carry their due time so the handler can compute the
         * next day's run from it instead of from the moment it happened to fire.
         */
        public static final int MSG_SETUP_START_UPLOAD_PLAY_LOG = 1400;
        public static final int MSG_SETUP_START_UPLOAD_TOUCH_LOG = 1401;
        public static final int MSG_SETUP_STOP_UPLOAD_PLAY_LOG = 1402;
        public static final int MSG_SETUP_STOP_UPLOAD_TOUCH_LOG = 1403;

        public static final int MSG_SETUP_TOUCH_TIMEOUT = 1300;
        public static final int MSG_SETUP_KIOSK_MODE = 1500;

        public static final int MSG_UPDATE_RSS_ITEM = 1600;

        /**
         * Active program tasks, highest type first; index 0 is the one reported as playing and
         * index 1 is the one that takes over when it stops.
         */
        private final LinkedList<Task> mTasks = new LinkedList<>();
        /**
         * Per partition ID, at most two requests: index 0 is the one playing in that partition and
         * index 1 the one queued behind it.
         */
        private final HashMap<String, LinkedList<AtWebCommand.Task>> mPartitionMap = new HashMap<>();

        private TaskHandler(Looper looper) {
            super(looper);
        }

        /**
         * Single dispatch point; every branch casts msg.obj to the type its sender used, so a
         * message posted with a different payload type for the same code would throw a
         * ClassCastException here.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PLAY_PROGRAM:
                    playTask((Task) msg.obj);
                    break;
                case MSG_STOP_PROGRAM:
                    stopTask((Task) msg.obj);
                    break;
                case MSG_DEVICE_SLEEP:
                    handleDeviceSleep((long) msg.obj);
                    break;
                case MSG_DEVICE_WAKE_UP:
                    handleDeviceWakeUp((long) msg.obj);
                    break;
                case MSG_DEVICE_SLEEP_NOW:
                    handleDeviceSleepNow();
                    break;
                case MSG_DEVICE_WAKE_UP_NOW:
                    handleDeviceWakeUpNow();
                    break;
                case MSG_SETUP_TOUCH_TIMEOUT:
                    handleSetupTouchTimeout((long) msg.obj);
                    break;
                case MSG_SETUP_KIOSK_MODE:
                    handleSetup((KioskSetup) msg.obj);
                    break;
                case MSG_START_PROGRAM:
                    handleStartProgram((WebRequestTask) msg.obj);
                    break;
                case MSG_RESUME_PARTITION:
                    handleResumePartition((AtWebCommand.Task) msg.obj);
                    break;
                case MSG_PLAY_PARTITION_QUEUE:
                    handlePartitionQueue((AtWebCommand.Task) msg.obj);
                    break;
                case MSG_START_PARTITION:
                    handleStartPartition((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_STOP_PARTITION:
                    handleStopPartition((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_SET_LABEL:
                    handleSetLabel((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_PLAY_MEDIA:
                    handlePlayMedia((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_PLAY_WEB:
                    handlePlayWeb((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_PLAY_STREAM:
                    handlePlayStream((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_PLAY_YOUTUBE:
                    handlePlayYouTube((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_CONTROL_PARTITION:
                    handleControlPartition((AtWebCommand.Request) msg.obj);
                    break;
                case MSG_CLEAR_PROGRAM:
                    clearTasks();
                    break;
                case MSG_CLEAR_DEVICE_ENERGY_SETUP:
                    handleClearDeviceEnergySetup();
                    break;
                case MSG_SETUP_START_UPLOAD_PLAY_LOG:
                    handleStartUploadPlayLogs((long) msg.obj);
                    break;
                case MSG_SETUP_START_UPLOAD_TOUCH_LOG:
                    handleStartUploadTouchLogs((long) msg.obj);
                    break;
                case MSG_SETUP_STOP_UPLOAD_PLAY_LOG:
                    handleStopUploadPlayLogs();
                    break;
                case MSG_SETUP_STOP_UPLOAD_TOUCH_LOG:
                    handleStopUploadTouchLogs();
                    break;
                case MSG_UPDATE_RSS_ITEM:
                    handleUpdate((RssData.Item) msg.obj);
                    break;
            }
        }

        /**
         * Turns a schedule into a time-of-day window that repeats every day: only hours, minutes,
         * seconds and milliseconds of the start and end dates are copied onto today's date, then
         * one play and one stop message are posted for the next occurrence.
         */
        @Override
        public void appendDaily(ProgramInfo program, ScheduleInfo.Item schedule) {
            if (program == null) {
                Log.w(TAG, "appendDaily(): Cancel! Null program!");
                return;
            }
            if (schedule == null) {
                Log.w(TAG, "appendDaily(): Cancel! Null schedule!");
                return;
            }
            // Compares the full dates, not just the times of day that are used below.
            if(schedule.getStartDate().after(schedule.getEndDate())) {
                Log.w(TAG, "appendDaily(): Invalid schedule! " + schedule + " " + program);
                return;
            }

            // All three start as the current moment, so start and end keep today's date while
            // their clock fields come from tmp.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            Calendar tmp = Calendar.getInstance();

            tmp.setTime(schedule.getStartDate());
            start.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
            start.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
            start.set(Calendar.SECOND, tmp.get(Calendar.SECOND));
            start.set(Calendar.MILLISECOND, tmp.get(Calendar.MILLISECOND));

            tmp.setTime(schedule.getEndDate());
            end.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
            end.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
            end.set(Calendar.SECOND, tmp.get(Calendar.SECOND));
            end.set(Calendar.MILLISECOND, tmp.get(Calendar.MILLISECOND));

            long start_fst, end_fst;
            long now = System.currentTimeMillis();
            // an already started daily plays right away
            long delay_start = 200;

            start_fst = start.getTimeInMillis();
            end_fst = end.getTimeInMillis();
            // Both times already passed today, so the window moves to tomorrow. Example: now
            // 14:00, window 08:00 to 12:00 gives play at tomorrow 08:00 (delay_start about 18 h
            // plus 200 ms) and stop at tomorrow 12:00.
            if (start_fst <= now && end_fst <= now) {
                start.add(Calendar.DATE, 1);
                end.add(Calendar.DATE, 1);

                start_fst = start.getTimeInMillis();
                end_fst = end.getTimeInMillis();
                delay_start = 200 + start_fst - now;
            } else if (start_fst <= now) {
                end_fst = end.getTimeInMillis();
            } else {
                delay_start = 200 + start_fst - now;
                end_fst = end.getTimeInMillis();
            }

            // The same Task object is sent with both messages, so stopTask can find it in the list
            // by identity.
            long delay_end = end_fst - now;
            Log.i(TAG, "appendDaily(): " + start.getTime() + " >> " + end.getTime() + " " + program);

            Task msgTask = new Task(TASK_DAILY, program, schedule);
            sendMessageDelayed(obtainMessage(MSG_PLAY_PROGRAM, msgTask), delay_start);
            sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
        }

        @Override
        public void appendSchedule(ProgramInfo program, ScheduleInfo.Item schedule) {
            if (program == null) {
                Log.w(TAG, "appendSchedule(): Cancel! Null program!");
                return;
            }
            if (schedule == null) {
                Log.w(TAG, "appendSchedule(): Cancel! Null schedule!");
                return;
            }
            if(schedule.getStartDate().after(schedule.getEndDate())) {
                Log.w(TAG, "appendSchedule(): Invalid schedule! " + schedule + " " + program);
                return;
            }
            if (schedule.getEndDate().getTime() < System.currentTimeMillis()) {
                Log.w(TAG, "appendSchedule(): Invalid schedule! " + schedule + " " + program);
                return;
            }
            Log.i(TAG, "appendSchedule(): " + schedule + " " + program);

            Task msgTask = new Task(TASK_SCHEDULE, program, schedule);
            // A start in the past is clamped to 200 ms. Example: start 10:00, now 10:05 gives
            // -300000 + 200, which becomes 200, so the program starts at once and still stops at
            // its own end date.
            long delay_start = schedule.getStartDate().getTime() - System.currentTimeMillis() + 200;
            long delay_end = schedule.getEndDate().getTime() - System.currentTimeMillis();
            if (delay_start < 0) {
                delay_start = 200;
            }

            sendMessageDelayed(obtainMessage(MSG_PLAY_PROGRAM, msgTask), delay_start);
            sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
        }

        @Override
        public void insertSchedule(ProgramInfo program, ScheduleInfo.Item schedule) {
            if (program == null) {
                Log.w(TAG, "insertSchedule(): Cancel! Null program!");
                return;
            }
            if (schedule == null) {
                Log.w(TAG, "insertSchedule(): Cancel! Null schedule!");
                return;
            }
            if(schedule.getStartDate().after(schedule.getEndDate())) {
                Log.w(TAG, "insertSchedule(): Invalid schedule! " + schedule + " " + program);
                return;
            }
            if (schedule.getEndDate().getTime() < System.currentTimeMillis()) {
                Log.w(TAG, "insertSchedule(): Invalid schedule! " + schedule + " " + program);
                return;
            }
            Log.i(TAG, "insertSchedule(): " + schedule + " " + program);

            Task msgTask = new Task(TASK_INT_SCHEDULE, program, schedule);
            long delay_start = schedule.getStartDate().getTime() - System.currentTimeMillis() + 200;
            long delay_end = schedule.getEndDate().getTime() - System.currentTimeMillis();
            if (delay_start < 0) {
                delay_start = 200;
            }

            sendMessageDelayed(obtainMessage(MSG_PLAY_PROGRAM, msgTask), delay_start);
            sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
        }

        @Override
        public void setupEnergyManagement(DeviceSwitch setup) {
            if (setup == null) {
                Log.w(TAG, "setupEnergyManagement(): Empty setup! " + setup);
                return;
            }
            if (setup.getType() == DeviceSwitch.Type.UNKNOWN) {
                Log.w(TAG, "setupEnergyManagement(): Invalid! " + setup);
                return;
            }
            Log.i(TAG, "setupEnergyManagement(): " + setup);

            long now = System.currentTimeMillis();

            long delay;

            // Each weekday block is the same: translate gives the next local occurrence of that
            // weekday and time, the message carries that instant, and the delay adds 2000 ms so it
            // fires just after the target.
            if (setup.isDeviceON() && setup.isEnable()) {
                // always set new time!
                removeMessages(MSG_DEVICE_WAKE_UP);
                if (setup.hasTime(DeviceSwitch.Day.MONDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.MONDAY);
                    // Example: now Monday 07:00, Monday time 08:00 gives a message carrying Monday
                    // 08:00 with a delay of 1 h plus 2 s.
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.TUESDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.TUESDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.WEDNESDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.WEDNESDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.THURSDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.THURSDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.FRIDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.FRIDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.SATURDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.SATURDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.SUNDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.SUNDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
                }
            } else if (setup.isDeviceOFF() && setup.isEnable()) {
                // always set new time!
                removeMessages(MSG_DEVICE_SLEEP);
                if (setup.hasTime(DeviceSwitch.Day.MONDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.MONDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.TUESDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.TUESDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.WEDNESDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.WEDNESDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.THURSDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.THURSDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.FRIDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.FRIDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.SATURDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.SATURDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
                if (setup.hasTime(DeviceSwitch.Day.SUNDAY)) {
                    Calendar time = translate(setup, DeviceSwitch.Day.SUNDAY);
                    delay = time.getTimeInMillis() - now + 2000;
                    sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
                }
            } else if (setup.isDeviceON() && !setup.isEnable()){
                // Disabling only removes pending timed messages; no sleep or wake callback is made
                // here.
                removeMessages(MSG_DEVICE_WAKE_UP);
            } else if (setup.isDeviceOFF() && !setup.isEnable()) {
                removeMessages(MSG_DEVICE_SLEEP);
            }
        }

        @Override
        public void setupEnergyON() {
            Log.i(TAG, "setupEnergyON()");
            removeMessages(MSG_DEVICE_WAKE_UP_NOW);
            removeMessages(MSG_DEVICE_SLEEP_NOW);
            sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP_NOW), 1000);
        }

        @Override
        public void setupEnergyOFF() {
            Log.i(TAG, "setupEnergyOFF()");
            removeMessages(MSG_DEVICE_WAKE_UP_NOW);
            removeMessages(MSG_DEVICE_SLEEP_NOW);
            sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP_NOW), 1000);
        }

        @Override
        public void setupLoggingManagement(LogSwitch setup) {
            if (setup == null) {
                Log.w(TAG, "setupLoggingManagement(): Empty setup! " + setup);
                return;
            }
            if (setup.type == LogSwitch.Type.UNKNOWN) {
                Log.w(TAG, "setupLoggingManagement(): Invalid! " + setup);
                return;
            }

            long delay;

            Log.i(TAG, "setupLoggingManagement(): " + setup);

            long now = System.currentTimeMillis();
            // Next local occurrence of the upload time of day, computed even when the switch is
            // disabled and the value goes unused.
            Calendar time = translate(setup);

            if (setup.type == LogSwitch.Type.PLAY && setup.enable) {
                removeMessages(MSG_SETUP_START_UPLOAD_PLAY_LOG);
                removeMessages(MSG_SETUP_STOP_UPLOAD_PLAY_LOG);
                // Fires 12 s after the upload time; the message carries that upload time so
                // handleStartUploadPlayLogs can post the next day's run from it.
                delay = time.getTimeInMillis() - now + 12000;
                sendMessageDelayed(obtainMessage(MSG_SETUP_START_UPLOAD_PLAY_LOG, time.getTimeInMillis()), delay);
            } else if (setup.type == LogSwitch.Type.TOUCH && setup.enable) {
                removeMessages(MSG_SETUP_START_UPLOAD_TOUCH_LOG);
                removeMessages(MSG_SETUP_STOP_UPLOAD_TOUCH_LOG);
                delay = time.getTimeInMillis() - now + 12000;
                sendMessageDelayed(obtainMessage(MSG_SETUP_START_UPLOAD_TOUCH_LOG, time.getTimeInMillis()), delay);
            } else if (setup.type == LogSwitch.Type.PLAY && !setup.enable) {
                removeMessages(MSG_SETUP_START_UPLOAD_PLAY_LOG);
                removeMessages(MSG_SETUP_STOP_UPLOAD_PLAY_LOG);
                // The stop report is delivered after one second rather than at once.
                sendMessageDelayed(obtainMessage(MSG_SETUP_STOP_UPLOAD_PLAY_LOG), 1000);
            } else if (setup.type == LogSwitch.Type.TOUCH && !setup.enable) {
                removeMessages(MSG_SETUP_START_UPLOAD_TOUCH_LOG);
                removeMessages(MSG_SETUP_STOP_UPLOAD_TOUCH_LOG);
                sendMessageDelayed(obtainMessage(MSG_SETUP_STOP_UPLOAD_TOUCH_LOG), 1000);
            }
        }

        @Override
        public void setupTouchTimeout(long timeoutInMs) {
            if (timeoutInMs <= 0 && hasMessages(MSG_SETUP_TOUCH_TIMEOUT)) {
                Log.w(TAG, "setupTouchTimeout(): revoke timeout! " + timeoutInMs);
                removeMessages(MSG_SETUP_TOUCH_TIMEOUT);
                return;
            } else if (timeoutInMs <= 0) {
                return;
            }

            Log.i(TAG, "setupTouchTimeout(): " + timeoutInMs);
            removeMessages(MSG_SETUP_TOUCH_TIMEOUT);
            // Nothing posts it again after it fires, so each call arms a single timeout.
            sendMessageDelayed(obtainMessage(MSG_SETUP_TOUCH_TIMEOUT, timeoutInMs), timeoutInMs);

        }

        @Override
        public void setup(KioskSetup setup) {
            Log.i(TAG, "setup(): " + setup);
            if (setup == null) {
                // A null setup is replaced by a default-built one, so onSetup never gets null.
                setup = KioskSetup.Builder.newInstance().create();
            }
            removeMessages(MSG_SETUP_KIOSK_MODE);
            sendMessageDelayed(obtainMessage(MSG_SETUP_KIOSK_MODE, setup), 1000);
        }

        @Override
        public void startProgram(AtWebCommand.Request request, ProgramInfo program, ScheduleInfo.Item schedule) {
            if (request == null || request.type != AtWebCommand.Action.START_PROGRAM) {
                Log.w(TAG, "startProgram(): Invalid request! " + request);
                return;
            }
            if (program == null) {
                Log.w(TAG, "startProgram(): Null program!");
                return;
            }
            Log.i(TAG, "startProgram(): " + request);
            // TASK_UNKNOWN here only marks the carrier object; handleStartProgram builds a fresh
            // INT_SCHEDULE task with its own schedule before anything enters the list.
            WebRequestTask msgTask = new WebRequestTask(TASK_UNKNOWN, true, request, program, schedule);
            // Removes every pending start, not only one for the same request, so only the latest
            // START_PROGRAM within 100 ms is handled.
            removeMessages(MSG_START_PROGRAM);
            sendMessageDelayed(obtainMessage(MSG_START_PROGRAM, msgTask), 100);
        }

        @Override
        public void startPartition(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.START_PARTITION) {
                Log.w(TAG, "startPartition(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "startPartition(): " + request);
            removeMessages(MSG_START_PARTITION, request);
            sendMessageDelayed(obtainMessage(MSG_START_PARTITION, request), 100);
        }

        @Override
        public void stopPartition(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.STOP_PARTITION) {
                Log.w(TAG, "stopPartition(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "stopPartition(): " + request);
            removeMessages(MSG_STOP_PARTITION, request);
            sendMessageDelayed(obtainMessage(MSG_STOP_PARTITION, request), 100);
        }

        @Override
        public void setLabel(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.SET_LABEL) {
                Log.w(TAG, "setLabel(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "setLabel(): " + request);
            removeMessages(MSG_SET_LABEL, request);
            sendMessageDelayed(obtainMessage(MSG_SET_LABEL, request), 100);
        }

        @Override
        public void playMedia(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.PLAY_MEDIA) {
                Log.w(TAG, "playMedia(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "playMedia(): " + request);
            removeMessages(MSG_PLAY_MEDIA, request);
            sendMessageDelayed(obtainMessage(MSG_PLAY_MEDIA, request), 100);
        }

        @Override
        public void playWeb(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.PLAY_WEB) {
                Log.w(TAG, "playWeb(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "playWeb(): " + request);
            removeMessages(MSG_PLAY_WEB, request);
            sendMessageDelayed(obtainMessage(MSG_PLAY_WEB, request), 100);
        }

        @Override
        public void playStream(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.PLAY_STREAM) {
                Log.w(TAG, "playStream(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "playStream(): " + request);
            removeMessages(MSG_PLAY_STREAM, request);
            sendMessageDelayed(obtainMessage(MSG_PLAY_STREAM, request), 100);
        }

        @Override
        public void playYouTube(AtWebCommand.Request request) {
            if (request == null || request.type != AtWebCommand.Action.PLAY_YOUTUBE) {
                Log.w(TAG, "playYouTube(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "playYouTube(): " + request);
            removeMessages(MSG_PLAY_YOUTUBE, request);
            sendMessageDelayed(obtainMessage(MSG_PLAY_YOUTUBE, request), 100);
        }

        @Override
        public void controlPartition(AtWebCommand.Request request) {
            // Unlike the playback commands, this request is later passed straight to the callback
            // without going through the partition queue rules.
            if (request == null || request.type != AtWebCommand.Action.API_PARTITION) {
                Log.w(TAG, "controlPartition(): Invalid request! " + request);
                return;
            }
            Log.i(TAG, "controlPartition(): " + request);
            removeMessages(MSG_CONTROL_PARTITION, request);
            sendMessageDelayed(obtainMessage(MSG_CONTROL_PARTITION, request), 100);
        }

        @Override
        public void update(RssData.Item data) {
            if (data == null || data.id.isEmpty()) {
                Log.w(TAG, "update(): Invalid RssData! " + data);
                return;
            }
            Log.i(TAG, "update(): RssData.Item " + data.id + " " + data.timestamp);
            sendMessage(obtainMessage(MSG_UPDATE_RSS_ITEM, data));
        }

        @Override
        public void revokePrograms() {
            removeMessages(MSG_PLAY_PROGRAM);
            removeMessages(MSG_STOP_PROGRAM);
            removeMessages(MSG_CLEAR_PROGRAM);
            // Posted after the removals, so once the clear runs no play or stop message from
            // before this call can still change the empty list.
            obtainMessage(MSG_CLEAR_PROGRAM).sendToTarget();

            removeMessages(MSG_START_PROGRAM);
            removeMessages(MSG_START_PARTITION);
            removeMessages(MSG_STOP_PARTITION);
            removeMessages(MSG_SET_LABEL);
            removeMessages(MSG_PLAY_MEDIA);
            removeMessages(MSG_PLAY_WEB);
            removeMessages(MSG_PLAY_STREAM);
            removeMessages(MSG_PLAY_YOUTUBE);
            removeMessages(MSG_CONTROL_PARTITION);
            removeMessages(MSG_UPDATE_RSS_ITEM);
        }

        @Override
        public void revokeEnergyManagement() {
            removeMessages(MSG_DEVICE_WAKE_UP_NOW);
            removeMessages(MSG_DEVICE_SLEEP_NOW);
            removeMessages(MSG_DEVICE_WAKE_UP);
            removeMessages(MSG_DEVICE_SLEEP);
            removeMessages(MSG_CLEAR_DEVICE_ENERGY_SETUP);
            obtainMessage(MSG_CLEAR_DEVICE_ENERGY_SETUP).sendToTarget();
        }

        @Override
        public void revokeLoggingManagement() {
            removeMessages(MSG_SETUP_START_UPLOAD_PLAY_LOG);
            removeMessages(MSG_SETUP_STOP_UPLOAD_PLAY_LOG);
            removeMessages(MSG_SETUP_START_UPLOAD_TOUCH_LOG);
            removeMessages(MSG_SETUP_STOP_UPLOAD_TOUCH_LOG);
            obtainMessage(MSG_SETUP_STOP_UPLOAD_PLAY_LOG).sendToTarget();
            obtainMessage(MSG_SETUP_STOP_UPLOAD_TOUCH_LOG).sendToTarget();

        }
        /*************** *************** Private Methods *************** ***************/

        private void clearTasks() {
            // Only the head is reported as stopped, since it is the only one that was playing;
            // onNoProgram follows, and both are skipped when the list is empty or no callback is
            // set.
            Log.i(TAG, "clearTasks(): size=" + mTasks.size());
            if (mTasks.size() > 0 && mCallback != null) {
                mCallback.onStopProgram(mTasks.getFirst().schedule, mTasks.getFirst().program);
                mCallback.onNoProgram();
            }

            mTasks.clear();
            clearPartitionMap();
        }

        /**
         * Adds a task to the ordered list and, when it lands at the head, stops the current head
         * and starts it. A new task ties with an equal type and goes in front of it, so the newest
         * of two equal tasks plays.
         */
        private void playTask(Task task) {

            // insert before the first task that does not outrank this one
            int index = mTasks.size();
            // Example: list [INT_SCHEDULE, DAILY] and a new SCHEDULE: 2002 minus 2003 is negative
            // at index 0, 2002 minus 2001 is positive at index 1, so it goes to index 1 and
            // nothing changes on screen.
            for (int i = 0; i < mTasks.size(); i++) {
                if (task.compareTo(mTasks.get(i)) >= 0) {
                    index = i;
                    break;
                }
            }

            // For a web-request task the request is reported first and then the program, in that
            // order, in both play branches here and in stopTask.
            if (index == 0 && mTasks.size() <= 0 && mCallback != null) {
                Log.i(TAG, "playTask(): " + task);
                if (task instanceof WebRequestTask) {
                    mCallback.onPlayProgram(((WebRequestTask) task).request);
                }
                mCallback.onPlayProgram(task.schedule, task.program);
                clearPartitionMap();
            } else if (index == 0 && mTasks.size() > 0 && mCallback != null) {
                // Partition lists and their pending messages belong to the program that was
                // playing, so they are cleared on every program change.
                Log.i(TAG, "playTask(): stop " + mTasks.getFirst() + ", and play " + task + ", size=" + mTasks.size());

                // if SCHEDULE & INT_SCHEDULE, auto CHANGE PROGRAM IMMEDIATELY!
                mCallback.onStopProgram(mTasks.getFirst().schedule, mTasks.getFirst().program);
                if (task instanceof WebRequestTask) {
                    mCallback.onPlayProgram(((WebRequestTask) task).request);
                }
                mCallback.onPlayProgram(task.schedule, task.program);
                clearPartitionMap();
            } else {
                Log.v(TAG, "playTask(): insert to " + index + ", size=" + mTasks.size() + ", " + task);
            }

            // Added even when no callback is set, so the list order stays right for later stops.
            mTasks.add(index, task);
        }

        /**
         * Handles the end of a task's window. If it was the head, the head is reported stopped and
         * the next task, if any, is started; a task that is not the head is only removed.
         * Afterwards a daily task is posted again and a repeating web request is posted for the
         * next day.
         */
        private void stopTask(Task task) {

            // equals is not overridden in Task, so this checks that the stopping task is the same
            // object as the head.
            if (mTasks.size() == 1 && task.equals(mTasks.getFirst()) && mCallback != null) {
                Log.i(TAG, "stopTask(): " + task);
                mCallback.onStopProgram(task.schedule, task.program);
                clearPartitionMap();
            } else if (mTasks.size() > 1 && task.equals(mTasks.getFirst()) && mCallback != null){
                // mTasks.get(1) is still the successor here because the stopping task is removed
                // only at the end of the method.
                Log.i(TAG, "stopTask(): stop " + mTasks.get(0) + ", and play " + mTasks.get(1) + ", size=" + mTasks.size());

                // if SCHEDULE & INT_SCHEDULE, auto CHANGE PROGRAM IMMEDIATELY!
                mCallback.onStopProgram(mTasks.get(0).schedule, mTasks.get(0).program);
                clearPartitionMap();
                if (mTasks.get(1) instanceof WebRequestTask) {
                    mCallback.onPlayProgram(((WebRequestTask) mTasks.get(1)).request);
                }
                mCallback.onPlayProgram(mTasks.get(1).schedule, mTasks.get(1).program);
            } else {
                Log.v(TAG, "stopTask(): " + task + ", size=" + mTasks.size());
            }

            // appendDaily runs at or after the end of the window, so both times of day have
            // normally passed and the next play lands on the following day.
            if (task.isTaskDaily()) {
                appendDaily(task.program, task.schedule);
            }

            // Only schedule-type web tasks restart; the second entry is looked at because an
            // AT_LEAST_ONCE request yields to a web task waiting behind it.
            WebRequestTask current = (task instanceof WebRequestTask && task.isTaskSchedule()) ? (WebRequestTask) task : null;
            WebRequestTask second = (mTasks.size() >= 2 && mTasks.get(1) instanceof WebRequestTask) ? (WebRequestTask) mTasks.get(1) : null;

            EventScript.Behavior behavior = current == null ? EventScript.Behavior.UNKNOWN : current.request.getBehavior();
            // REPEAT and UNKNOWN always replay tomorrow; AT_LEAST_ONCE replays only when no other
            // web request is next in line.
            if (current != null && (
                    behavior == EventScript.Behavior.REPEAT
                            || (behavior == EventScript.Behavior.AT_LEAST_ONCE && second == null)
                            || behavior == EventScript.Behavior.UNKNOWN))
            {
                // The replay covers all of the next calendar day, from 00:00:00 to 23:59:59.
                ScheduleInfo.Item restart = getTomorrowSchedule(current.program.programID, current.schedule.name);

                long now = System.currentTimeMillis();
                long delay_start = restart.getStartDate().getTime() - now + 200;
                long delay_end = restart.getEndDate().getTime() - now;
                Log.i(TAG, "stopTask(): restart " + current.request + "\n"
                        + restart.getStartDate() + " >> " + restart.getEndDate());
                // isInit is false for the replay, which lets handleStartProgram interrupt an
                // AT_LEAST_ONCE replay that an initial request could not interrupt.
                WebRequestTask msgTask = new WebRequestTask(TASK_INT_SCHEDULE, false, current.request, current.program, restart);
                sendMessageDelayed(obtainMessage(MSG_PLAY_PROGRAM, msgTask), delay_start);
                sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
            }

            // Any replay or daily repost above has already queued a play message, so onNoProgram
            // fires only when no program at all is pending.
            if (!hasMessages(MSG_PLAY_PROGRAM) && !hasMessages(MSG_STOP_PROGRAM) && mCallback != null) {
                mCallback.onNoProgram();
                clearPartitionMap();
            }

            // Removed last so the successor lookups above still see the old order; removal is by
            // identity.
            mTasks.remove(task);
        }

        /**
         * Drops all pending partition and web-command messages and every partition list; the
         * START_PROGRAM message is not among them, so a pending program start survives.
         */
        private void clearPartitionMap() {
            Log.i(TAG, "clearPartitionMap(): " + mPartitionMap.size());

            removeMessages(MSG_PLAY_PARTITION_QUEUE);
            removeMessages(MSG_RESUME_PARTITION);
            removeMessages(MSG_START_PARTITION);
            removeMessages(MSG_STOP_PARTITION);
            removeMessages(MSG_SET_LABEL);
            removeMessages(MSG_PLAY_MEDIA);
            removeMessages(MSG_PLAY_WEB);
            removeMessages(MSG_PLAY_STREAM);
            removeMessages(MSG_PLAY_YOUTUBE);
            removeMessages(MSG_CONTROL_PARTITION);

            mPartitionMap.clear();
        }

        /**
         * Reports sleep, then posts the same event for seven days after its due time, not after
         * now, so the weekly time does not drift. Example: due Monday 22:00, firing at 22:00:02
         * gives a delay of seven days minus 2 s plus 2 s.
         */
        private void handleDeviceSleep(long timestamp) {
            Log.i(TAG, "handleDeviceSleep(): " + new Date(timestamp));

            if (mCallback != null) {
                mCallback.onDeviceSleep();
            }

            Calendar time = Calendar.getInstance();
            time.setTime(new Date(timestamp));
            time.add(Calendar.DAY_OF_YEAR, 7);

            long now = System.currentTimeMillis();
            long delay = time.getTimeInMillis() - now + 2000;

            sendMessageDelayed(obtainMessage(MSG_DEVICE_SLEEP, time.getTimeInMillis()), delay);
        }

        private void handleDeviceWakeUp(long timestamp) {
            Log.i(TAG, "handleDeviceWakeUp(): " + new Date(timestamp));

            if (mCallback != null) {
                mCallback.onDeviceWakeUp();
            }

            Calendar time = Calendar.getInstance();
            time.setTime(new Date(timestamp));
            time.add(Calendar.DAY_OF_YEAR, 7);

            long now = System.currentTimeMillis();
            long delay = time.getTimeInMillis() - now + 2000;

            sendMessageDelayed(obtainMessage(MSG_DEVICE_WAKE_UP, time.getTimeInMillis()), delay);
        }

        /**
         * Immediate sleep from setupEnergyOFF; unlike the timed version nothing is posted again.
         */
        private void handleDeviceSleepNow() {
            Log.i(TAG, "handleDeviceSleepNow()");

            if (mCallback != null) {
                mCallback.onDeviceSleep();
            }
        }

        private void handleDeviceWakeUpNow() {
            Log.i(TAG, "handleDeviceWakeUpNow()");

            if (mCallback != null) {
                mCallback.onDeviceWakeUp();
            }
        }

        /**
         * Clearing the energy setup ends with a wake-up report, so the device is not left asleep.
         */
        private void handleClearDeviceEnergySetup() {
            Log.i(TAG, "handleClearDeviceEnergySetup(): ");

            if (mCallback != null) {
                mCallback.onDeviceWakeUp();
            }
        }

        /**
         * Reports the start of play-log upload and posts the next run for one day after the due
         * time plus 12 s, repeating daily until removed.
         */
        private void handleStartUploadPlayLogs(long timestamp) {
            Log.i(TAG, "handleStartUploadPlayLogs(): " + new Date(timestamp));

            if (mCallback != null) {
                mCallback.onStartUploadPlayLogs();
            }

            Calendar time = Calendar.getInstance();
            time.setTime(new Date(timestamp));
            time.add(Calendar.DAY_OF_YEAR, 1);

            long now = System.currentTimeMillis();
            long delay = time.getTimeInMillis() - now + 12000;

            sendMessageDelayed(obtainMessage(MSG_SETUP_START_UPLOAD_PLAY_LOG, time.getTimeInMillis()), delay);
        }

        private void handleStartUploadTouchLogs(long timestamp) {
            Log.i(TAG, "handleStartUploadTouchLogs(): " + new Date(timestamp));

            if (mCallback != null) {
                mCallback.onStartUploadTouchLogs();
            }

            Calendar time = Calendar.getInstance();
            time.setTime(new Date(timestamp));
            time.add(Calendar.DAY_OF_YEAR, 1);

            long now = System.currentTimeMillis();
            long delay = time.getTimeInMillis() - now + 12000;

            sendMessageDelayed(obtainMessage(MSG_SETUP_START_UPLOAD_TOUCH_LOG, time.getTimeInMillis()), delay);
        }

        /**
         * The stop reports only call the callback; they post nothing further.
         */
        private void handleStopUploadPlayLogs() {
            Log.i(TAG, "handleStopUploadPlayLogs(): ");

            if (mCallback != null) {
                mCallback.onStopUploadPlayLogs();
            }
        }

        private void handleStopUploadTouchLogs() {
            Log.i(TAG, "handleStopUploadTouchLogs(): ");

            if (mCallback != null) {
                mCallback.onStopUploadTouchLogs();
            }
        }

        /**
         * Delivers the setup built in setup(); never null because null was replaced there.
         */
        private void handleSetup(KioskSetup setup) {
            Log.i(TAG, "handleKioskSetup(): " + setup);
            if (mCallback != null) {
                mCallback.onSetup(setup);
            }
        }

        /**
         * Builds the next local occurrence of a weekday at the hour and minute given for it. The
         * current week's day is set first; if that moment has passed, a week is added. Example:
         * now Wednesday 10:00 and Monday 08:00 gives Monday of the current week, which has passed,
         * so next Monday 08:00.
         */
        private Calendar translate(DeviceSwitch setup, DeviceSwitch.Day day) {
            Calendar remote = Calendar.getInstance();
            Calendar local = Calendar.getInstance();

            remote.setTime(new Date(setup.getTime(day)));

            int dayOfWeek;
            if (day == DeviceSwitch.Day.MONDAY) {
                dayOfWeek = Calendar.MONDAY;
            } else if (day == DeviceSwitch.Day.TUESDAY) {
                dayOfWeek = Calendar.TUESDAY;
            } else if (day == DeviceSwitch.Day.WEDNESDAY) {
                dayOfWeek = Calendar.WEDNESDAY;
            } else if (day == DeviceSwitch.Day.THURSDAY) {
                dayOfWeek = Calendar.THURSDAY;
            } else if (day == DeviceSwitch.Day.FRIDAY) {
                dayOfWeek = Calendar.FRIDAY;
            } else if (day == DeviceSwitch.Day.SATURDAY) {
                dayOfWeek = Calendar.SATURDAY;
            } else {
                dayOfWeek = Calendar.SUNDAY;
            }

            // Seconds and milliseconds are zeroed, so only hour and minute of the remote time
            // count.
            local.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            local.set(Calendar.HOUR_OF_DAY, remote.get(Calendar.HOUR_OF_DAY));
            local.set(Calendar.MINUTE, remote.get(Calendar.MINUTE));
            local.set(Calendar.SECOND, 0);
            local.set(Calendar.MILLISECOND, 0);

            // A time equal to now stays this week; only a strictly earlier time moves on by seven
            // days.
            if (local.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                local.add(Calendar.DAY_OF_YEAR, 7);
            }

            return local;
        }

        /**
         * Next local occurrence of the upload time of day: today if it is still ahead, otherwise
         * tomorrow. Example: now 15:00, upload 02:30 gives tomorrow 02:30.
         */
        private Calendar translate(LogSwitch setup) {
            Calendar remote = Calendar.getInstance();
            Calendar local = Calendar.getInstance();

            remote.setTime(new Date(setup.uploadTime));

            local.set(Calendar.HOUR_OF_DAY, remote.get(Calendar.HOUR_OF_DAY));
            local.set(Calendar.MINUTE, remote.get(Calendar.MINUTE));
            local.set(Calendar.SECOND, 0);
            local.set(Calendar.MILLISECOND, 0);

            if (local.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                local.add(Calendar.DAY_OF_YEAR, 1);
            }

            return local;
        }

        /**
         * Decides what to do with a START_PROGRAM request, based on the incoming request's
         * behavior and collision and the web task playing at the head. It may play at once,
         * replace the playing request, queue behind it when that ends within the timeout, or drop
         * the request.
         */
        private void handleStartProgram(WebRequestTask task) {

            EventScript.Behavior behavior = task.request.getBehavior();
            EventScript.Collision collision = task.request.getCollision();
            // The queue timeout has a floor of 5000 ms: a request asking for 2000 ms still waits
            // up to 5 s for the playing one to end.
            long timeoutInMs = task.request.getQueueTimeoutInMs() > 5000 ? task.request.getQueueTimeoutInMs() : 5000;

            int size = mTasks.size();
            // Only a web-request head counts as playing; a scheduled or daily head leads to the
            // first branch, where the INT_SCHEDULE task simply takes the head.
            boolean hasPlaying = size >= 1 && mTasks.getFirst() instanceof WebRequestTask;
            WebRequestTask playing = hasPlaying ? (WebRequestTask) mTasks.getFirst() : null;
            EventScript.Behavior play_behavior = hasPlaying ? playing.request.getBehavior() : EventScript.Behavior.UNKNOWN;
            EventScript.Collision play_collision = hasPlaying ? playing.request.getCollision() : EventScript.Collision.UNKNOWN;
            // The playing request's duration has a floor of 10 s; it is used only for the
            // AT_LEAST_ONCE queue case.
            long play_duration = hasPlaying ? (playing.request.getDurationInMs() > 10000 ? playing.request.getDurationInMs() : 10000) : 0;

            // Nothing web-based playing: the stop message is posted before playTask, and the
            // INT_SCHEDULE type always ranks at least as high as any head, so the task lands at
            // index 0 and starts.
            if (!hasPlaying) {
                Log.i(TAG, "handleStartProgram(1): " + task.request);
                ScheduleInfo.Item schedule = getNewSchedule(task);
                WebRequestTask msgTask = new WebRequestTask(TASK_INT_SCHEDULE, task.isInit, task.request, task.program, schedule);
                long delay_end = schedule.getEndDate().getTime() - System.currentTimeMillis();
                sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
                playTask(msgTask);

            } else if (hasPlaying && (
                    behavior == EventScript.Behavior.EMERGENCY
                            || collision == EventScript.Collision.FORCE
                            || play_behavior == EventScript.Behavior.REPEAT
                            || play_behavior == EventScript.Behavior.AT_MOST_ONCE
                            || play_behavior == EventScript.Behavior.UNKNOWN
                            || (play_behavior == EventScript.Behavior.AT_LEAST_ONCE && !playing.isInit))) {
                // Interrupting case: an emergency or FORCE request, or a playing request that may
                // be cut short (REPEAT, AT_MOST_ONCE, UNKNOWN, or an AT_LEAST_ONCE replay).
                // playTask stops the old one and starts the new one.
                Log.i(TAG, "handleStartProgram(2): " + task.request);
                ScheduleInfo.Item schedule = getNewSchedule(task);
                WebRequestTask msgTask = new WebRequestTask(TASK_INT_SCHEDULE, task.isInit, task.request, task.program, schedule);
                long delay_end = schedule.getEndDate().getTime() - System.currentTimeMillis();
                sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
                playTask(msgTask);

                // The old request now sits at index 1; it is removed with its pending messages so
                // it neither resumes nor stops the new one later.
                mTasks.remove(playing);
                removeMessages(MSG_PLAY_PROGRAM, playing);
                removeMessages(MSG_STOP_PROGRAM, playing);

            } else if (hasPlaying && collision == EventScript.Collision.QUEUE
                    && play_behavior == EventScript.Behavior.EXACTLY_ONCE) {
                // QUEUE behind an EXACTLY_ONCE request: it must finish, so the new request waits
                // only if the remaining time is within the timeout. Example: 3 s left and a 5000
                // ms timeout queues it; 8 s left drops it.
                long now = System.currentTimeMillis();
                long left = playing.schedule.getEndDate().getTime() - now;

                if (left > timeoutInMs) {
                    Log.w(TAG, "handleStartProgram(3): Cancel! playingTaskLeft=" + left + ", " + task.request);
                    return;
                } else {
                    Log.i(TAG, "handleStartProgram(3): playingTaskLeft=" + left + ", " + task.request);
                }

                // Example: 3 s left and a 4 s duration give a window starting in 3 s and ending 15
                // s from now, because the duration is raised to 10 s and 2 s are added.
                ScheduleInfo.Item queueItem = getQueueSchedule(playing.schedule.getEndDate().getTime() - System.currentTimeMillis(), task);
                long delay_end = queueItem.getEndDate().getTime() - System.currentTimeMillis();

                WebRequestTask msgTask = new WebRequestTask(TASK_INT_SCHEDULE, task.isInit, task.request, task.program, queueItem);
                sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
                // Placed straight at index 1 with no play message: when the playing task's stop
                // fires, stopTask starts whatever is at index 1.
                mTasks.add(1, msgTask);

                LinkedList<Task> removeTasks = new LinkedList<Task>();
                // Any older web request waiting further back is dropped with its messages, so at
                // most one queued web request follows the playing one.
                for (int i = 2; i < mTasks.size(); ++i) {
                    if (mTasks.get(i) instanceof WebRequestTask) {
                        removeTasks.add(mTasks.get(i));
                    }
                }

                for (int i = 0; i < removeTasks.size(); ++i) {
                    Task add = removeTasks.get(i);
                    mTasks.remove(add);
                    removeMessages(MSG_PLAY_PROGRAM, add);
                    removeMessages(MSG_STOP_PROGRAM, add);
                }

            } else if (hasPlaying && collision == EventScript.Collision.QUEUE
                    && play_behavior == EventScript.Behavior.AT_LEAST_ONCE
                    && playing.isInit) {
                // QUEUE behind an initial AT_LEAST_ONCE request: its remaining time counts from
                // when its task was created plus its duration. Example: started 8 s ago with a 10
                // s duration leaves 2000 ms, within the 5000 ms floor.
                long now = System.currentTimeMillis();
                long left = (playing.timestamp + play_duration) - now;

                if (left > timeoutInMs) {
                    Log.w(TAG, "handleStartProgram(4): Cancel! playingTaskLeft=" + left + ", " + task.request);
                    return;
                } else {
                    Log.i(TAG, "handleStartProgram(4): playingTaskLeft=" + left + ", " + task.request);
                }

                // The playing request's stop is moved forward to end after its minimum run, making
                // room for the queued one; a negative left is treated by the Handler as no delay.
                removeMessages(MSG_STOP_PROGRAM, playing);
                sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, playing), left);

                // getPeriodSchedule raises a left below 1000 ms to 1000 ms, so the queued window
                // starts at least one second from now.
                ScheduleInfo.Item queueItem = getQueueSchedule(left, task);
                long delay_end = queueItem.getEndDate().getTime() - System.currentTimeMillis();

                WebRequestTask msgTask = new WebRequestTask(TASK_INT_SCHEDULE, task.isInit, task.request, task.program, queueItem);
                sendMessageDelayed(obtainMessage(MSG_STOP_PROGRAM, msgTask), delay_end);
                mTasks.add(1, msgTask);

                LinkedList<Task> removeTasks = new LinkedList<Task>();
                for (int i = 2; i < mTasks.size(); ++i) {
                    if (mTasks.get(i) instanceof WebRequestTask) {
                        removeTasks.add(mTasks.get(i));
                    }
                }

                for (int i = 0; i < removeTasks.size(); ++i) {
                    Task add = removeTasks.get(i);
                    mTasks.remove(add);
                    removeMessages(MSG_PLAY_PROGRAM, add);
                    removeMessages(MSG_STOP_PROGRAM, add);
                }
            } else if (hasPlaying && (
                    collision == EventScript.Collision.IGNORE
                            || collision == EventScript.Collision.UNKNOWN)) {
                // IGNORE and UNKNOWN collisions never disturb a playing web request.
                Log.w(TAG, "handleStartProgram(5): Cancel! " + task.request);
            } else {
                // Every other combination is dropped, such as a QUEUE request while an EMERGENCY
                // request plays.
                Log.w(TAG, "handleStartProgram(6): Cancel! " + task.request);
            }
        }

        /**
         * Window for a request that plays now: AT_MOST_ONCE and EXACTLY_ONCE get a short window of
         * their duration, every other behavior gets the whole of today. Example: duration 3000 ms
         * gives 12 s, after the 10 s floor and 2 s margin.
         */
        private ScheduleInfo.Item getNewSchedule(WebRequestTask task) {
            EventScript.Behavior behavior = task.request.getBehavior();
            ScheduleInfo.Item schedule;

            if (behavior == EventScript.Behavior.AT_MOST_ONCE
                    || behavior == EventScript.Behavior.EXACTLY_ONCE) {
                schedule = getPeriodSchedule(task.program.programID, task.schedule.name,
                        task.request.getDurationInMs());

            } else if (behavior == EventScript.Behavior.REPEAT
                    || behavior == EventScript.Behavior.AT_LEAST_ONCE
                    || behavior == EventScript.Behavior.UNKNOWN) {
                schedule = getDailySchedule(task.program.programID, task.schedule.name);

            } else {
                schedule = getDailySchedule(task.program.programID, task.schedule.name);

            }

            return schedule;
        }

        /**
         * Same choice as getNewSchedule, but the short window begins after the playing request's
         * remaining time; other behaviors still get all of today.
         */
        private ScheduleInfo.Item getQueueSchedule(long left, WebRequestTask task) {
            EventScript.Behavior behavior = task.request.getBehavior();
            ScheduleInfo.Item schedule;

            if (behavior == EventScript.Behavior.AT_MOST_ONCE
                    || behavior == EventScript.Behavior.EXACTLY_ONCE) {
                schedule = getPeriodSchedule(task.program.programID, task.schedule.name,
                        left, task.request.getDurationInMs());

            } else if (behavior == EventScript.Behavior.REPEAT
                    || behavior == EventScript.Behavior.AT_LEAST_ONCE
                    || behavior == EventScript.Behavior.UNKNOWN) {
                schedule = getDailySchedule(task.program.programID, task.schedule.name);

            } else {
                schedule = getDailySchedule(task.program.programID, task.schedule.name);

            }

            return schedule;
        }

        /**
         * Window from now for the request's duration, raised to at least 10 s and then lengthened
         * by 2 s. Example: 15000 ms gives an end 17 s from now.
         */
        private ScheduleInfo.Item getPeriodSchedule(String programID, String webCmdID, long durationInMs) {
            durationInMs = durationInMs < 10000 ? 10000 : durationInMs;
            durationInMs += 2000;

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.MILLISECOND, (int) durationInMs);

            return ScheduleInfo.Item.Builder.newInstance()
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setProgramID(programID)
                    .setName(webCmdID)
                    .setOrder(1)
                    .create();
        }

        /**
         * Starts after left (at least 1000 ms) and lasts the duration with the same 10 s floor and
         * 2 s margin. Example: left 500 and duration 20000 give start in 1 s and end in 23 s.
         */
        private ScheduleInfo.Item getPeriodSchedule(String programID, String webCmdID, long lefInMs, long durationInMs) {
            lefInMs = lefInMs > 1000 ? lefInMs : 1000;
            durationInMs = durationInMs < 10000 ? 10000 : durationInMs;
            durationInMs += 2000;

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            start.add(Calendar.MILLISECOND, (int) lefInMs);
            end.add(Calendar.MILLISECOND, (int) (lefInMs + durationInMs));

            return ScheduleInfo.Item.Builder.newInstance()
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setProgramID(programID)
                    .setName(webCmdID)
                    .setOrder(1)
                    .create();
        }

        /**
         * Today from 00:00:00.000 to 23:59:59.000; since the start is already past, the caller
         * plays at once and stops at the end of the day.
         */
        private ScheduleInfo.Item getDailySchedule(String programID, String webCmdID) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 0);

            return ScheduleInfo.Item.Builder.newInstance()
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setProgramID(programID)
                    .setName(webCmdID)
                    .setOrder(1)
                    .create();
        }

        /**
         * The same window one calendar day ahead; used to replay a repeating request the next day.
         */
        private ScheduleInfo.Item getTomorrowSchedule(String programID, String webCmdID) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            start.add(Calendar.DATE, 1);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            end.add(Calendar.DATE, 1);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 0);

            return ScheduleInfo.Item.Builder.newInstance()
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setProgramID(programID)
                    .setName(webCmdID)
                    .setOrder(1)
                    .create();
        }

        /**
         * The callback is told only when the partition rules let the request play now; a queued
         * request is reported later by handlePartitionQueue.
         */
        private void handleStartPartition(AtWebCommand.Request request) {
            if (mCallback != null && handlePartitionRequest(request)) {
                mCallback.onStartPartition(request);
            }
        }

        private void handleStopPartition(AtWebCommand.Request request) {
            if (mCallback != null && handlePartitionRequest(request)) {
                mCallback.onStopPartition(request);
            }
        }

        /**
         * Labels skip the partition queue and are passed on as soon as their message fires.
         */
        private void handleSetLabel(AtWebCommand.Request request) {
            Log.i(TAG, "handleSetLabel(): " + request);

            if (mCallback != null) {
                mCallback.onSetLabel(request);
            }
        }

        private void handlePlayMedia(AtWebCommand.Request request) {
            if (mCallback != null && handlePartitionRequest(request)) {
                mCallback.onPlayMedia(request);
            }
        }

        private void handlePlayWeb(AtWebCommand.Request request) {
            if (mCallback != null && handlePartitionRequest(request)) {
                mCallback.onPlayWeb(request);
            }
        }

        private void handlePlayStream(AtWebCommand.Request request) {
            if (mCallback != null && handlePartitionRequest(request)) {
                mCallback.onPlayStream(request);
            }
        }

        private void handlePlayYouTube(AtWebCommand.Request request) {
            if (mCallback != null && handlePartitionRequest(request)) {
                mCallback.onPlayYouTube(request);
            }
        }

        /**
         * Also skips the partition queue, unlike the playback commands.
         */
        private void handleControlPartition(AtWebCommand.Request request) {
            if (mCallback != null) {
                mCallback.onControlPartition(request);
            }
        }

        /**
         * Fired when a duration-limited partition request ends: the partition's list is emptied
         * and the callback is told to return that partition to its normal content.
         */
        private void handleResumePartition(AtWebCommand.Task task) {
            String partitionID = task.request.getPartitionID();
            Log.i(TAG, "handleResumePartition(): partitionID=" + partitionID);
            this.clearPartitionTasks(partitionID);
            if (mCallback != null) {
                mCallback.onResumePartition(partitionID);
            }
        }

        /**
         * Fired when the playing request of a partition ends and a queued one waits: the first
         * entry is dropped and the new first entry is dispatched by its action type.
         */
        private void handlePartitionQueue(AtWebCommand.Task task) {
            String partitionID = task.request.getPartitionID();
            LinkedList<AtWebCommand.Task> tasks = mPartitionMap.get(partitionID);

            if (tasks != null && tasks.size() > 0) {
                // With two entries this leaves only the queued one, which becomes the playing
                // entry; a list of one empties and nothing plays.
                tasks.removeFirst();
                if (tasks.size() <= 0) {
                    Log.i(TAG, "handlePartitionQueue(2): partitionID=" + partitionID + " Empty queue!");
                    return;
                }

                AtWebCommand.Task toPlay = tasks.getFirst();
                if (mCallback != null) {
                    Log.i(TAG, "handlePartitionQueue(2): partitionID=" + partitionID + " start " + toPlay.request);
                }
                if (mCallback == null) {
                    Log.w(TAG, "handlePartitionQueue(2): partitionID=" + partitionID + " cancel to start " + toPlay.request);

                } else if (toPlay.request.type == AtWebCommand.Action.START_PARTITION) {
                    mCallback.onStartPartition(toPlay.request);

                } else if (toPlay.request.type == AtWebCommand.Action.STOP_PARTITION) {
                    mCallback.onStopPartition(toPlay.request);

                } else if (toPlay.request.type == AtWebCommand.Action.PLAY_MEDIA) {
                    mCallback.onPlayMedia(toPlay.request);

                } else if (toPlay.request.type == AtWebCommand.Action.PLAY_WEB) {
                    mCallback.onPlayWeb(toPlay.request);

                } else if (toPlay.request.type == AtWebCommand.Action.PLAY_STREAM) {
                    mCallback.onPlayStream(toPlay.request);

                } else if (toPlay.request.type == AtWebCommand.Action.PLAY_YOUTUBE) {
                    mCallback.onPlayYouTube(toPlay.request);

                }

            } else {
                Log.w(TAG, "handlePartitionQueue(1): partitionID=" + partitionID + " Empty queue!");

            }
        }

        /**
         * Applies the behavior and collision rules to one partition's request and records it in
         * the partition list. Returns true when the caller should report it now and false when it
         * is dropped or will be started later by a queue message.
         */
        private boolean handlePartitionRequest(AtWebCommand.Request request) {
            String partitionID = request.getPartitionID();
            LinkedList<AtWebCommand.Task> tasks = mPartitionMap.get(partitionID);
            EventScript.Behavior behavior = request.getBehavior();
            EventScript.Collision collision = request.getCollision();
            // Same 5000 ms floor on the queue timeout as program requests.
            long timeoutInMs = request.getQueueTimeoutInMs() > 5000 ? request.getQueueTimeoutInMs() : 5000;
            boolean hasDuration = (behavior == EventScript.Behavior.AT_MOST_ONCE || behavior == EventScript.Behavior.EXACTLY_ONCE);
            boolean hasTask = tasks != null && tasks.size() > 0;

            AtWebCommand.Task playingTask = hasTask ? tasks.getFirst() : null;
            EventScript.Behavior play_behavior = hasTask ? playingTask.request.getBehavior() : null;

            // An empty partition plays the request at once; for AT_MOST_ONCE and EXACTLY_ONCE a
            // resume is posted for when its remaining duration runs out.
            if (!hasTask) {

                AtWebCommand.Task task = AtWebCommand.Task.Builder.newInstance()
                        .setTimestamp()
                        .setRequest(request)
                        .create();
                Log.i(TAG, "handlePartitionRequest(1): " + task);

                addPartitionTask(partitionID, task);
                if (hasDuration) {
                    sendMessageDelayed(obtainMessage(MSG_RESUME_PARTITION, task), task.getLeftDurationInMs());
                }
                return true;

            } else if (collision == EventScript.Collision.FORCE
                    || play_behavior == EventScript.Behavior.REPEAT
                    || play_behavior == EventScript.Behavior.AT_MOST_ONCE
                    || play_behavior == EventScript.Behavior.UNKNOWN) {

                // The same rules as program requests decide whether the playing partition request
                // may be cut short; FORCE always wins.
                AtWebCommand.Task task = AtWebCommand.Task.Builder.newInstance()
                        .setTimestamp()
                        .setRequest(request)
                        .create();
                Log.i(TAG, "handlePartitionRequest(2): " + task);

                // FORCE, or a playing request that may be interrupted, replaces the partition's
                // whole list, including a queued request. Pending queue and resume messages of the
                // old requests are removed.
                for (AtWebCommand.Task old : tasks) {
                    removeMessages(MSG_PLAY_PARTITION_QUEUE, old);
                    removeMessages(MSG_RESUME_PARTITION, old);
                }
                clearPartitionTasks(partitionID);
                addPartitionTask(partitionID, task);

                if (hasDuration) {
                    sendMessageDelayed(obtainMessage(MSG_RESUME_PARTITION, task), task.getLeftDurationInMs());
                }
                return true;

            } else if (collision == EventScript.Collision.QUEUE
                    && (play_behavior == EventScript.Behavior.EXACTLY_ONCE
                        || play_behavior == EventScript.Behavior.AT_LEAST_ONCE)) {

                // The remaining time comes from the task, so a request finishing within the
                // timeout is queued and one with more time left is dropped.
                long leftMs = playingTask.getLeftDurationInMs();
                if (leftMs > timeoutInMs) {
                    Log.w(TAG, "handlePartitionRequest(3): Cancel! playingTaskLeft=" + leftMs + ", " + request);
                    return false;

                } else {
                    // The queued request's timestamp is set to the playing one's end, or to now if
                    // that has passed, so its own duration counts from when it will start.
                    long timestamp = leftMs <= 0 ? System.currentTimeMillis() : playingTask.getLeftTimestamp();
                    AtWebCommand.Task task = AtWebCommand.Task.Builder.newInstance()
                            .setTimestamp(timestamp)
                            .setRequest(request)
                            .create();
                    Log.i(TAG, "handlePartitionRequest(3): " + task);

                    addPartitionTask(partitionID, task);
                    // The playing request's own queue and resume messages are dropped; the new
                    // queue message replaces them, so the partition goes straight to the next
                    // request instead of resuming in between.
                    removeMessages(MSG_PLAY_PARTITION_QUEUE, playingTask);
                    removeMessages(MSG_RESUME_PARTITION, playingTask);

                    // A non-positive remaining time becomes 10 ms, so the queue step still runs
                    // through the message loop.
                    sendMessageDelayed(obtainMessage(MSG_PLAY_PARTITION_QUEUE, task), leftMs <= 0 ? 10 : leftMs);
                    if (hasDuration) {
                        sendMessageDelayed(obtainMessage(MSG_RESUME_PARTITION, task), task.getLeftDurationInMs());
                    }
                    // False because the queued request is started later by the queue message, not
                    // now by the caller.
                    return false;

                }

            } else if (collision == EventScript.Collision.IGNORE
                    || collision == EventScript.Collision.UNKNOWN) {
                // IGNORE and UNKNOWN never disturb a busy partition.
                Log.w(TAG, "handlePartitionRequest(4): Cancel! " + request);
                return false;

            } else {
                Log.w(TAG, "handlePartitionRequest(5): Cancel! " + request);
                return false;

            }
        }

        /**
         * Keeps at most two entries per partition: the first add fills the playing slot, the
         * second the queue slot, and later adds replace the queued one. Example: [A, B] plus C
         * gives [A, C].
         */
        private void addPartitionTask(String partitionID, AtWebCommand.Task task) {
            if (partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "addPartitionTask(): Cancel! Empty partition ID!");
                return;
            }
            if (task == null) {
                Log.w(TAG, "addPartitionTask(): Cancel! Empty partition task!");
                return;
            }

            LinkedList<AtWebCommand.Task> tasks = mPartitionMap.get(partitionID);
            if (tasks == null) {
                tasks = new LinkedList<>();
                mPartitionMap.put(partitionID, tasks);
            }

            if (tasks.size() < 2) {
                tasks.add(task);
            } else {
                tasks.set(1, task);
            }
        }

        /**
         * Leaves the partition with an empty list, creating it if it was missing; pending messages
         * are not touched here.
         */
        private void clearPartitionTasks(String partitionID) {
            if (partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "clearPartitionTasks(): Cancel! Empty partition ID!");
                return;
            }

            LinkedList<AtWebCommand.Task> tasks = mPartitionMap.get(partitionID);
            if (tasks == null) {
                tasks = new LinkedList<>();
                mPartitionMap.put(partitionID, tasks);
            }

            tasks.clear();
        }

        private void handleUpdate(RssData.Item data) {
            if (mCallback != null) {
                mCallback.onUpdate(data);
            }
        }

        /**
         * Delivered once after the delay set by setupTouchTimeout, with that delay as its value.
         */
        private void handleSetupTouchTimeout(long timeoutInMs) {
            Log.i(TAG, "handleSetupTouchTimeout(): " + timeoutInMs);
            if (mCallback != null) {
                mCallback.onTouchTimeout(timeoutInMs);
            }
        }

        /*************** *************** Private Classes *************** ***************/

        private class Task implements Comparable<Task> {
            /**
             * Priority of the task; see the TASK_ constants and compareTo.
             */
            protected final int type;
            /**
             * Set when the object is built, so it marks when a web task was created; the
             * AT_LEAST_ONCE queue case measures the minimum run from it.
             */
            protected final long timestamp = System.currentTimeMillis();
            protected final ProgramInfo program;
            protected final ScheduleInfo.Item schedule;

            private Task(int type, ProgramInfo program, ScheduleInfo.Item schedule) {
                this.type = type;
                this.program = program;
                this.schedule = schedule;
            }

            protected boolean isTaskDaily() {
                return type == TASK_DAILY;
            }

            protected boolean isTaskSchedule() {
                return type == TASK_SCHEDULE || type == TASK_INT_SCHEDULE;
            }

            protected String getTypeDescription() {
                return type == TASK_DAILY ? "DAILY"
                        : (type == TASK_SCHEDULE ? "SCHEDULE"
                        : (type == TASK_INT_SCHEDULE ? "INT_SCHEDULE" : "UNKNOWN"));
            }

            /**
             * Positive when this task outranks the other; a tie gives 0, which playTask treats as
             * outranking so the newer task goes first.
             */
            @Override
            public int compareTo(Task another) {
                return this.type - another.type;
            }

            @Override
            public String toString() {
                return program.programID + "@" + this.getTypeDescription();
            }
        }

        /**
         * A program task that also carries its web request; identity still decides equality, so
         * each copy made for a replay or queue is a separate entry.
         */
        private class WebRequestTask extends Task {

            /**
             * True for a task from a direct start request, false for the next-day replay that
             * stopTask makes; only initial AT_LEAST_ONCE requests resist interruption.
             */
            protected final boolean isInit;
            protected final AtWebCommand.Request request;

            private WebRequestTask(int type, boolean init, AtWebCommand.Request request, ProgramInfo p, ScheduleInfo.Item s) {
                super(type, p, s);
                this.isInit = init;
                this.request = request;
            }
        }
    }

    /**
     * Receives every due event on the main thread; the handler calls these methods only while
     * holding a non-null callback.
     */
    public interface Callback {

        void onPlayProgram(ScheduleInfo.Item schedule, ProgramInfo program);
        void onStopProgram(ScheduleInfo.Item schedule, ProgramInfo program);
        void onNoProgram();

        /**
         * Called just before the schedule-and-program overload when the starting task came from a
         * web request.
         */
        void onPlayProgram(AtWebCommand.Request request);
        void onStopPartition(AtWebCommand.Request request);
        void onPlayMedia(AtWebCommand.Request request);
        void onPlayWeb(AtWebCommand.Request request);
        void onPlayStream(AtWebCommand.Request request);
        void onPlayYouTube(AtWebCommand.Request request);
        void onSetLabel(AtWebCommand.Request request);
        void onControlPartition(AtWebCommand.Request request);
        void onStartPartition(AtWebCommand.Request request);
        /**
         * Carries only the partition ID, after that partition's list has been emptied.
         */
        void onResumePartition(String partitionID);

        void onTouchTimeout(long timeoutInMs);
        void onSetup(KioskSetup setup);

        void onUpdate(RssData.Item data);

        void onDeviceSleep();
        void onDeviceWakeUp();

        void onStartUploadPlayLogs();
        void onStartUploadTouchLogs();
        void onStopUploadPlayLogs();
        void onStopUploadTouchLogs();
    }
}
