/*
 * Presents the client setup form: it fills edit fields and checkboxes from AppPreference, hides
 * several controls, and shows the server, port and MQTT port controls only in engineering mode.
 * Confirm parses both ports, compares every field with its stored preference and, if any differs,
 * writes them all back; it then reinitialises the heartbeat, may advance the setup phase and
 * notifies the host's ActionListener. The silent-install and device-admin checkboxes open system
 * settings screens with startActivityForResult and stretch the heartbeat timeout while the user is
 * away; onActivityResult clears that timeout and rechecks the system state. PSData import runs
 * through MessageHandlerProxy, and an ImportCallback replaces the progress dialog with a result
 * message that it dismisses after a delay.
 */
package com.telvolia.iServices.PSClient.page.setup;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.admin.AtDevAdminReceiver;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.service.PSAccessibilityService;
import com.telvolia.iServices.PSClient.service.PSAdminHandler;
import com.telvolia.iServices.PSClient.utils.AndroidUtil;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.AppSetting;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.view.AtEditText;
import com.telvolia.iServices.PSClient.view.AtToast;
import com.telvolia.iServices.PSClient.view.ImeKeyMonitor;

import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.web.PSData;
import imm.utils.data.AtQRCode;
import imm.utils.graphics.BitmapUtil;

/**
 * Also serves as a page of the transformer container: the page-selected and page-left callbacks do
 * nothing, back presses always return true and key events always return false.
 */
public class ImmClientConfigFragment extends Fragment implements TransformerFragment.PageActionListener {
    /**
     * The identity hash in the tag lets log lines from separate instances of this fragment be told
     * apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    private static final MLog Log = new MLog(true);

    /**
     * These request codes tell onActivityResult which settings screen has returned, so they must
     * stay distinct from each other and from any code a parent passes through to super.
     */
    private static final int REQUEST_ENABLE_ACCESSIBILITY = 1000;
    private static final int REQUEST_ENABLE_NON_MARKET_APPS_INSTALLATION = 1001;
    private static final int REQUEST_ENABLE_DEVICE_ADMINISTRATION = 1002;

    private View mClientBaseConfigClearWebStorage;
    private View mImportPSDataBtn;
    private View mImportPSDataDesc;
    private AtEditText mClientBaseConfigIdDesc;
    private AtEditText mClientBaseConfigNameDesc;
    private AtEditText mClientBaseConfigServerDesc;
    private AtEditText mClientBaseConfigPortDesc;
    private AtEditText mClientBaseConfigMqttPortDesc;
    private AtEditText mClientBaseConfigInteractionKey;
    private AtEditText mClientBaseConfigEngineeringKey;
    private View mClientBaseConfigServerLabel;
    private Spinner mClientBaseConfigSpinnerServerHost;
    private CheckBox mClientBaseConfigCheckboxHttpsServer;
    private View mClientBaseConfigPortLabel;
    private ImageView mClientBaseConfigQRCode;
    private CheckBox mClientBaseConfigCheckbox;
    private CheckBox mClientBaseConfigCheckboxSilentInstall;
    private CheckBox mClientBaseConfigCheckboxDeviceAdmin;
    private CheckBox mClientBaseConfigCheckboxEnableWebInput;
    private CheckBox mClientBaseConfigDrawerDraggingLock;
    private CheckBox mClientBaseConfigCheckboxEnableInteraction;
    private CheckBox mClientBaseConfigCheckboxAutoRestart;
    private CheckBox mUsePortableStorageCB;
    private View mClientBaseConfigButtonCancel;
    private View mClientBaseConfigButtonConfirm;
    private ActionListener mActionListener;
    /**
     * These three cached system flags are refreshed in onResume and onActivityResult. initViews
     * runs from onCreateView before the first onResume, so at first display it sees them still
     * false, and onResume then corrects the checkboxes.
     */
    private boolean mIsAccessibilityOn;
    private boolean mIsInstallNonMarketApps;
    private boolean mIsDeviceAdmin;
    /**
     * Holds at most one progress or message dialog at a time: showProgressDialog dismisses the
     * previous one first, and dismissDialog clears the field.
     */
    private Dialog mDialog;

    public ImmClientConfigFragment() {
        super();
    }

    /**
     * Attaches an empty argument bundle; no arguments are read back later.
     */
    public static ImmClientConfigFragment newInstance() {
        ImmClientConfigFragment fragment = new ImmClientConfigFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_imm_client_config_scroller, container, false);
        // initViewIDs must run first, because initViews dereferences every field it assigns.
        initViewIDs(v);
        initViews();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again each time the user comes back from a settings screen, so both checkboxes
        // follow the real system state rather than the user's tap.
        this.mIsAccessibilityOn = AndroidUtil.isAccessibilityOn(PSAccessibilityService.class);
        this.mIsInstallNonMarketApps = AndroidUtil.isInstallNonMarketApps();
        this.mIsDeviceAdmin = AndroidUtil.isActiveAdmin();

        // Silent install counts as enabled only when the accessibility service is on and installs
        // from unknown sources are allowed.
        this.mClientBaseConfigCheckboxSilentInstall.setChecked(mIsAccessibilityOn && mIsInstallNonMarketApps);
        this.mClientBaseConfigCheckboxDeviceAdmin.setChecked(mIsDeviceAdmin);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dismissDialog();
        MessageHandlerProxy.getInstance().setImportListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Undoes the forced heartbeat timeout set just before a settings screen was launched. It
        // runs for every request code, including those handed on to super.
        PSAdminHandler.clearHeartbeatTimeout();
        this.mIsAccessibilityOn = AndroidUtil.isAccessibilityOn(PSAccessibilityService.class);
        this.mIsInstallNonMarketApps = AndroidUtil.isInstallNonMarketApps();
        this.mIsDeviceAdmin = AndroidUtil.isActiveAdmin();

        // When accessibility comes back enabled but unknown-source installs are still off, the
        // second settings screen opens at once, so the user walks through both steps in order.
        if (requestCode == REQUEST_ENABLE_ACCESSIBILITY) {
            if (!this.mIsAccessibilityOn) {
                AtToast.makeText(getContext(), R.string.accessibility_service_message_0004, Toast.LENGTH_LONG).show();

            } else if (!this.mIsInstallNonMarketApps) {
                this.handleSetupInstallNonMarketApps();

            } else {
                AtToast.makeText(getContext(), R.string.accessibility_service_message_0003, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == REQUEST_ENABLE_NON_MARKET_APPS_INSTALLATION) {
            // The non-market step reports success only if both conditions hold, since either one
            // alone is not enough for silent install.
            if (!mIsAccessibilityOn || !mIsInstallNonMarketApps) {
                AtToast.makeText(getContext(), R.string.accessibility_service_message_0004, Toast.LENGTH_LONG).show();

            } else {
                AtToast.makeText(getContext(), R.string.accessibility_service_message_0003, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == REQUEST_ENABLE_DEVICE_ADMINISTRATION) {
            // A toast appears only when device admin is now active; a declined request returns
            // silently.
            if (this.mIsDeviceAdmin) {
                AtToast.makeText(getContext(), R.string.device_admin_message_0001, Toast.LENGTH_LONG).show();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The listener may be left null; every use of it checks for null, and without it cancel and
     * confirm tell the host nothing.
     */
    public void setActionListener(ActionListener listener) {
        this.mActionListener = listener;
    }

    /**
     * Each cast assumes the layout declares that view type; a layout with different types would
     * throw ClassCastException here.
     */
    private void initViewIDs(View v) {
        this.mClientBaseConfigIdDesc = (AtEditText) v.findViewById(R.id.client_base_config_id_desc);
        this.mClientBaseConfigNameDesc = (AtEditText) v.findViewById(R.id.client_base_config_custom_id);
        this.mClientBaseConfigServerLabel = v.findViewById(R.id.client_base_config_server_label);
        this.mClientBaseConfigSpinnerServerHost = (Spinner) v.findViewById(R.id.client_base_config_spinner_server_host);
        this.mClientBaseConfigCheckboxHttpsServer = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_https_server);
        this.mClientBaseConfigServerDesc = (AtEditText) v.findViewById(R.id.client_base_config_server_desc);
        this.mClientBaseConfigPortLabel = v.findViewById(R.id.client_base_config_port_label);
        this.mClientBaseConfigPortDesc = (AtEditText) v.findViewById(R.id.client_base_config_port_desc);
        this.mClientBaseConfigMqttPortDesc = (AtEditText) v.findViewById(R.id.client_base_config_mqtt_port_desc);
        this.mClientBaseConfigInteractionKey = (AtEditText) v.findViewById(R.id.client_base_config_interaction_key);
        this.mClientBaseConfigEngineeringKey = (AtEditText) v.findViewById(R.id.client_base_config_engineering_key);
        this.mClientBaseConfigClearWebStorage = v.findViewById(R.id.client_base_config_clear_web_storage);
        this.mImportPSDataBtn = v.findViewById(R.id.client_base_config_import_psdata_btn);
        this.mImportPSDataDesc = v.findViewById(R.id.client_base_config_import_psdata_desc);
        this.mClientBaseConfigButtonCancel = v.findViewById(R.id.client_base_config_button_cancel);
        this.mClientBaseConfigButtonConfirm = v.findViewById(R.id.client_base_config_button_confirm);
        this.mClientBaseConfigCheckbox = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_custom);
        this.mClientBaseConfigCheckboxAutoRestart = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_auto_restart);
        this.mClientBaseConfigCheckboxSilentInstall = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_silent_install);
        this.mClientBaseConfigCheckboxDeviceAdmin = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_device_admin);
        this.mClientBaseConfigCheckboxEnableWebInput = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_enable_web_input);
        this.mClientBaseConfigCheckboxEnableInteraction = (CheckBox) v.findViewById(R.id.client_base_config_checkbox_enable_interaction);
        this.mClientBaseConfigDrawerDraggingLock = (CheckBox) v.findViewById(R.id.client_base_config_drawer_dragging_lock);
        this.mUsePortableStorageCB = (CheckBox) v.findViewById(R.id.client_base_config_use_portable_storage);
        this.mClientBaseConfigQRCode = (ImageView) v.findViewById(R.id.client_base_config_qrcode);
    }

    private void initViews() {
        // The hidden fields still receive their stored values below, so clickConfirm compares
        // unchanged text for them and they never cause a change on their own.
        this.mClientBaseConfigNameDesc.setVisibility(View.GONE);
        this.mClientBaseConfigServerLabel.setVisibility(AppSetting.isEngineering() ? View.VISIBLE : View.GONE);
        this.mClientBaseConfigSpinnerServerHost.setVisibility(AppSetting.isEngineering() ? View.VISIBLE : View.GONE);
        // Maps the stored server choice to a spinner index: dev gives 0, preview gives 1, portals
        // gives 2, and none of them falls back to 0. The item listener is attached only at the end
        // of initViews.
        this.mClientBaseConfigSpinnerServerHost.setSelection(
                AppPreference.isServerDev() ? 0 : AppPreference.isServerPreview() ? 1 :
                        AppPreference.isServerPortals() ? 2 : 0);
        this.mClientBaseConfigCheckboxHttpsServer.setVisibility(View.GONE);
        this.mClientBaseConfigServerDesc.setVisibility(View.GONE);
        this.mClientBaseConfigPortLabel.setVisibility(AppSetting.isEngineering() ? View.VISIBLE : View.GONE);
        this.mClientBaseConfigPortDesc.setVisibility(View.GONE);
        this.mClientBaseConfigMqttPortDesc.setVisibility(AppSetting.isEngineering() ? View.VISIBLE : View.GONE);
        this.mClientBaseConfigCheckbox.setVisibility(View.GONE);
        this.mImportPSDataBtn.setVisibility(View.GONE);
        this.mImportPSDataDesc.setVisibility(View.GONE);
        this.mClientBaseConfigCheckboxSilentInstall.setVisibility(View.GONE);
        this.mClientBaseConfigCheckboxAutoRestart.setVisibility(View.GONE);
        this.mUsePortableStorageCB.setVisibility(View.GONE);

        // Ports are turned into text here so that clickConfirm can parse them back; if a field is
        // later cleared, the parse fails and the confirm is rejected.
        this.mClientBaseConfigIdDesc.setText(AppPreference.getClientID());
        this.mClientBaseConfigNameDesc.setText(AppPreference.getClientName());
        this.mClientBaseConfigCheckboxHttpsServer.setChecked(AppPreference.isHttpsServer());
        this.mClientBaseConfigServerDesc.setText(AppPreference.getServer());
        this.mClientBaseConfigPortDesc.setText(String.valueOf(AppPreference.getServerPort()));
        this.mClientBaseConfigMqttPortDesc.setText(String.valueOf(AppPreference.getMqttPort()));
        this.mClientBaseConfigInteractionKey.setText(AppPreference.getInteractionKey());
        this.mClientBaseConfigEngineeringKey.setText(AppPreference.getEngineeringPsw());
        this.mClientBaseConfigCheckbox.setChecked(AppPreference.getUseCustom());
        this.mClientBaseConfigCheckboxAutoRestart.setChecked(AppPreference.isAutoRestart());
        // On first creation the two flags still hold their defaults, so this box starts unchecked
        // until onResume reads the real state.
        this.mClientBaseConfigCheckboxSilentInstall.setChecked(mIsAccessibilityOn && mIsInstallNonMarketApps);
        this.mClientBaseConfigCheckboxDeviceAdmin.setChecked(mIsDeviceAdmin);
        this.mClientBaseConfigCheckboxEnableWebInput.setChecked(AppPreference.isWebInputEnable());
        this.mClientBaseConfigCheckboxEnableInteraction.setChecked(AppPreference.isInteractionEnable());
        this.mClientBaseConfigDrawerDraggingLock.setChecked(AppPreference.isDrawerDraggingLocked());
        this.mUsePortableStorageCB.setChecked(AppPreference.isCmsPathInPortableStorage());
        // The QR code is built from the ID chosen by the custom checkbox; see getSelectedQRCode.
        this.mClientBaseConfigQRCode.setImageBitmap(BitmapUtil.getQRCodeBitmap(this.getSelectedQRCode()));

        // One listener instance is shared by all seven edit fields, since it does not depend on
        // which field sent the key.
        AtEditTextListener editTextListener = new AtEditTextListener();
        this.mClientBaseConfigIdDesc.setImeKeyListener(editTextListener);
        this.mClientBaseConfigNameDesc.setImeKeyListener(editTextListener);
        this.mClientBaseConfigServerDesc.setImeKeyListener(editTextListener);
        this.mClientBaseConfigPortDesc.setImeKeyListener(editTextListener);
        this.mClientBaseConfigMqttPortDesc.setImeKeyListener(editTextListener);
        this.mClientBaseConfigInteractionKey.setImeKeyListener(editTextListener);
        this.mClientBaseConfigEngineeringKey.setImeKeyListener(editTextListener);

        // A single click listener serves every control below and dispatches on view ID.
        ClickListener clickListener = new ClickListener();
        this.mClientBaseConfigCheckbox.setOnClickListener(clickListener);
        this.mClientBaseConfigCheckboxHttpsServer.setOnClickListener(clickListener);
        this.mClientBaseConfigCheckboxSilentInstall.setOnClickListener(clickListener);
        this.mClientBaseConfigCheckboxDeviceAdmin.setOnClickListener(clickListener);
        this.mClientBaseConfigClearWebStorage.setOnClickListener(clickListener);
        this.mImportPSDataBtn.setOnClickListener(clickListener);
        this.mClientBaseConfigButtonCancel.setOnClickListener(clickListener);
        this.mClientBaseConfigButtonConfirm.setOnClickListener(clickListener);
        this.mClientBaseConfigCheckboxEnableWebInput.setOnClickListener(clickListener);
        this.mClientBaseConfigCheckboxEnableInteraction.setOnClickListener(clickListener);

        SpinnerListener spinnerListener = new SpinnerListener();
        this.mClientBaseConfigSpinnerServerHost.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * Shows a hint toast and opens the accessibility settings. Any Throwable, for example when no
     * activity can handle the intent, is only logged, and then the timeout is not forced.
     */
    private void handleSetupAccessibility() {
        try {
            AtToast.makeText(getContext(), R.string.accessibility_service_message_0001, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_ACCESSIBILITY);
            // Forces a heartbeat timeout of 120 * 1000 = 120000 while the user is in settings;
            // onActivityResult clears it on return.
            PSAdminHandler.forceHeartbeatTimeout(120 * 1000);

        } catch (Throwable t) {
            Log.w(TAG, "handleSetupAccessibility(): " + t.getMessage());
        }
    }

    /**
     * Same flow as handleSetupAccessibility, but it opens the security settings, where
     * unknown-source installs are allowed.
     */
    private void handleSetupInstallNonMarketApps() {
        try {
            AtToast.makeText(getContext(), R.string.accessibility_service_message_0002, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_NON_MARKET_APPS_INSTALLATION);
            PSAdminHandler.forceHeartbeatTimeout(120 * 1000);

        } catch (Throwable t) {
            Log.w(TAG, "handleSetupInstallNonMarketApps(): " + t.getMessage());
        }
    }

    /**
     * Works as a toggle: the condition both refreshes mIsDeviceAdmin and tests it. An active admin
     * is removed at once; otherwise the system add-admin screen is launched.
     */
    private void handleSetupDeviceAdministration() {
        if (this.mIsDeviceAdmin = AndroidUtil.isActiveAdmin()) {
            AndroidUtil.removeActiveAdmin();

        } else {
            try {
                // Launch the activity to have the user enable our admin.
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                // The component names the receiver being granted admin rights, and the explanation
                // string is shown to the user on the system screen.
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(getContext(), AtDevAdminReceiver.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
                startActivityForResult(intent, REQUEST_ENABLE_DEVICE_ADMINISTRATION);
                // The timeout is forced only on the add path, because removal opens no settings
                // screen and so never reaches onActivityResult.
                PSAdminHandler.forceHeartbeatTimeout(120 * 1000);

            } catch (Throwable t) {
                Log.w(TAG, "handleSetupDeviceAdministration(): " + t.getMessage());
            }
        }
    }

    /**
     * With the custom checkbox checked the QR ID is the client name; unchecked, it is the client
     * ID. Both variants use the name "Android" and the current local IP address.
     */
    private AtQRCode getSelectedQRCode() {
        return mClientBaseConfigCheckbox.isChecked() ?
                AtQRCode.Builder.newInstance().setID(AppPreference.getClientName())
                        .setName("Android")
                        .addIP(imm.utils.AndroidUtil.getLocalIpAddress()).create() : AtQRCode.Builder.newInstance().setID(AppPreference.getClientID())
                .setName("Android").addIP(imm.utils.AndroidUtil.getLocalIpAddress()).create();
    }

    /**
     * Dismisses any earlier dialog first, so at most one dialog is ever shown.
     */
    private void showProgressDialog(String msg) {
        this.dismissDialog();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progressing, null);
        TextView msgView = view.findViewById(R.id.dialogProgressMessage);
        msgView.setText(msg);

        // setCancelable(false) means back presses and outside touches cannot close it; only
        // dismissDialog does.
        this.mDialog = new AlertDialog.Builder(getContext()).setCancelable(false).setView(view).create();
        // The window is kept non-focusable while it is shown and the immersive flags are set on
        // its decor view, so the system bars stay hidden; focus is restored only after that.
        this.mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.mDialog.show();
        this.mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        this.mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Safe to call repeatedly; the field is nulled so a later call does nothing.
     */
    private void dismissDialog() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onPageLeft() {

    }

    /**
     * Returns true for every back press and does nothing else.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Routes each click to one handler by view ID; IDs with no matching branch are ignored.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.client_base_config_clear_web_storage) {
                this.clickClearWebStorage();

            } else if (v.getId() == R.id.client_base_config_import_psdata_btn) {
                this.clickImportPSData();

            } else if (v.getId() == R.id.client_base_config_button_cancel) {
                this.clickCancel();

            } else if (v.getId() == R.id.client_base_config_button_confirm) {
                this.clickConfirm();

            } else if (v.getId() == R.id.client_base_config_checkbox_custom) {
                this.clickUseCustomID();

            } else if (v.getId() == R.id.client_base_config_checkbox_https_server) {
                this.clickHttpsServer();

            } else if (v.getId() == R.id.client_base_config_checkbox_silent_install) {
                this.clickSilentInstall();

            } else if (v.getId() == R.id.client_base_config_checkbox_device_admin) {
                this.clickDeviceAdministration();

            } else if (v.getId() == R.id.client_base_config_checkbox_enable_interaction) {
                this.clickEnableInteraction();

            } else if (v.getId() == R.id.client_base_config_drawer_dragging_lock) {
                this.clickDrawerDraggingLock();

            }
        }

        /**
         * The button is disabled at once, so the web cache, cookies and storage are cleared at
         * most once per view creation.
         */
        private void clickClearWebStorage() {
            ImmClientConfigFragment.this.mClientBaseConfigClearWebStorage.setEnabled(false);
            AtToast.makeText(getContext(), R.string.imm_client_config_message_0001, Toast.LENGTH_LONG).show();

            imm.utils.AndroidUtil.Web.clearCache();
            imm.utils.AndroidUtil.Web.clearCookie();
            imm.utils.AndroidUtil.Web.clearStorage();
        }

        private void clickImportPSData() {
            // The callback is registered before the import starts so that no early result is
            // missed.
            MessageHandlerProxy.getInstance().setImportListener(new ImportCallback());
            // The archive is read from the CMS path plus "/PSData.zip" and unpacked into the CMS
            // path itself.
            MessageHandlerProxy.getInstance().importPSData(PSData.Config.Builder.newInstance()
                    .setZipSource(AppPreference.getCmsPath() + "/PSData.zip")
                    .setDestination(AppPreference.getCmsPath())
                    .create()
            );
            // Result callbacks post their dialogs onto the button's UI queue, so they run after
            // this click handler returns and replace this progress dialog, not the other way
            // round.
            showProgressDialog(ImmClientConfigFragment.this.getString(R.string.imm_client_config_message_0100));
        }

        /**
         * Cancel writes no preferences and leaves the edits in the fields; it only asks the host
         * to hide the system UI and check the licence.
         */
        private void clickCancel() {
            if (mActionListener != null) {
                mActionListener.onHideSystemUI();
                mActionListener.onLicenceCheck();
            }
        }

        private void clickConfirm() {
            boolean changed;
            int serverPort;
            int mqttPort;
            // An empty or non-numeric port or MQTT port field rejects the confirm here, before
            // any preference is written.
            try {
                serverPort = Integer.parseInt(mClientBaseConfigPortDesc.getText().toString());
                mqttPort = Integer.parseInt(mClientBaseConfigMqttPortDesc.getText().toString());
            } catch (NumberFormatException e) {
                Log.w(TAG, "clickConfirm(): " + e.getMessage());
                return;
            }
            // Every comparison is joined with the non-short-circuit |, so all of them run.
            changed = AppPreference.getUseCustom() !=
                    mClientBaseConfigCheckbox.isChecked() |
                    AppPreference.isAutoRestart() !=
                            mClientBaseConfigCheckboxAutoRestart.isChecked() |
                    !AppPreference.getClientID()
                            .equals(mClientBaseConfigIdDesc.getText().toString()) |
                    !AppPreference.getClientName()
                            .equals(mClientBaseConfigNameDesc.getText().toString()) |
                    AppPreference.isHttpsServer() !=
                            mClientBaseConfigCheckboxHttpsServer.isChecked() |
                    !AppPreference.getServer()
                            .equals(mClientBaseConfigServerDesc.getText().toString()) |
                    AppPreference.getServerPort() !=
                            serverPort |
                    AppPreference.getMqttPort() !=
                            mqttPort |
                    AppPreference.isWebInputEnable() !=
                            mClientBaseConfigCheckboxEnableWebInput.isChecked() |
                    AppPreference.isInteractionEnable() !=
                            mClientBaseConfigCheckboxEnableInteraction.isChecked() |
                    !AppPreference.getInteractionKey()
                            .equals(mClientBaseConfigInteractionKey.getText().toString()) |
                    !AppPreference.getEngineeringPsw()
                            .equals(mClientBaseConfigEngineeringKey.getText().toString()) |
                    AppPreference.isDrawerDraggingLocked() !=
                            mClientBaseConfigDrawerDraggingLock.isChecked() |
                            AppPreference.isCmsPathInPortableStorage() !=
                                    mUsePortableStorageCB.isChecked();

            // When any comparison differs, every field is written back, not only the ones that
            // changed.
            if (changed) {
                // This check has to run before setServer below, because afterwards the stored and
                // entered servers would always match. A new server resets the power schedules,
                // both log switches and the kiosk setup.
                if (!AppPreference.getServer()
                        .equals(mClientBaseConfigServerDesc.getText().toString())) {
                    AppPreference.setPowerOffSchedule(null);
                    AppPreference.setPowerOnSchedule(null);
                    AppPreference.setLogSwitch(LogSwitch.parseData(LogSwitch.Type.PLAY, false, Long.MIN_VALUE));
                    AppPreference.setLogSwitch(LogSwitch.parseData(LogSwitch.Type.TOUCH, false, Long.MIN_VALUE));
                    AppPreference.setKioskSetup(KioskSetup.Builder.newInstance().create());
                }

                AppPreference.setUseCustom(mClientBaseConfigCheckbox.isChecked());
                AppPreference.setAutoRestart(mClientBaseConfigCheckboxAutoRestart.isChecked());
                AppPreference.setClientID(mClientBaseConfigIdDesc.getText().toString());
                // The name is stored upper-cased, so an entry such as "kiosk1" is saved as
                // "KIOSK1".
                AppPreference.setClientName(mClientBaseConfigNameDesc.getText().toString().toUpperCase());
                AppPreference.setHttpsServerSwitch(mClientBaseConfigCheckboxHttpsServer.isChecked());
                AppPreference.setServer(mClientBaseConfigServerDesc.getText().toString());
                AppPreference.setServerPort(serverPort);
                AppPreference.setMqttPort(mqttPort);
                AppPreference.setWebInput(mClientBaseConfigCheckboxEnableWebInput.isChecked());
                AppPreference.setInteraction(mClientBaseConfigCheckboxEnableInteraction.isChecked());
                AppPreference.setInteractionKey(mClientBaseConfigInteractionKey.getText().toString());
                AppPreference.setEngineeringPsw(mClientBaseConfigEngineeringKey.getText().toString());
                AppPreference.setDrawerDraggingLock(mClientBaseConfigDrawerDraggingLock.isChecked());
                AppPreference.setCmsPathInPortableStorage(mUsePortableStorageCB.isChecked());
                // Runs after setClientID, so the backup holds the new ID.
                AppPreference.backupClientID();
            }

            // The heartbeat is reinitialised on every confirm, even when nothing changed.
            // enableHeartbeat reads the auto-restart value just written.
            PSAdminHandler.initHeartbeat();
            PSAdminHandler.enableHeartbeat(AppPreference.isAutoRestart());

            // Advances only out of the first setup phase; later confirms leave the phase as it is.
            if (AppPreference.isSetupPhase1st()) {
                AppPreference.toNextSetupPhase();
            }

            // The drawer is set up before the system UI is hidden and the licence is checked.
            if (mActionListener != null) {
                mActionListener.onSetupDrawer();
                mActionListener.onHideSystemUI();
                mActionListener.onLicenceCheck();
            }
        }

        private void clickUseCustomID() {
            // Rebuilds the QR code so it switches between the client name and the client ID as the
            // custom checkbox toggles.
            mClientBaseConfigQRCode.setImageBitmap(BitmapUtil.getQRCodeBitmap(getSelectedQRCode()));
        }

        private void clickHttpsServer() {
            // Checked gives 443, unchecked gives 80; any custom port already typed is overwritten.
            int serverPort = mClientBaseConfigCheckboxHttpsServer.isChecked() ? 443 : 80;
            mClientBaseConfigPortDesc.setText(String.valueOf(serverPort));
        }

        private void clickSilentInstall() {
            // The box is reset to the real system state whatever the tap did; it turns checked
            // only after the settings steps succeed and onResume runs.
            mClientBaseConfigCheckboxSilentInstall.setChecked(mIsAccessibilityOn && mIsInstallNonMarketApps);

            if (!mIsAccessibilityOn) {
                handleSetupAccessibility();

            } else if (!mIsInstallNonMarketApps) {
                handleSetupInstallNonMarketApps();

            } else {
                AtToast.makeText(getContext(), R.string.accessibility_service_message_0003, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The box is unchecked at once; after a settings screen returns, onResume sets it to the
         * real admin state.
         */
        private void clickDeviceAdministration() {
            mClientBaseConfigCheckboxDeviceAdmin.setChecked(false);

            handleSetupDeviceAdministration();
        }

        private void clickDrawerDraggingLock() {

        }

        private void clickEnableInteraction() {

        }
    }

    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent.getId() == R.id.client_base_config_spinner_server_host) {
                this.handleSelectServerHost(pos);
            }
        }

        /**
         * Index 0 and 1 pick the first two hosts, and any other index picks the third, matching
         * the 0/1/2 order that initViews uses to restore the selection.
         */
        private void handleSelectServerHost(int pos) {
            String serverHost;
            serverHost = pos == 0 ? "dev-signage.example" :
                    pos == 1 ? "preview-signage.example" : "signage.example";
            mClientBaseConfigServerDesc.setText(serverHost);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Each final callback posts its message through the import button, so the dialog work runs on
     * the UI thread. The message is dismissed after 8000 on exception and after 5000 on finish or
     * stop, and then the callback unregisters itself.
     */
    private class ImportCallback implements MessageHandlerProxy.ImportCallback {
        @Override
        public void onException(String message) {
            Runnable runnable = this.createMessageTask(ImmClientConfigFragment.this.getString(R.string.imm_client_config_message_0101) + " " + message);
            Runnable dismissTask = this.dismissMessageTask();
            mImportPSDataBtn.post(runnable);
            mImportPSDataBtn.postDelayed(dismissTask, 8000);

            // After unregistering, a later import must register a new callback; onDestroy clears
            // the registration too, in case the fragment dies mid-import.
            MessageHandlerProxy.getInstance().setImportListener(null);
        }

        @Override
        public void onFinish() {
            Runnable runnable = this.createMessageTask(ImmClientConfigFragment.this.getString(R.string.imm_client_config_message_0102));
            Runnable dismissTask = this.dismissMessageTask();
            mImportPSDataBtn.post(runnable);
            mImportPSDataBtn.postDelayed(dismissTask, 5000);

            MessageHandlerProxy.getInstance().setImportListener(null);
        }

        @Override
        public void onStop() {
            Runnable runnable = this.createMessageTask(ImmClientConfigFragment.this.getString(R.string.imm_client_config_message_0103));
            Runnable dismissTask = this.dismissMessageTask();
            mImportPSDataBtn.post(runnable);
            mImportPSDataBtn.postDelayed(dismissTask, 5000);

            MessageHandlerProxy.getInstance().setImportListener(null);
        }

        /**
         * Captures the message text so the posted task can show it later on the UI thread.
         */
        private Runnable createMessageTask(final String msg) {
            return new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(msg);
                }
            };
        }

        private Runnable dismissMessageTask() {
            return new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            };
        }
    }

    private class AtEditTextListener implements ImeKeyMonitor.ImeKeyListener {
        @Override
        public boolean onKeyPreIme(EditText v, int keyCode, KeyEvent event) {
            // Only the key-up of a back press is handled, so each press asks the host to hide the
            // system UI once rather than on both down and up.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (mActionListener != null) {
                    mActionListener.onHideSystemUI();
                }
            }
            // Returns false in every case, leaving the key event unconsumed by this listener.
            return false;
        }
    }

    /**
     * Implemented by the host screen to react to setup completion and cancellation.
     */
    public interface ActionListener {
        void onSetupDrawer();

        void onLicenceCheck();

        void onHideSystemUI();
    }
}
