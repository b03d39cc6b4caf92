/*
 * Lets the user enter a licence key in four fields, or move licence data to and from external
 * storage, and reports the outcome to a host through ActionListener. On confirm, the fields are
 * joined, saved through AppPreference and handed to the AtLicense singleton for on-line
 * activation. Import and export run on worker threads against a DigitalSignage/License path under
 * the external storage root. Each operation registers its own AtLicense.Callback on the shared
 * singleton, and every code path here that ends an operation sets it back to null. Toasts and the
 * delayed host notifications go through mHandler, so the host and the views are only touched on
 * that handler's thread or in UI event handlers.
 */
package com.telvolia.iServices.PSClient.page.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.view.AtEditText;
import com.telvolia.iServices.PSClient.view.AtToast;
import com.telvolia.iServices.PSClient.view.ImeKeyMonitor;

import imm.utils.AndroidUtil;
import imm.utils.AtLicense;

import java.io.File;

public class ImmLicenceConfigFragment extends Fragment
        implements TransformerFragment.PageActionListener {

    private static final MLog Log = new MLog(true);

    /**
     * Characters per key field. Reaching it moves focus to the next field, and confirm needs all
     * four fields at this length, so an accepted key has at least 16 characters.
     */
    private static final int LICENCE_FIELD_LENGTH_MAX = 4;
    /**
     * Adds the identity hash so log lines from separate fragment instances can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * fragment. Worker threads and licence callbacks post through it so that toasts and host calls
     * run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * The same two Runnable instances are reused so that removeCallbacks can cancel a pending
     * post. A fresh Runnable on each call could not be matched and removed.
     */
    private final LicenseCheckTask mLicenseCheckTask = new LicenseCheckTask();
    private final LicenseReadyTask mLicenseReadyTask = new LicenseReadyTask();

    private AtEditText mClientLicenceField01;
    private AtEditText mClientLicenceField02;
    private AtEditText mClientLicenceField03;
    private AtEditText mClientLicenceField04;
    private View mClientExportIdButton;
    private View mClientImportLicenseButton;
    private View mClientCancelButton;
    private View mClientConfirmButton;

    /**
     * May stay null if the host never sets it, so every use checks for null first.
     */
    private ActionListener mActionListener;

    /**
     * Arguments are an empty bundle, and onCreate reads nothing from it.
     */
    public static ImmLicenceConfigFragment newInstance() {
        ImmLicenceConfigFragment fragment = new ImmLicenceConfigFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(
                R.layout.fragment_imm_licence_config_scroller, container, false);
        initViewIDs(convertView);
        initViews();
        return convertView;
    }

    @Override
    public void onPageSelected() {
    }

    @Override
    public void onPageLeft() {
        // Detaches whatever callback is registered on the shared AtLicense, so results that arrive
        // after the page is left reach none of this page's tasks.
        AtLicense.getInstance().setCallback(null);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public void setActionListener(ActionListener l) {
        mActionListener = l;
    }

    /**
     * Posted by setToLicenseChecking one second after a licence file import. It hides the system
     * UI and then asks the host to run the licence check again.
     */
    private class LicenseCheckTask implements Runnable {
        @Override
        public void run() {
            if (mActionListener != null) {
                mActionListener.onHideSystemUI();
                mActionListener.onLicenceCheck();
            }
        }
    }

    /**
     * Posted by setToLicenseReady after a successful activation. During the first setup phase it
     * sends the host to client setup, and otherwise it reports the licence as valid.
     */
    private class LicenseReadyTask implements Runnable {
        @Override
        public void run() {
            if (mActionListener == null) {
                Log.w(TAG, "LicenseReadyTask.run(): Null listener!");
            } else if (AppPreference.isSetupPhase1st()) {
                mActionListener.onGotoSetupClient();
            } else {
                mActionListener.onLicenceValid();
            }
        }
    }

    /**
     * Each of these IDs must exist in the inflated layout, because initViews dereferences every
     * field without a null check.
     */
    private void initViewIDs(View convertView) {
        mClientLicenceField01 = convertView.findViewById(R.id.imm_licence_field_01);
        mClientLicenceField02 = convertView.findViewById(R.id.imm_licence_field_02);
        mClientLicenceField03 = convertView.findViewById(R.id.imm_licence_field_03);
        mClientLicenceField04 = convertView.findViewById(R.id.imm_licence_field_04);
        mClientExportIdButton = convertView.findViewById(R.id.button_export_id);
        mClientImportLicenseButton = convertView.findViewById(R.id.button_import_lic);
        mClientCancelButton = convertView.findViewById(R.id.button_cancel);
        mClientConfirmButton = convertView.findViewById(R.id.button_confirm);
    }

    private void initViews() {
        // Hint text
        if (AtLicense.getInstance().hasLicenseFile()) {
            String hint = getString(R.string.imm_licence_config_licence_key_hint);
            mClientLicenceField01.setHint(hint);
            mClientLicenceField02.setHint(hint);
            mClientLicenceField03.setHint(hint);
            mClientLicenceField04.setHint(hint);
        }

        // Editor actions
        AtEditTextListener atEditTextListener = new AtEditTextListener();

        // One listener serves all four fields. It tells which field is active by checking focus,
        // not by the view passed in.
        mClientLicenceField01.setImeKeyListener(atEditTextListener);
        mClientLicenceField02.setImeKeyListener(atEditTextListener);
        mClientLicenceField03.setImeKeyListener(atEditTextListener);
        mClientLicenceField04.setImeKeyListener(atEditTextListener);

        mClientLicenceField01.addTextChangedListener(atEditTextListener);
        mClientLicenceField02.addTextChangedListener(atEditTextListener);
        mClientLicenceField03.addTextChangedListener(atEditTextListener);
        mClientLicenceField04.addTextChangedListener(atEditTextListener);

        // Click actions
        ClickListener clickListener = new ClickListener();

        mClientExportIdButton.setOnClickListener(clickListener);
        mClientImportLicenseButton.setOnClickListener(clickListener);
        mClientCancelButton.setOnClickListener(clickListener);
        mClientConfirmButton.setOnClickListener(clickListener);
    }

    /**
     * Handles two things for the key fields: it moves focus forward as each field fills, and it
     * hides the system UI again when the user leaves the keyboard.
     */
    private class AtEditTextListener implements ImeKeyMonitor.ImeKeyListener,
            TextWatcher {

        @Override
        public boolean onKeyPreIme(EditText vEditText, int keyCode, KeyEvent event) {
            // Acts only on the release of the back key while the IME is open. It returns false so
            // the event continues normally and the keyboard still closes.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mActionListener != null) mActionListener.onHideSystemUI();
                }
            }
            return false;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The text passed in is the whole field content, so a paste longer than four
            // characters also counts. For example, typing the fourth character "D" of "ABCD" into
            // field 1 moves focus to field 2. In field 4 there is nowhere left to go, so it only
            // hides the system UI.
            if (charSequence.length() >= LICENCE_FIELD_LENGTH_MAX) {
                if (mClientLicenceField01.isFocused()) {
                    // Move to field 2
                    mClientLicenceField02.requestFocus();
                } else if (mClientLicenceField02.isFocused()) {
                    // Move to field 3
                    mClientLicenceField03.requestFocus();
                } else if (mClientLicenceField03.isFocused()) {
                    // Move to field 4
                    mClientLicenceField04.requestFocus();
                } else if (mClientLicenceField04.isFocused()) {
                    // Hide system UI at last field
                    if (mActionListener != null) mActionListener.onHideSystemUI();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    private class ClickListener
            implements View.OnClickListener {
        /**
         * Holds the most recent overwrite-confirmation dialog, which is replaced each time a new
         * one is shown.
         */
        private Dialog mDialog;
        /**
         * Last export task started. Its ready flag blocks a second start until its thread has
         * handed the request to AtLicense.
         */
        private ExportProductIDTask mExportProductIDTask;
        /**
         * Last import task started. It guards repeat clicks the same way as the export task.
         */
        private ImportLicenseFileTask mImportLicenseFileTask;

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_cancel) {
                clickCancel();
            } else if (v.getId() == R.id.button_confirm) {
                clickConfirm();
            } else if (v.getId() == R.id.button_export_id) {
                clickExportProductIDV2();
            } else if (v.getId() == R.id.button_import_lic) {
                clickImportLicenseFile();
            }
        }

        /**
         * Cancel does not clear the fields. It hides the system UI and asks the host to run the
         * licence check again.
         */
        private void clickCancel() {
            if (mActionListener != null) {
                mActionListener.onHideSystemUI();
                // Cancel, redo the license check stuff
                mActionListener.onLicenceCheck();
            }
        }

        private void clickConfirm() {
            // Every field must hold at least four characters, otherwise message 0001 is shown.
            // Past that check, a running activation or import blocks the request. An existing
            // licence file first asks for confirmation to overwrite, and with no file present
            // activation starts at once.
            if (mClientLicenceField01.getText().toString().length() >= LICENCE_FIELD_LENGTH_MAX
                    && mClientLicenceField02.getText().toString().length() >= LICENCE_FIELD_LENGTH_MAX
                    && mClientLicenceField03.getText().toString().length() >= LICENCE_FIELD_LENGTH_MAX
                    && mClientLicenceField04.getText().toString().length() >= LICENCE_FIELD_LENGTH_MAX) {
                // Start on-line license activation
                if (AtLicense.getInstance().isActivating()
                        || AtLicense.getInstance().isImportingLicenseFile()) {
                    // Busy, do nothing
                    Log.w(TAG, "clickConfirm(): Cancel! Now busy!");
                    showToastMessage(getString(R.string.imm_licence_config_message_0009));
                } else if (AtLicense.getInstance().hasLicenseFile()) {
                    // For license file exists
                    ActivationNowDialogListener dialogListener = new ActivationNowDialogListener();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.imm_licence_config_dialog_title_activate_now);
                    alertDialogBuilder.setMessage(R.string.imm_licence_config_dialog_overwrite_query);
                    alertDialogBuilder.setPositiveButton(R.string.imm_licence_config_dialog_button_confirm, dialogListener);
                    alertDialogBuilder.setNegativeButton(R.string.imm_licence_config_dialog_button_cancel, dialogListener);
                    mDialog = alertDialogBuilder.create();
                    mDialog.show();
                } else {
                    startActivationNow();
                }
            } else {
                AtToast.makeText(getContext(),
                        R.string.imm_licence_config_message_0001,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Older export path. It exports to the License folder of the first app-specific external
         * files directory that is not under the primary emulated storage path.
         */
        @Deprecated
        private void clickExportProductID() {
            File[] externalStorages = ContextCompat.getExternalFilesDirs(getContext(), null);
            // getExternalFilesDirs gives one entry per storage volume, and an empty result means
            // there is nothing to write to.
            if (externalStorages == null || externalStorages.length <= 0) {
                // No storage
                Log.w(TAG, "clickExportProductID(): No external dirs!");
            } else if (externalStorages.length == 1
                    && (externalStorages[0] != null
                    && externalStorages[0].getAbsolutePath() != null
                    && externalStorages[0].getAbsolutePath().startsWith("/storage/emulated/0/"))
            ) {
                // No external storage
                showToastMessage(getString(R.string.imm_licence_config_message_0005));
                Log.w(TAG, "clickExportProductID(): No external storage!");
            } else {
                // With external storage
                for (int i = 0; i < externalStorages.length; i++) {
                    // Entries can be null for volumes that are not mounted, and the toast includes
                    // the index of such a volume.
                    if (externalStorages[i] == null || externalStorages[i].getAbsolutePath() == null) {
                        showToastMessage(getString(R.string.imm_licence_config_message_0006) + " " + i);
                        Log.w(TAG, "clickExportProductID(): Not available! " + i + " " + externalStorages[i]);
                    } else if (!externalStorages[i].getAbsolutePath().startsWith("/storage/emulated/0/")) {
                        Log.d(TAG, "clickExportProductID(): Target " + externalStorages[i].getAbsolutePath() + "/License");
                        AtLicense.getInstance().setCallback(new ExportProductIDTask());
                        AtLicense.getInstance().exportProductID(externalStorages[i].getAbsolutePath() + "/License");
                        break;
                    }
                }
            }
        }

        /**
         * Two busy guards apply. The first catches this page's previous task before it has handed
         * over its request, and the second catches AtLicense while it is still exporting. The " 2"
         * suffix on the second toast tells which guard fired. Otherwise a new task runs on its own
         * thread.
         */
        private void clickExportProductIDV2() {
            if (mExportProductIDTask != null && !mExportProductIDTask.isRequestReady()) {
                Log.w(TAG, "clickExportProductIDV2(1): Now busy! " + mExportProductIDTask.TAG);
                showToastMessage(getString(R.string.imm_licence_config_message_0009));
            } else if (AtLicense.getInstance().isExportingProductID()) {
                Log.w(TAG, "clickExportProductIDV2(2): Cancel! Now busy!");
                showToastMessage(getString(R.string.imm_licence_config_message_0009) + " 2");
            } else {
                mExportProductIDTask = new ExportProductIDTask();
                new Thread(mExportProductIDTask).start();
                Log.i(TAG, "clickExportProductIDV2(): " + mExportProductIDTask.TAG);
            }
        }

        /**
         * Blocks a repeat while this page's last import has not handed over its request, and also
         * while AtLicense is activating or importing. With an existing licence file, it asks for
         * confirmation to overwrite before importing.
         */
        private void clickImportLicenseFile() {
            if (mImportLicenseFileTask != null && !mImportLicenseFileTask.isRequestReady()) {
                Log.w(TAG, "clickImportLicenseFile(1): Cancel! Now busy! " + mImportLicenseFileTask.TAG);
                showToastMessage(getString(R.string.imm_licence_config_message_0009) + " 1");
            } else if (AtLicense.getInstance().isActivating()
                    || AtLicense.getInstance().isImportingLicenseFile()) {
                // Busy, do nothing
                Log.w(TAG, "clickImportLicenseFile(2): Cancel! Now busy!");
                showToastMessage(getString(R.string.imm_licence_config_message_0009) + " 2");
            } else if (AtLicense.getInstance().hasLicenseFile()) {
                // For license file exists
                ImportLicenseFileDialogListener dialogListener = new ImportLicenseFileDialogListener();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(R.string.imm_licence_config_dialog_title_import_lic);
                alertDialogBuilder.setMessage(R.string.imm_licence_config_dialog_overwrite_query);
                alertDialogBuilder.setPositiveButton(R.string.imm_licence_config_dialog_button_confirm, dialogListener);
                alertDialogBuilder.setNegativeButton(R.string.imm_licence_config_dialog_button_cancel, dialogListener);
                mDialog = alertDialogBuilder.create();
                mDialog.show();
            } else {
                startImportLicenseFile();
            }
        }

        /**
         * Try to connect to the server and activate with on-line license.
         */
        private void startActivationNow() {
            // Joins the fields with no separator, so "ABCD", "EFGH", "IJKL" and "MNOP" become
            // "ABCDEFGHIJKLMNOP". Activation itself is given the dashed form that AppPreference
            // derives from the stored value.
            String licence = mClientLicenceField01.getText().toString()
                    + mClientLicenceField02.getText().toString()
                    + mClientLicenceField03.getText().toString()
                    + mClientLicenceField04.getText().toString();

            // Update license before start, if need.
            if (!AppPreference.getClientLicense().equals(licence)) {
                AppPreference.setClientLicense(licence);
            }

            Log.i(TAG, "startActivationNow(): Start the on-line activation!");
            // The callback is registered before activate is called, so events raised during the
            // call have a receiver.
            AtLicense.getInstance().setCallback(new LicenseActivationTask());
            AtLicense.getInstance().activate(AppPreference.getClientLicenseWithDash());

            // Hide the system UI
            if (mActionListener != null) mActionListener.onHideSystemUI();
        }

        /**
         * Start importing the local license file (if exists).
         */
        private void startImportLicenseFile() {
            // Import runs on a new thread, and the task's ready flag lets clickImportLicenseFile
            // refuse overlapping starts.
            mImportLicenseFileTask = new ImportLicenseFileTask();
            new Thread(mImportLicenseFileTask).start();
            Log.i(TAG, "startImportLicenseFile(): " + mImportLicenseFileTask.TAG);

            // Hide the system UI
            if (mActionListener != null) mActionListener.onHideSystemUI();
        }

        private class ActivationNowDialogListener
                implements DialogInterface.OnClickListener {
            /**
             * Positive starts activation before dismissing, negative only dismisses, and any other
             * button value is ignored.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivationNow();
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
            }
        }

        private class ImportLicenseFileDialogListener
                implements DialogInterface.OnClickListener {
            /**
             * Mirrors the activation dialog: positive starts the import before dismissing, and
             * negative only dismisses.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startImportLicenseFile();
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Callback for on-line activation. It reacts only to valid, invalid and exception results and
     * ignores the progress, import and export events.
     */
    private class LicenseActivationTask
            implements AtLicense.Callback {
        /**
         * Per-instance tag, so log lines from successive activations can be told apart.
         */
        private final String TAG = "ImmLicenceConfigFragment." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        @Override
        public void onProductIDExporting() {
        }

        @Override
        public void onProductIDExported(String path) {
        }

        @Override
        public void onLicenseFileImporting() {
        }

        @Override
        public void onLicenseFileImported(String path) {
        }

        @Override
        public void onLicenseValidating() {
        }

        @Override
        public void onLicenseValid() {
            Log.i(TAG, "onLicenseValid()");
            showToastMessage(getString(R.string.imm_licence_config_message_0003));
            setToLicenseReady();

            // All task done
            AtLicense.getInstance().setCallback(null);
        }

        @Override
        public void onLicenseInValid(AtLicense.Response.Message message) {
            Log.i(TAG, "onLicenseInValid(): " + message);

            // Invalid
            showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + message.getDescription());
            AtLicense.getInstance().setCallback(null);

            // Clear the invalid license
            AppPreference.setClientLicense(null);
        }

        @Override
        public void onDownloadData(int length) {
        }

        @Override
        public void onException(AtLicense.Response.Exception type, String message) {
            Log.w(TAG, "onException(): " + type + ", " + message);

            // Exceptions
            if (type == AtLicense.Response.Exception.HTTP_ERROR) {
                showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + message);
            } else if (type == AtLicense.Response.Exception.DOWNLOAD_ERROR) {
                showToastMessage(getString(R.string.imm_licence_config_message_0004) + " " + message);
            }

            AtLicense.getInstance().setCallback(null);
        }
    }

    /**
     * Runs on a worker thread. getContext and getString are called there, and getString needs the
     * fragment to still be attached.
     */
    private class ImportLicenseFileTask implements Runnable, AtLicense.Callback {
        private final String TAG = "ImmLicenceConfigFragment." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        private boolean bRequestReady = false;

        @Override
        public void run() {
            File[] externalStorages = ContextCompat.getExternalFilesDirs(getContext(), null);

            // Check if external sdcard exists.
            String extPath = AndroidUtil.Storage.getExtPath();
            // With no external storage path, it shows message 0005 and marks the request ready so
            // the next click is not blocked, then returns without touching AtLicense.
            if (extPath == null || extPath.isEmpty()) {
                // No external storage ...
                Log.w(TAG, "run(): " + getString(R.string.imm_licence_config_message_0005));
                showToastMessage(getString(R.string.imm_licence_config_message_0005));
                bRequestReady = true;
                return;
            }
            // Reads from the fixed DigitalSignage/License path under the external storage root.
            File fileTarget = new File(extPath + "/DigitalSignage/License");
            Log.d(TAG, "run(): Source " + fileTarget.getAbsolutePath());
            // Registers this task as the callback before the request, so import events come back
            // to it.
            AtLicense.getInstance().setCallback(this);
            AtLicense.getInstance().importLicenseFile(fileTarget.getAbsolutePath());
            // The flag becomes true only after importLicenseFile returns. Until then,
            // clickImportLicenseFile treats the import as busy.
            bRequestReady = true;
        }

        /**
         * Read from the UI thread by the click handlers to decide whether a new import may start.
         */
        public boolean isRequestReady() {
            return bRequestReady;
        }

        @Override
        public void onProductIDExporting() {
        }

        @Override
        public void onProductIDExported(String path) {
        }

        @Override
        public void onLicenseFileImporting() {
            Log.d(TAG, "onLicenseFileImporting()");
        }

        @Override
        public void onLicenseFileImported(String path) {
            Log.i(TAG, "onLicenseFileImported(): " + path);
            showToastMessage(getString(R.string.imm_licence_config_message_0011) + " " + path);
            setToLicenseChecking();
        }

        @Override
        public void onLicenseValidating() {
        }

        @Override
        public void onLicenseValid() {
        }

        @Override
        public void onLicenseInValid(AtLicense.Response.Message message) {
        }

        @Override
        public void onDownloadData(int length) {
        }

        @Override
        public void onException(AtLicense.Response.Exception type, String message) {
            Log.w(TAG, "onException(): " + type + ", " + message);

            // Exceptions
            if (type == AtLicense.Response.Exception.IMPORT_LICENSE_ERROR) {
                showToastMessage(getString(R.string.imm_licence_config_message_0010) + " " + message);
            }

            AtLicense.getInstance().setCallback(null);
        }
    }

    /**
     * Export counterpart of ImportLicenseFileTask. It uses the same storage check, the same
     * DigitalSignage/License path and the same ready-flag guard, but writes the product ID there
     * instead.
     */
    private class ExportProductIDTask implements Runnable, AtLicense.Callback {
        private final String TAG = "ImmLicenceConfigFragment." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        private boolean bRequestReady = false;

        @Override
        public void run() {
            File[] externalStorages = ContextCompat.getExternalFilesDirs(getContext(), null);

            // Check if external sdcard exists.
            String extPath = AndroidUtil.Storage.getExtPath();
            if (extPath == null || extPath.isEmpty()) {
                // No external storage ...
                Log.w(TAG, "run(): " + getString(R.string.imm_licence_config_message_0005));
                showToastMessage(getString(R.string.imm_licence_config_message_0005));
                bRequestReady = true;
                return;
            }
            File fileTarget = new File(extPath + "/DigitalSignage/License");
            Log.d(TAG, "run(): Target " + fileTarget.getAbsolutePath());
            AtLicense.getInstance().setCallback(this);
            // The flag is set only after exportProductID returns, so clickExportProductIDV2 keeps
            // treating the export as busy until then.
            AtLicense.getInstance().exportProductID(fileTarget.getAbsolutePath());
            bRequestReady = true;
        }

        public boolean isRequestReady() {
            return bRequestReady;
        }

        @Override
        public void onProductIDExporting() {
            Log.d(TAG, "onProductIDExporting()");
        }

        @Override
        public void onProductIDExported(String path) {
            Log.i(TAG, "onProductIDExported(): " + path);
            showToastMessage(getString(R.string.imm_licence_config_message_0008) + " " + path);
            AtLicense.getInstance().setCallback(null);
        }

        @Override
        public void onLicenseFileImporting() {
        }

        @Override
        public void onLicenseFileImported(String path) {
        }

        @Override
        public void onLicenseValidating() {
        }

        @Override
        public void onLicenseValid() {
        }

        @Override
        public void onLicenseInValid(AtLicense.Response.Message message) {
        }

        @Override
        public void onDownloadData(int length) {
        }

        @Override
        public void onException(AtLicense.Response.Exception type, String message) {
            Log.w(TAG, "onException(): " + type + ", " + message);

            // Exceptions
            if (type == AtLicense.Response.Exception.EXPORT_PRODUCT_ID_ERROR) {
                showToastMessage(getString(R.string.imm_licence_config_message_0007) + " " + message);
            }

            AtLicense.getInstance().setCallback(null);
        }
    }

    /**
     * Removes both pending tasks so that only one outcome is ever queued. A second call within the
     * second before the task runs replaces the first, and the check runs 1000 ms after the last
     * call.
     */
    private void setToLicenseChecking() {
        mHandler.removeCallbacks(mLicenseCheckTask);
        mHandler.removeCallbacks(mLicenseReadyTask);
        mHandler.postDelayed(mLicenseCheckTask, 1000);
    }

    /**
     * Same replacement rule as setToLicenseChecking, but the queued outcome is LicenseReadyTask.
     */
    private void setToLicenseReady() {
        mHandler.removeCallbacks(mLicenseCheckTask);
        mHandler.removeCallbacks(mLicenseReadyTask);
        mHandler.postDelayed(mLicenseReadyTask, 1000);
    }

    /**
     * Host callbacks. They are invoked either from UI event handlers or from tasks posted to
     * mHandler, never directly from the worker threads started here.
     */
    public interface ActionListener {
        void onHideSystemUI();

        void onLicenceCheck();

        void onLicenceValid();

        void onGotoSetupClient();
    }

    /**
     * Can be called from any thread, because the toast is built inside a Runnable on mHandler's
     * thread. The message string itself is built on the caller's thread before posting.
     */
    private void showToastMessage(final String str) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "showToastMessage(): " + str);
                AtToast.makeText(ImmLicenceConfigFragment.this.getContext(),
                        str, Toast.LENGTH_LONG).show();
            }
        });
    }
}
