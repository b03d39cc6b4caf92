/*
 * Shows an initialization page that runs an escape two seconds after it is selected. The escape
 * backs up or restores the stored client ID, then routes the host to client setup or to
 * init-ready, depending on the setup phase. While selected, the page also registers a licence
 * callback; a valid or invalid result schedules the same routing, or a licence-fail notice, one
 * second later. onPageSelected and onPageLeft drive the escape through its finish flag, and
 * onResume only re-arms it while the flag is clear. The host reaches the page through
 * PageActionListener and receives results through ActionListener.
 */
package com.telvolia.iServices.PSClient.page.init;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.MainActivity;
import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.view.AtToast;

import imm.utils.AtLicense;

public class InitializationFragment extends Fragment implements MainActivity.PageActionListener {
    private static final MLog Log = new MLog(true);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private final Handler mHandler;
    private final EscapeRunnable mEscapeRunnable;
    /**
     * Wait before the escape runs, in milliseconds, counted from page selection or from each
     * resume.
     */
    private final long mEscapeDelay = 2000L;

    /**
     * Single instances, so removeCallbacks can cancel a pending licence route before a new one is
     * posted.
     */
    private final LicenseFailTask mLicenseFailTask = new LicenseFailTask();
    private final LicenseReadyTask mLicenseReadyTask = new LicenseReadyTask();

    private ActionListener mListener;

    public InitializationFragment() {
        mHandler = new Handler();
        mEscapeRunnable = new EscapeRunnable();
    }

    public static InitializationFragment newInstance() {
        InitializationFragment fragment = new InitializationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_initialization, container, false);
        initViewIDs(rootView);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag starts true, so resuming before the page has ever been selected posts nothing.
        // The earlier post is removed so that only one escape is ever pending.
        if(!mEscapeRunnable.isFinish()) {
            mHandler.removeCallbacks(mEscapeRunnable);
            mHandler.postDelayed(mEscapeRunnable, mEscapeDelay);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The finish flag is left alone, so a page stopped before its escape ran re-arms a full
        // two seconds on the next resume.
        mHandler.removeCallbacks(mEscapeRunnable);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reports every key event as not handled by this page.
        return false;
    }

    @Override
    public void onPageLeft() {
        // Setting finish first keeps a later onResume from re-arming the escape. The licence
        // callback is also detached so no more results route from this page.
        mEscapeRunnable.setFinish(true);
        mHandler.removeCallbacks(mEscapeRunnable);
        AtLicense.getInstance().setCallback(null);
    }

    @Override
    public void onPageSelected() {
        // Clears the flag and starts a fresh two-second wait, dropping any escape already queued.
        mEscapeRunnable.setFinish(false);
        mHandler.removeCallbacks(mEscapeRunnable);
        mHandler.postDelayed(mEscapeRunnable, mEscapeDelay);
        // The server's answer on a kept licence file may route before the escape does.
        AtLicense.getInstance().setCallback(new LicenseVerificationTask());
    }

    @Override
    public boolean onBackPressed() {
        // Reports every back press as handled.
        return true;
    }

    public void setActionListener(ActionListener l) {
        mListener = l;
    }

    private void setToLicenseFail() {
        // Cancelling both tasks means only the latest licence outcome runs. If ready is followed
        // by fail within one second, only the fail route fires.
        mHandler.removeCallbacks(mLicenseFailTask);
        mHandler.removeCallbacks(mLicenseReadyTask);
        mHandler.postDelayed(mLicenseFailTask, 1000L);
    }

    private void setToLicenseReady() {
        mHandler.removeCallbacks(mLicenseFailTask);
        mHandler.removeCallbacks(mLicenseReadyTask);
        mHandler.postDelayed(mLicenseReadyTask, 1000L);
    }

    private void showToastMessage(final String message) {
        // Posted through mHandler, so the toast is shown from the handler's queue rather than from
        // the calling thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "showToastMessage(): "+message);
                AtToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void initViewIDs(View rootView) {
    }

    private void initViews() {
    }

    private class EscapeRunnable implements Runnable {
        private boolean bFinish = true;
        private boolean bWaitToRestore = true;
        public EscapeRunnable() {

        }

        @Override
        public void run() {
            // Marked finished before any routing, so a resume after this point does not run the
            // escape a second time.
            bFinish = true;
            //Restore BackupClientID

            String backupClientID = AppPreference.fetchBackupClientID();
            // An empty backup makes a backup from the current client ID and skips any restore. A
            // non-empty backup is copied back as the client ID, but only during the first setup
            // phase.
            if(backupClientID.isEmpty()) {
                Log.i(TAG, "EscapeRunnable.run(): Backup client ID! " + backupClientID);
                AppPreference.backupClientID();
            } else {
                if(AppPreference.isSetupPhase1st()) {
                    Log.i(TAG, "EscapeRunnable.run(): Restore client ID " + backupClientID);
                    AppPreference.setClientID(backupClientID);
                }
            }

            // The returned instance is discarded; only the call itself takes place.
            AtLicense.getInstance();
            if(mListener == null) {
                Log.w(TAG, "EscapeRunnable.run(): Null listener!");
            } else {
                //Go To Setting Client Page
                if(AppPreference.isSetupPhase1st()) {
                    Log.d(TAG, "EscapeRunnable.run(): GotoSetupClient!");
                    mListener.onGotoSetupClient();
                } else {
                    //Go To Menu Setting Page
                    Log.d(TAG, "EscapeRunnable.run(): InitReady!");
                    mListener.onInitReady();
                }
            }
        }

        public void setFinish(boolean b) {
            bFinish = b;
        }

        public boolean isFinish() {
            return bFinish;
        }
    }

    private class LicenseFailTask implements Runnable {
        @Override
        public void run() {
            if(mListener != null) {
                mListener.onLicenceFail();
            }
        }
    }

    /**
     * Routes like the escape does, but without touching the client ID backup.
     */
    private class LicenseReadyTask implements Runnable {
        @Override
        public void run() {
            if(mListener == null) {
                Log.w(TAG, "LicenseReadyTask.run(): Null listener!");
            } else {
                if(AppPreference.isSetupPhase1st()) {
                    mListener.onGotoSetupClient();
                } else {
                    mListener.onInitReady();
                }
            }
        }
    }

    /**
     * On a valid or invalid licence, and on every exception, it detaches itself, so no further
     * events reach it after a final result.
     */
    private class LicenseActivationTask implements AtLicense.Callback {
        private final String TAG = "InitializationFragment." + getClass().getSimpleName() + "@"
                + Integer.toHexString(hashCode());
        @Override
        public void onProductIDExporting() {
            //Do Nothing!
        }
        @Override
        public void onProductIDExported(String s) {
            //Do Nothing!
        }
        @Override
        public void onLicenseValidating() {
            //Do Nothing!
        }
        @Override
        public void onLicenseValid() {
            Log.i(TAG, "onLicenseValid()");
            showToastMessage(getString(R.string.imm_licence_config_message_0003));

            setToLicenseReady();

            AtLicense client = AtLicense.getInstance();
            client.setCallback(null);
        }
        @Override
        public void onLicenseInValid(AtLicense.Response.Message message) {
            Log.i(TAG, "onLicenseInValid(): " +message);
            showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + message.getDescription());

            setToLicenseFail();

            AtLicense client = AtLicense.getInstance();
            client.setCallback(null);
            // An invalid result also clears the stored client licence.
            AppPreference.setClientLicense(null);
        }
        @Override
        public void onLicenseFileImporting() {
            //Do Nothing!
        }
        @Override
        public void onLicenseFileImported(String s) {
            //Do Nothing!
        }
        @Override
        public void onDownloadData(int i) {
            //Do Nothing!
        }
        @Override
        public void onException(AtLicense.Response.Exception exception, String s) {
            Log.w(TAG, "onException(): " +exception + ", "+s);
            // Only HTTP and download errors show a message and schedule the fail route. Other
            // exceptions just detach the callback.
            if(exception == AtLicense.Response.Exception.HTTP_ERROR) {
                //IF HTTP_ERROR SHOW MESSAGE
                showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + s);
                setToLicenseFail();
            } else if(exception == AtLicense.Response.Exception.DOWNLOAD_ERROR) {
                //IF DOWNLOAD ERROR SHOW MESSAGE
                showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + s);
                setToLicenseFail();
            }

            AtLicense client = AtLicense.getInstance();
            client.setCallback(null);
        }
    }

    /**
     * Does not detach itself; onPageLeft does that. Exceptions are ignored, so the escape still
     * routes the page.
     */
    private class LicenseVerificationTask implements AtLicense.Callback {
        private final String TAG = "InitializationFragment." + getClass().getSimpleName() + "@"
                + Integer.toHexString(hashCode());
        @Override
        public void onProductIDExporting() {
            //Do Nothing!
        }
        @Override
        public void onProductIDExported(String s) {
            //Do Nothing!
        }
        @Override
        public void onLicenseValidating() {
            //Do Nothing!
        }
        @Override
        public void onLicenseValid() {
            Log.i(TAG, "onLicenseValid()");
            setToLicenseReady();
        }
        @Override
        public void onLicenseInValid(AtLicense.Response.Message message) {
            Log.i(TAG, "onLicenseInValid(): " +message);
            showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + message.getDescription());
            setToLicenseFail();
        }
        @Override
        public void onLicenseFileImporting() {
            //Do Nothing!
        }
        @Override
        public void onLicenseFileImported(String s) {
            //Do Nothing!
        }
        @Override
        public void onDownloadData(int i) {
            //Do Nothing!
        }
        @Override
        public void onException(AtLicense.Response.Exception exception, String s) {
            //Do Nothing!
        }
    }

    /**
     * onInitReady and onGotoSetupClient can come from either the escape or a licence result.
     * onLicenceFail comes one second after an invalid or failed licence check.
     */
    public interface ActionListener {
        void onInitReady();
        void onGotoSetupLicense();
        void onGotoSetupClient();
        void onLicenceFail();
    }
}
