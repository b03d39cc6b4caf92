/*
 * Runs a queue of install requests one at a time, with every queue change and listener callback on
 * the main looper. The append methods check each request and post it as a Task, and start() fires
 * onActionStart and then picks the first task 100 ms later. The host starts the real installer in
 * onStartInstaller and reports back through onActivityResult (package installer) or
 * onPSAdminResult (PS admin). Each report fires onFinishInstaller and picks the next task after
 * 100 ms, and onActionFinish fires once the queue is empty. stop() drops pending work and clears
 * the queue.
 */
package com.telvolia.iServices.PSClient.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvolia.iServices.PSClient.utils.MLog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class SilentInstallationHandler implements ISilentInstallationHandler {

    private static final MLog Log = new MLog(true);

    /**
     * The identity hash in the tag lets log lines from different handler instances be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    /**
     * Every public call is forwarded to this inner handler, which owns the queue and the current
     * task.
     */
    private final ISilentInstallationHandler mActionHandler;
    /**
     * May be null; each callback site checks it first, so set it before start() to receive
     * onActionStart.
     */
    private ActionListener mActionListener = null;

    /**
     * Request codes for the package-installer path; onActivityResult forwards only these two to
     * the queue.
     */
    public static final int REQUEST_INSTALL_PACKAGE = 2000;
    public static final int REQUEST_UNINSTALL_PACKAGE = 2001;

    /**
     * Request codes for the PS admin path, whose completion arrives through onPSAdminResult rather
     * than an activity result.
     */
    public static final int REQUEST_PS_ADMIN_INSTALL = 2100;
    public static final int REQUEST_PS_ADMIN_UNINSTALL = 2101;

    /**
     * Tells install tasks apart by the file name their path ends with; name is the matched suffix,
     * and OTHER and NA are fallbacks that are never tested as suffixes.
     */
    public enum Install {
        PS_CLIENT("PSClient.apk"),
        PS_SERVICE("PSService.apk"),
        YOUTUBE("youtube.apk"),
        OTHER(""),
        NA("");

        Install(String name) {
            this.name = name;
        }

        public final String name;
    }

    public static class Task {
        public final int request;
        public final String action;
        public final Install install;

        private static Task createInstall(String action) {
            return new Task(REQUEST_INSTALL_PACKAGE, action);
        }

        private static Task createPSAdminInstall(String param) {
            return new Task(REQUEST_PS_ADMIN_INSTALL, param);
        }

        /**
         * A null action is stored as "" so endsWith never sees null. For request 2000,
         * "/sdcard/PSService.apk" gives PS_SERVICE and "/sdcard/app.apk" gives OTHER; PS admin
         * requests always give OTHER, and any other request gives NA.
         */
        private Task(int request, String action) {
            this.request = request;
            this.action = (action == null) ? "" : action;

            if (request == REQUEST_INSTALL_PACKAGE) {
                // Suffixes are tested in order and the first match wins.
                install = this.action.endsWith(Install.PS_CLIENT.name) ? Install.PS_CLIENT :
                        this.action.endsWith(Install.PS_SERVICE.name) ? Install.PS_SERVICE :
                                this.action.endsWith(Install.YOUTUBE.name) ? Install.YOUTUBE :
                                        Install.OTHER;

            } else if (request == REQUEST_PS_ADMIN_INSTALL) {
                install = Install.OTHER;

            } else {
                install = Install.NA;
            }
        }

        /**
         * V1 means the package installer with activity result code 2000; V2 means the PS admin
         * path.
         */
        public boolean isInstallationV1() {
            return request == REQUEST_INSTALL_PACKAGE;
        }

        public boolean isInstallationV2() {
            return request == REQUEST_PS_ADMIN_INSTALL;
        }

        @Override
        public String toString() {
            return "SilentInstallationHandler.Task@" + Integer.toHexString(hashCode()) + "{" +
                    "request=" + request +
                    ", action=" + action +
                    ", install=" + install +
                    '}';
        }
    }

    /**
     * Per run: onActionStart once per start(), then onStartInstaller for each dequeued task,
     * onFinishInstaller only when a matching result call arrives, and onActionFinish when the
     * queue runs dry or on stop().
     */
    public interface ActionListener {
        void onActionStart();

        void onStartInstaller(Task task);

        void onFinishInstaller(Task task);

        void onActionFinish();
    }

    public SilentInstallationHandler() {
        mActionHandler = new ActionHandler();
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public void appendInstall(String action) {
        mActionHandler.appendInstall(action);
    }

    @Override
    public void appendInstall(List<String> actionList) {
        mActionHandler.appendInstall(actionList);
    }

    @Override
    public void appendPSAdminInstall(String action) {
        mActionHandler.appendPSAdminInstall(action);
    }

    @Override
    public void appendPSAdminInstall(List<String> actionList) {
        mActionHandler.appendPSAdminInstall(actionList);
    }

    @Override
    public void start() {
        mActionHandler.start();
    }

    @Override
    public void stop() {
        mActionHandler.stop();
    }

    /**
     * Codes other than install or uninstall return false so the caller can handle them itself.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_INSTALL_PACKAGE:
            case REQUEST_UNINSTALL_PACKAGE:
                return mActionHandler.onActivityResult(requestCode, resultCode, data);

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onPSAdminResult() {
        return mActionHandler.onPSAdminResult();
    }

    /**
     * Bound to the main looper, so the task queue is only changed inside handleMessage, whatever
     * thread calls the append, start or stop methods.
     */
    private class ActionHandler extends Handler implements ISilentInstallationHandler {

        private static final int ACTION_START = 1000;
        private static final int APPEND_INSTALLATION = 1100;
        private static final int START_TASK = 1200;
        private static final int CLEAR_TASK = 1201;

        public ActionHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // An APPEND_INSTALLATION message whose obj is not a Task, and any unknown code, is
            // ignored.
            super.handleMessage(msg);

            if (msg.what == ACTION_START) {
                handleActionStart();

            } else if (msg.what == APPEND_INSTALLATION && msg.obj instanceof Task) {
                handleAppendInstallation((Task) msg.obj);

            } else if (msg.what == START_TASK) {
                handleStartTask();

            } else if (msg.what == CLEAR_TASK) {
                handleClearTask();
            }
        }

        @Override
        public void appendInstall(String action) {
            if (action == null) {
                Log.w(TAG, "appendInstall(): Invalid path!");
                return;
            }

            // Checked on the caller's thread when appended: a missing path or a directory is
            // logged and dropped.
            File fInstall = new File(action);
            if (fInstall.isFile() && fInstall.exists()) {
                Log.i(TAG, "appendInstall(): " + action);
                // Queued through a message, so the add runs on the main looper in the order of the
                // calls.
                obtainMessage(APPEND_INSTALLATION, Task.createInstall(action)).sendToTarget();

            } else {
                Log.w(TAG, "appendInstall(): Invalid file! " + action);
            }
        }

        @Override
        public void appendInstall(List<String> actionList) {
            if (actionList == null || actionList.isEmpty()) {
                Log.w(TAG, "appendInstall(): Empty path list!");
                return;
            }

            // Each path is checked on its own, so an invalid entry is skipped without stopping the
            // rest.
            for (String action : actionList) {
                appendInstall(action);
            }
        }

        @Override
        public void appendPSAdminInstall(String action) {
            // PS admin actions are not checked as files; any non-empty string is queued.
            if (action == null || action.isEmpty()) {
                Log.w(TAG, "appendPSAdminInstall(): Invalid request!");
                return;
            }

            Log.i(TAG, "appendPSAdminInstall(): " + action);
            obtainMessage(APPEND_INSTALLATION, Task.createPSAdminInstall(action)).sendToTarget();
        }

        @Override
        public void appendPSAdminInstall(List<String> actionList) {
            if (actionList == null || actionList.isEmpty()) {
                Log.w(TAG, "appendPSAdminInstall(): Empty reqTasks!");
                return;
            }

            for (String action : actionList) {
                appendPSAdminInstall(action);
            }
        }

        @Override
        public void start() {
            Log.i(TAG, "start(): ");
            // Appends posted before start() are handled before ACTION_START. The 100 ms delay on
            // START_TASK also lets appends posted just after start() join the queue before the
            // first task is picked. The removal keeps repeated start() calls from stacking
            // START_TASK messages.
            obtainMessage(ACTION_START).sendToTarget();
            removeMessages(START_TASK);
            sendMessageDelayed(obtainMessage(START_TASK), 100);
        }

        @Override
        public void stop() {
            Log.w(TAG, "stop(): ");
            // Drops every pending message, including appends not yet handled, a pending START_TASK
            // and the PS admin timeout. CLEAR_TASK then empties the queue and reports
            // onActionFinish.
            removeCallbacksAndMessages(null);
            obtainMessage(CLEAR_TASK).sendToTarget();
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a result with code 2000 finishes the current task; any other code, or no
            // current task, is just logged. Either way the next task is scheduled.
            if (requestCode == REQUEST_INSTALL_PACKAGE && mInstallTask != null) {
                Log.i(TAG, "onActivityResult(): finish " + mInstallTask);
                if (mActionListener != null) {
                    mActionListener.onFinishInstaller(mInstallTask);
                }
                mInstallTask = null;

            } else {
                Log.i(TAG, "onActivityResult(): " + "requestCode=" + requestCode + ", " +
                        "resultCode=" + resultCode + ", data=" + data);
            }

            // Replacing any pending START_TASK keeps exactly one scheduled; the method always
            // reports the result as handled.
            removeMessages(START_TASK);
            sendMessageDelayed(obtainMessage(START_TASK), 100);
            return true;
        }

        @Override
        public boolean onPSAdminResult() {
            // Only a current PS admin task is finished here. The reschedule below happens in every
            // case and also replaces the 120-second timeout set when the task started.
            if (mInstallTask != null && (mInstallTask.request == REQUEST_PS_ADMIN_INSTALL ||
                    mInstallTask.request == REQUEST_PS_ADMIN_UNINSTALL)) {
                Log.i(TAG, "onPSAdminResult(): finish " + mInstallTask);
                if (mActionListener != null) {
                    mActionListener.onFinishInstaller(mInstallTask);
                }
                mInstallTask = null;
            }

            removeMessages(START_TASK);
            sendMessageDelayed(obtainMessage(START_TASK), 100);
            return true;
        }

        private void handleActionStart() {
            Log.i(TAG, "handleActionStart():");
            if (mActionListener != null) {
                mActionListener.onActionStart();
            }
        }

        private void handleAppendInstallation(Task task) {
            mTasks.add(task);
        }

        private void handleStartTask() {
            // Runs on each START_TASK with nothing queued, for example 100 ms after the last
            // task's result, so onActionFinish can fire more than once.
            if (mTasks.isEmpty()) {
                Log.w(TAG, "handleStartTask(): Task was empty!");
                if (mActionListener != null) {
                    mActionListener.onActionFinish();
                }

            } else {
                // removeFirst gives first-in, first-out order of the append calls.
                mInstallTask = mTasks.removeFirst();
                if (mInstallTask.isInstallationV2()) {
                    // Prepare a timeout for moving to the next task.
                    removeMessages(START_TASK);
                    // 120 000 ms. If no onPSAdminResult arrives in that time, START_TASK moves to
                    // the next task without calling onFinishInstaller for this one.
                    sendMessageDelayed(obtainMessage(START_TASK), 1000 * 120);
                }

                // With no listener the task is still dequeued and becomes current, but nothing is
                // started for it.
                if (mActionListener != null) {
                    Log.i(TAG, "handleStartTask(): " + mInstallTask);
                    mActionListener.onStartInstaller(mInstallTask);
                }
            }
        }

        /**
         * Discards the queue and the current task without onFinishInstaller for either.
         */
        private void handleClearTask() {
            Log.w(TAG, "handleClearTask():");
            mTasks.clear();
            mInstallTask = null;
            if (mActionListener != null) {
                mActionListener.onActionFinish();
            }
        }

        /**
         * Pending tasks in arrival order; mInstallTask is the task awaiting its result, or null.
         */
        private final LinkedList<Task> mTasks = new LinkedList<>();
        private Task mInstallTask;
    }
}
