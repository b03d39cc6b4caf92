package com.telvolia.iServices.PSClient.page.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;

public class HomeFragment extends Fragment {
    private static final MLog Log = new MLog(true);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private static final String ARG_HOME_DELAY = "arg_home_delay";
    private static final long ARG_HOME_DELAY_2000_MS = 2000L;

    private long mDelay = ARG_HOME_DELAY_2000_MS;

    private static final int ENTRY_CLICK_COUNTER = 10;

    private static final long ENTRY_CLICK_TIMEOUT = 10000L;

    private final Handler mHandler = new Handler();

    private final Runnable mEscapeRunnable = new EscapeRunnable();

    private final ClickListener mClickListener = new ClickListener();

    private ActionListener mListener;

    public HomeFragment() {

    }

    public static HomeFragment newInstance(long delay) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        // A zero or negative delay falls back to the default, so newInstance(0) or newInstance(-5)
        // both give 2000 ms.
        args.putLong(ARG_HOME_DELAY, delay <=0L ? ARG_HOME_DELAY_2000_MS: delay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Uses the 2000 ms default when the key is absent, so mDelay is never left unset.
            mDelay = getArguments().getLong(ARG_HOME_DELAY, ARG_HOME_DELAY_2000_MS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViewIDs(rootView);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The escape is reposted on every resume, so a page returning from the background waits a
        // full mDelay again.
        mHandler.postDelayed(mEscapeRunnable, mDelay);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending escape so onShowEnd is not fired while the page is not visible.
        mHandler.removeCallbacks(mEscapeRunnable);
    }

    @Override
    public void onDestroyView() {
        // Closes any open password dialog before the view goes, so it does not outlive the page.
        mClickListener.dismissQueryPassword();
        super.onDestroyView();
    }

    public void setActionListener(ActionListener l) {
        mListener = l;
    }

    private void initViewIDs(View rootView) {
        homeCopyRight = rootView.findViewById(R.id.homeCopyRight);
    }

    private View homeCopyRight;

    private void initViews() {
        homeCopyRight.setOnClickListener(mClickListener);
    }

    /**
     * Holds the click-counting state and the open dialog with its password field across clicks.
     */
    private class ClickListener implements View.OnClickListener {
        private final EntryCounterRunnable mEntryCounterRunnable = new EntryCounterRunnable(ENTRY_CLICK_COUNTER);

        private AlertDialog mQueryPswDialog;
        private EditText mPassword;

        @Override
        public void onClick(View v) {
            int i = v.getId();
            if(i== R.id.homeCopyRight) {
                clickCopyRight();
            }

        }

        // Repeated clicks within the timeout open the engineering password dialog
        private void clickCopyRight() {
            // Each click pushes both timers out to ten seconds from now. If ten seconds pass with
            // no click, the counter resets and the escape fires, so nine taps and then a pause
            // lead to onShowEnd.
            mHandler.removeCallbacks(mEscapeRunnable);
            mHandler.postDelayed(mEscapeRunnable, ENTRY_CLICK_TIMEOUT);
            mHandler.removeCallbacks(mEntryCounterRunnable);
            mHandler.postDelayed(mEntryCounterRunnable, ENTRY_CLICK_TIMEOUT);
            mEntryCounterRunnable.increase();

            // Returns on taps one to nine. The dialog only opens once the count reaches ten.
            if(!mEntryCounterRunnable.isReady())
                return;

            // Both timers are cancelled so the page stays while the dialog is open. The counter is
            // reset so the next unlock needs ten new taps.
            mHandler.removeCallbacks(mEscapeRunnable);
            mHandler.removeCallbacks(mEntryCounterRunnable);
            mEntryCounterRunnable.reset();

            // Closes an earlier dialog before its reference is replaced.
            dismissQueryPassword();
            mQueryPswDialog = queryPassword();
            // Looked up after queryPassword has shown the dialog, because its content view is only
            // created when the dialog is shown.
            mPassword = (EditText)mQueryPswDialog.findViewById(R.id.editTextPassword);
        }

        private AlertDialog queryPassword() {
            AlertDialog mQueryPswDialog = new AlertDialog.Builder(getContext()).create();
            QueryPasswordListener mQueryPswListener = new QueryPasswordListener();
            mQueryPswDialog.setView(getLayoutInflater().inflate(R.layout.dialog_input_password, null));
            mQueryPswDialog.setIcon(R.mipmap.ic_launcher);
            mQueryPswDialog.setTitle(R.string.engineering_dialog_title);
            mQueryPswDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.engineering_dialog_button_confirm), mQueryPswListener);
            mQueryPswDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.engineering_dialog_button_cancel), mQueryPswListener);
            // Back and outside taps cannot close the dialog, so the page only ends through one of
            // the two buttons.
            mQueryPswDialog.setCancelable(false);
            // The window is shown without focus and given the activity's system UI visibility
            // flags. It is then made focusable again so the password field can take input.
            mQueryPswDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mQueryPswDialog.show();
            mQueryPswDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            mQueryPswDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            return mQueryPswDialog;
        }

        private void dismissQueryPassword() {
            // Does nothing when no dialog has been opened yet.
            if(mQueryPswDialog == null) return;
            mQueryPswDialog.dismiss();
            mPassword = null;
        }

        private class QueryPasswordListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, the buttons do nothing here, and no onShowEnd is sent.
                if(mListener==null) return;

                if(which== AlertDialog.BUTTON_POSITIVE) {
                    String engineeringPsw = AppPreference.getEngineeringPsw();
                    String d = mPassword.getText().toString();
                    // The match is exact and case-sensitive. On a mismatch only onShowEnd follows,
                    // so engineering stays off.
                    if((engineeringPsw.equals(d))) {
                        mListener.onEnableEngineering();
                    }
                    mListener.onShowEnd();
                } else if(which== AlertDialog.BUTTON_NEGATIVE) {
                    mListener.onShowEnd();
                }
            }
        }
    }

    /**
     * Counts taps toward a target. run() is posted as the expiry timer and resets the count when
     * it fires.
     */
    private class EntryCounterRunnable implements Runnable {
        private int mCounter = 0;
        private final int mTarget;
        public EntryCounterRunnable(int target) {
            mTarget = target;
        }
        @Override
        public void run() {
            reset();
        }
        public int increase() {
            return ++mCounter;
        }
        public boolean isReady() {
            // Uses >= so a count past the target still counts as ready.
            return mCounter>=mTarget;
        }
        public void reset() { mCounter = 0; }
    }

    private class EscapeRunnable implements Runnable {
        public EscapeRunnable() {

        }

        @Override
        public void run() {
            if(mListener != null) {
                mListener.onShowEnd();
            }
        }
    }

    /**
     * onShowEnd can come from the timeout, from Cancel, or after a password check.
     * onEnableEngineering only comes right before onShowEnd.
     */
    public interface ActionListener {
        void onShowEnd();
        void onEnableEngineering();
    }
}
