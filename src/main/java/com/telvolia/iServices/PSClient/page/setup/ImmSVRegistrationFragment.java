/*
 * Registers or unregisters this device with a remote store service through SVMessenger, and
 * switches one form among several states as replies arrive. onCreate builds the messenger config
 * from AppPreference and installs SVMessengerListener. onCreateView binds the views and posts
 * GoToSyncRegistration, which asks the server for this device's info. Each reply callback posts
 * runnables to mHandler. These show a progress message in the shared mDialog and then move the
 * form to one of three states: account entry, store picking through four cascading spinners
 * (country, province, city, name), or the registered view. Registering sends the store resolved
 * from the spinners together with the typed register key. A successful reply loops back to a
 * device-info request, which then shows the registered view.
 */
package com.telvolia.iServices.PSClient.page.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.view.AtEditText;
import com.telvolia.iServices.PSClient.view.AtToast;
import com.telvolia.iServices.PSClient.view.ImeKeyMonitor;

import imm.ushops.SVMessenger;
import imm.ushops.config.AtUssConfig;
import imm.ushops.info.JsonEIS;
import imm.ushops.info.JsonResp;
import imm.ushops.info.JsonStore;
import imm.utils.data.AES;
import imm.utils.data.DataConverter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 *  REGISTER FOR STORE VUE
 * */
public class ImmSVRegistrationFragment extends Fragment implements TransformerFragment.PageActionListener {
    
    private static final MLog Log = new MLog(true);
    
    /**
     * Appends the identity hash so that log lines from two live instances of this fragment can be
     * told apart.
     */
    private final String TAG = getClass().getSimpleName() +"@"+ Integer.toHexString(hashCode());
    
    /**
     * Codes passed to ConfirmDialogListener; they decide which request its positive button sends.
     */
    private static final int DIALOG_CONFIRM_REGISTER = 1;
    private static final int DIALOG_CONFIRM_UNREGISTER = 2;
    
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment. Messenger callbacks post their UI work here, and onDestroy clears every pending
     * task.
     */
    private final Handler mHandler = new Handler();
    /**
     * One slot shared by the confirm and progress dialogs. Each show path dismisses the current
     * dialog before storing the new one, so only the latest dialog is tracked.
     */
    private Dialog mDialog;
    
    private SVMessenger mSvMessenger;
    /**
     * May be null; AtEditTextListener checks it before calling.
     */
    private ActionListener mActionListener;
    
    private TextView mSvRegTitle;
    private AtEditText mSvRegClientID;
    private View mSvRegAccountLabel;
    private AtEditText mSvRegAccountID;
    private View mSvRegAccountCheckButton;
    private View mSvRegStoreAreaLabel;
    private Spinner mSvRegStoreAreaSpinner1;
    private Spinner mSvRegStoreAreaSpinner2;
    private Spinner mSvRegStoreAreaSpinner3;
    private Spinner mSvRegStoreAreaSpinner4;
    private View mSvRegStoreIdLabel;
    private AtEditText mSvRegStoreID;
    private View mSvRegisterButton;
    private View mSvUnregisterButton;
    
    /**
     * Distinct keys shown by each spinner, in adapter order, so a selected position indexes
     * straight back into the matching list.
     */
    private List<String> mStoreCountryKeys = new ArrayList<>();
    private List<String> mStoreProvinceKeys = new ArrayList<>();
    private List<String> mStoreCityKeys = new ArrayList<>();
    private List<String> mStoreNameKeys = new ArrayList<>();
    
    /**
     * Current selection at each level. Deeper handlers re-filter the full store list with these
     * keys, so they are only valid when set from the top level down.
     */
    private String mStoreCountryKey = "";
    private String mStoreProvinceKey = "";
    private String mStoreCityKey = "";
    private String mStoreNameKey = "";
    /**
     * Store id resolved from the four selected keys by handleSelectStoreArea4 and sent by
     * registerDevice. It stays empty until all four keys match a store.
     */
    private String mStoreID = "";
    
    /**
     * Last selected spinner positions; -1 until the matching spinner reports a selection.
     */
    private int mStoreCountryIndex = -1;
    private int mStoreProvinceIndex = -1;
    private int mStoreCityIndex = -1;
    private int mStoreNameIndex = -1;
    
    
    
    public static ImmSVRegistrationFragment newInstance() {
        ImmSVRegistrationFragment instance = new ImmSVRegistrationFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getArguments();
        
        AtUssConfig config;
        
        // store vue
        SVMessenger.init(getContext().getApplicationContext());
        mSvMessenger = SVMessenger.getInstance();
    
        // The client id is the custom client name when custom naming is enabled, otherwise the
        // stored client id. The same value is used later as device id, gateway id and license
        // name. SSL verification is switched on, and the license cipher built here is what
        // registerDevice encrypts with.
        config = AtUssConfig.Builder.newInstance()
                                    .setClientID(AppPreference.getUseCustom() ? AppPreference.getClientName() : AppPreference.getClientID())
                                    .setHostName(AppPreference.getStoreVueApiHost())
                                    .setHostPort(AppPreference.getStoreVueApiPort())
                                    .enableSSLVerify(true)
                                    .setLicense(new AES("LICENSE_AES_PLACEHOLDER_1",
                                                        "LICENSE_AES_PLACEHOLDER_2",
                                                        "AES/CBC/PKCS7Padding"))
                                    .create();
        
        // The config must be in place before requests are made. The callback set next is cleared
        // again in onDestroy.
        mSvMessenger.initialize(config);
        mSvMessenger.setCallback(new SVMessengerListener());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_imm_sv_registration, container, false);
    
        // Must run before initViews, which dereferences every view field set here.
        initViewIDs(v);
        initViews();
        
        return v;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // A null token removes all pending and delayed tasks, so a GoTo* or dialog task queued
        // with a 6 or 8 second delay cannot touch this fragment's views after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Detaches this fragment so that replies arriving after destruction are not delivered to
        // it.
        mSvMessenger.setCallback(null);
    }
    
    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }
    
    private void initViewIDs(View viewRoot) {
        mSvRegTitle = viewRoot.findViewById(R.id.sv_registration_title);
        mSvRegClientID = viewRoot.findViewById(R.id.sv_registration_client_id);
        mSvRegAccountLabel = viewRoot.findViewById(R.id.sv_registration_account_label);
        mSvRegAccountID = viewRoot.findViewById(R.id.sv_registration_account_id);
        mSvRegAccountCheckButton = viewRoot.findViewById(R.id.sv_registration_account_check_button);
        mSvRegStoreAreaLabel = viewRoot.findViewById(R.id.sv_registration_store_area_label);
        mSvRegStoreAreaSpinner1 = viewRoot.findViewById(R.id.sv_registration_store_area_spinner1);
        mSvRegStoreAreaSpinner2 = viewRoot.findViewById(R.id.sv_registration_store_area_spinner2);
        mSvRegStoreAreaSpinner3 = viewRoot.findViewById(R.id.sv_registration_store_area_spinner3);
        mSvRegStoreAreaSpinner4 = viewRoot.findViewById(R.id.sv_registration_store_area_spinner4);
        mSvRegStoreIdLabel = viewRoot.findViewById(R.id.sv_registration_store_id_label);
        mSvRegStoreID = viewRoot.findViewById(R.id.sv_registration_store_id);
        mSvRegisterButton = viewRoot.findViewById(R.id.sv_registration_register_button);
        mSvUnregisterButton = viewRoot.findViewById(R.id.sv_registration_unregister_button);
    }
    
    private void initViews() {
        // Shows the client id the config actually resolved, custom name or stored id.
        mSvRegClientID.setText(mSvMessenger.getConfig().clientID);
        
        // One listener instance serves all three text fields; it only reacts to the IME back key.
        AtEditTextListener editTextListener = new AtEditTextListener();
        mSvRegClientID.setImeKeyListener(editTextListener);
        mSvRegAccountID.setImeKeyListener(editTextListener);
        mSvRegStoreID.setImeKeyListener(editTextListener);
        
        ClickListener clickListener = new ClickListener();
        mSvRegAccountCheckButton.setOnClickListener(clickListener);
        mSvRegisterButton.setOnClickListener(clickListener);
        mSvUnregisterButton.setOnClickListener(clickListener);
    
        SpinnerListener spinnerListener = new SpinnerListener();
        mSvRegStoreAreaSpinner1.setOnItemSelectedListener(spinnerListener);
        mSvRegStoreAreaSpinner2.setOnItemSelectedListener(spinnerListener);
        mSvRegStoreAreaSpinner3.setOnItemSelectedListener(spinnerListener);
        mSvRegStoreAreaSpinner4.setOnItemSelectedListener(spinnerListener);
        
        // Posted rather than run inline, so the first device-info request and its progress dialog
        // happen on a later loop pass, after onCreateView has returned.
        mHandler.post(new GoToSyncRegistration()); // request eis device info
    }
    
    /**
     * Asks for this device's registration state, keyed by the client id. The reply arrives in the
     * ReqInfo overloads of SVMessengerListener.
     */
    private void fetchDeviceInfo() {
        mSvMessenger.request(JsonEIS.ReqInfo.Builder.newInstance()
                                                    .setDeviceID(mSvMessenger.getConfig().clientID)
                                                    .create());
    }
    
    /**
     * Reads the account id straight from the field; handleClickAccountCheck only calls this when
     * the field is non-empty.
     */
    private void fetchStoreList() {
        mSvMessenger.request(JsonStore.ReqNameList.Builder.newInstance()
                                                          .setAccID(mSvRegAccountID.getText().toString())
                                                          .create());
    }
    
    /**
     * Builds the license JSON from the client id and a fixed model name, encrypts its bytes with
     * the config's licCryptology, and sends them hex-encoded. The register key comes from the
     * store id field, and the store from mStoreID as set by the fourth spinner.
     */
    private void registerDevice() {
        byte[] licenseContent = mSvMessenger.getConfig().licCryptology.encrypt(JsonEIS.ReqAdd.License.Builder
                                                                                       .newInstance()
                                                                                       .setGatewayID(mSvMessenger.getConfig().clientID)
                                                                                       .setModelName(
                                                                                               "StoreVue Signage")
                                                                                       .setName(
                                                                                               mSvMessenger.getConfig().clientID)
                                                                                       .create()
                                                                                       .toJson().getBytes());
    
        JsonEIS.ReqAdd reqAdd = JsonEIS.ReqAdd.Builder.newInstance()
                                                      .setRegisterKey(mSvRegStoreID.getText().toString())
                                                      .setStoreID(mStoreID)
                                                      .setDeviceID(mSvMessenger.getConfig().clientID)
                                                      .setLicenseContent(DataConverter.getHexFromBytes(
                                                              licenseContent))
                                                      .create();
        
        mSvMessenger.request(reqAdd);
    }
    
    /**
     * Takes the store id from the device info last received through the messenger, not from the
     * spinners. The register key is the one typed into the store id field.
     */
    private void unregisterDevice() {
        JsonEIS.ReqUnregister reqUnregister = JsonEIS.ReqUnregister.Builder.newInstance()
                                                                           .setRegisterKey(mSvRegStoreID.getText()
                                                                                                        .toString())
                                                                           .setStoreID(mSvMessenger.getEisInfo().store.storeID)
                                                                           .setDeviceID(mSvMessenger
                                                                                                .getConfig().clientID)
                                                                           .create();
        
        mSvMessenger.request(reqUnregister);
    }
    
    /**
     * Builds a dropdown adapter over the given keys; null data yields an empty adapter.
     */
    private ArrayAdapter<String> createSpinnerAdapter(List<String> data) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        if (data != null) {
            adapter.addAll(data);
        }
        
        return adapter;
    }
    
    /**
     * Returns the distinct countries in first-seen order, using a linear scan of the keys
     * collected so far for each store. For example, countries [A, B, A] give [A, B]. A null or
     * empty input gives a new empty list.
     */
    private List<String> getCountryKeys(List<JsonStore.RespNameList.Store> storeLists) {
        if (storeLists != null && storeLists.size() > 0) {
            List<String> children = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                boolean found = false;
                for (String child : children) {
                    // The assignment inside the condition records the match, so after the break
                    // found is true and the store's country is not added again.
                    if (found = child.equals(store.country)) {
                        break;
                    }
                }
                if (!found) {
                    children.add(store.country);
                }
            }
            return children;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Same first-seen de-duplication as getCountryKeys, applied to the province field.
     */
    private List<String> getProvinceKeys(List<JsonStore.RespNameList.Store> storeLists) {
        if (storeLists != null && storeLists.size() > 0) {
            List<String> children = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                boolean found = false;
                for (String child : children) {
                    if (found = child.equals(store.province)) {
                        break;
                    }
                }
                if (!found) {
                    children.add(store.province);
                }
            }
            return children;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Same first-seen de-duplication as getCountryKeys, applied to the city field.
     */
    private List<String> getCityKeys(List<JsonStore.RespNameList.Store> storeLists) {
        if (storeLists != null && storeLists.size() > 0) {
            List<String> children = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                boolean found = false;
                for (String child : children) {
                    if (found = child.equals(store.city)) {
                        break;
                    }
                }
                if (!found) {
                    children.add(store.city);
                }
            }
            return children;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Same first-seen de-duplication as getCountryKeys, applied to the store name. Two stores with
     * the same name in one city collapse to one entry.
     */
    private List<String> getNameKeys(List<JsonStore.RespNameList.Store> storeLists) {
        if (storeLists != null && storeLists.size() > 0) {
            List<String> children = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                boolean found = false;
                for (String child : children) {
                    if (found = child.equals(store.storeName)) {
                        break;
                    }
                }
                if (!found) {
                    children.add(store.storeName);
                }
            }
            return children;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Keeps the stores whose country equals the key, in input order. A null or empty list or key
     * gives an empty list, which leaves the next spinner empty.
     */
    private List<JsonStore.RespNameList.Store> getStoreByCountry(List<JsonStore.RespNameList.Store> storeLists, String country) {
        if (storeLists != null && storeLists.size() > 0 && country != null && !country.isEmpty()) {
            List<JsonStore.RespNameList.Store> matches = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                if (country.equals(store.country)) {
                    matches.add(store);
                }
            }
            return matches;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Province filter with the same empty-input rule. Callers pass it the output of the country
     * filter, so a province name is matched only within the selected country.
     */
    private List<JsonStore.RespNameList.Store> getStoreByProvince(List<JsonStore.RespNameList.Store> storeLists, String province) {
        if (storeLists != null && storeLists.size() > 0 && province != null && !province.isEmpty()) {
            List<JsonStore.RespNameList.Store> matches = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                if (province.equals(store.province)) {
                    matches.add(store);
                }
            }
            return matches;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * City filter with the same empty-input rule, applied to the province-filtered list.
     */
    private List<JsonStore.RespNameList.Store> getStoreByCity(List<JsonStore.RespNameList.Store> storeLists, String city) {
        if (storeLists != null && storeLists.size() > 0 && city != null && !city.isEmpty()) {
            List<JsonStore.RespNameList.Store> matches = new ArrayList<>();
            for (JsonStore.RespNameList.Store store : storeLists) {
                if (city.equals(store.city)) {
                    matches.add(store);
                }
            }
            return matches;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Closes whatever dialog is current first, so the confirm dialog replaces a progress message
     * rather than stacking on it.
     */
    private void showRegisterConfirmDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        
        ConfirmDialogListener confirmDialogListener = new ConfirmDialogListener(DIALOG_CONFIRM_REGISTER);
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppTheme_SVRegDialog);
        dialogBuilder.setTitle(R.string.imm_sv_registration_dialog_title_confirm);
        dialogBuilder.setMessage(R.string.imm_sv_registration_message_0002);
        dialogBuilder.setPositiveButton(R.string.imm_sv_registration_dialog_button_confirm, confirmDialogListener);
        dialogBuilder.setNegativeButton(R.string.imm_sv_registration_dialog_button_cancel, confirmDialogListener);
        // Not cancelable, so only the confirm or cancel button closes it; both route to
        // ConfirmDialogListener.
        dialogBuilder.setCancelable(false);
        mDialog = dialogBuilder.create();
        
        // The window is non-focusable while it is shown, and the immersive flags are set on its
        // decor view before focus is restored. Showing the dialog therefore does not bring back
        // the hidden system bars.
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mDialog.show();
        mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    
    /**
     * Same construction as showRegisterConfirmDialog, with the unregister style, message and
     * dialog type.
     */
    private void showUnregisterConfirmDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        
        ConfirmDialogListener confirmDialogListener = new ConfirmDialogListener(DIALOG_CONFIRM_UNREGISTER);
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppTheme_SVUnRegDialog);
        dialogBuilder.setTitle(R.string.imm_sv_registration_dialog_title_confirm);
        dialogBuilder.setMessage(R.string.imm_sv_registration_message_0003);
        dialogBuilder.setPositiveButton(R.string.imm_sv_registration_dialog_button_confirm, confirmDialogListener);
        dialogBuilder.setNegativeButton(R.string.imm_sv_registration_dialog_button_cancel, confirmDialogListener);
        dialogBuilder.setCancelable(false);
        mDialog = dialogBuilder.create();

        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mDialog.show();
        mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    
    /**
     * Posted through mHandler, so the toast is made on the handler's thread whichever thread calls
     * this.
     */
    private void showToastMessage(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "showToastMessage(): " + message);
                AtToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    
    
    /**
     * Returns false, so key events are never consumed by this page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
    
    @Override
    public void onPageLeft() {
    }
    
    @Override
    public void onPageSelected() {
    }
    
    @Override
    public boolean onBackPressed() {
        return true;
    }
    
    
    
    /**
     * On key-up of the back key while the keyboard is up, asks the host to hide the system UI
     * again. Returns false in every case, so the edit text still handles the key.
     */
    private class AtEditTextListener implements ImeKeyMonitor.ImeKeyListener {
        @Override
        public boolean onKeyPreIme(EditText editText, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (mActionListener != null) {
                    mActionListener.onHideSystemUI();
                }
            } // else, skip
            
            return false;
        }
    }
    
    /**
     * Each request type has three overloads: a parsed success, a server JsonResp error and a
     * thrown exception. Every UI change is posted to mHandler. Error paths show a message and
     * dismiss it after 6 or 8 seconds, leaving the form in its current state.
     */
    private class SVMessengerListener implements SVMessenger.Callback {
        
        @Override // ADD DEVICE
        public void onResp(JsonEIS.ReqAdd request, JsonEIS.RespAdd response) {
            // After a successful add, the device info is fetched again. Its reply decides whether
            // the registered view is shown.
            mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0006)));
            fetchDeviceInfo();
        }
        
        @Override // ADD DEVICE
        public void onResp(JsonEIS.ReqAdd request, JsonResp error) {
            // E1014 gets its own message and a shorter 6 second display; every other code shows
            // for 8 seconds. The numeric code is appended after "EC" in both cases.
            if (JsonResp.Error.E1014.equals(error)) {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0015) + " EC" + error.errorCode));
                mHandler.postDelayed(new DismissDialogTask(), 6000);
            } else {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0007) + " EC" + error.errorCode));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
        @Override // ADD DEVICE
        public void onResp(JsonEIS.ReqAdd request, Exception e) {
            // Connect and unknown-host failures share one message and timeouts get another. Any
            // other exception shows its own message text.
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0016)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else if (e instanceof SocketTimeoutException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0017)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else {
                mHandler.post(new ShowProgressDialogTask(e.getMessage()));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
        @Override // DEVICE INFO
        public void onResp(JsonEIS.ReqInfo request, JsonEIS.RespInfo response) {
            // The device status is appended after "DS". The next screen opens 6 seconds later, so
            // the message stays readable.
            if (response.isRegistered()) {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0006) + " DS" + response.device.status));
                mHandler.postDelayed(new GoToRegisteredDevice(), 6000);
            } else {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0012) + " DS" + response.device.status));
                mHandler.postDelayed(new GoToCheckAccountID(), 6000);
            }
        }
        
        @Override // DEVICE INFO
        public void onResp(JsonEIS.ReqInfo request, JsonResp error) {
            // E1009 is treated like an unregistered device and leads to account entry. Any other
            // code shows the code and server message for 8 seconds.
            if (JsonResp.Error.E1009.equals(error)) {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0012) + " EC" + error.errorCode));
                mHandler.postDelayed(new GoToCheckAccountID(), 6000);
            } else {
                mHandler.post(new ShowProgressDialogTask("EC" + error.errorCode + " " + error.errorMessage));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
        @Override // DEVICE INFO
        public void onResp(JsonEIS.ReqInfo request, Exception e) {
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0016)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else if (e instanceof SocketTimeoutException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0017)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else {
                mHandler.post(new ShowProgressDialogTask(e.getMessage()));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
        @Override // UNREGISTER
        public void onResp(JsonEIS.ReqUnregister request, JsonEIS.RespUnregister response) {
            // After unregistering, the page restarts from GoToSyncRegistration 8 seconds later.
            // That re-queries the device info and so normally reaches account entry.
            mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0008)));
            mHandler.postDelayed(new GoToSyncRegistration(), 8000);
        }
        
        @Override // UNREGISTER
        public void onResp(JsonEIS.ReqUnregister request, JsonResp error) {
            mHandler.post(new ShowProgressDialogTask(error.errorCode + " " + error.errorMessage));
            mHandler.postDelayed(new DismissDialogTask(), 8000);
        }
        
        @Override // UNREGISTER
        public void onResp(JsonEIS.ReqUnregister request, Exception e) {
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0016)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else if (e instanceof SocketTimeoutException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0017)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else {
                mHandler.post(new ShowProgressDialogTask(e.getMessage()));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
        @Override // NAME LIST
        public void onResp(JsonStore.ReqNameList request, JsonStore.RespNameList response) {
            // With no stores for the account, the message is shown and the account form stays as
            // it is. Otherwise GoToLoadDeviceLoc reads the list back through getStoreNameList
            // rather than from this response.
            if (response.getStoreCount() <= 0) {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0013)));
                mHandler.postDelayed(new DismissDialogTask(), 6000);
            } else {
                mHandler.post(new GoToLoadDeviceLoc());
            }
        }
        
        @Override // NAME LIST
        public void onResp(JsonStore.ReqNameList request, JsonResp error) {
            // E1009 has its own message here and is shown for 6 seconds; other codes show the code
            // and server message for 8 seconds.
            if (JsonResp.Error.E1009.equals(error)) {
                mHandler.post(new ShowProgressDialogTask(
                        getString(R.string.imm_sv_registration_message_0014) + " EC" + error.errorCode));
                mHandler.postDelayed(new DismissDialogTask(), 6000);
            } else {
                mHandler.post(new ShowProgressDialogTask("EC" + error.errorCode + " " + error.errorMessage));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
        @Override // NAME LIST
        public void onResp(JsonStore.ReqNameList request, Exception e) {
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0016)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else if (e instanceof SocketTimeoutException) {
                mHandler.post(new ShowProgressDialogTask(getString(R.string.imm_sv_registration_message_0017)));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            } else {
                mHandler.post(new ShowProgressDialogTask(e.getMessage()));
                mHandler.postDelayed(new DismissDialogTask(), 8000);
            }
        }
        
    }
    
    /**
     * One instance handles all three buttons, dispatching on the clicked view's id.
     */
    private class ClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.sv_registration_account_check_button) {
                handleClickAccountCheck();
            } else if (v.getId() == R.id.sv_registration_register_button) {
                handleClickRegisterCheck();
            } else if (v.getId() == R.id.sv_registration_unregister_button) {
                handleClickUnregisterCheck();
            }
        }
        
        private void handleClickAccountCheck() {
            // An empty account id shows the field's hint as a toast, and no request is sent.
            if (mSvRegAccountID.getText().toString().isEmpty()) {
                showToastMessage(getString(R.string.imm_sv_registration_field_hint_store_account));
            } else {
                fetchStoreList();
            }
        }
        
        private void handleClickRegisterCheck() {
            // Both register and unregister require a non-empty register key before their confirm
            // dialog opens.
            if (mSvRegStoreID.getText().toString().isEmpty()) {
                showToastMessage(getString(R.string.imm_sv_registration_field_hint_store_id));
            } else {
                showRegisterConfirmDialog();
            }
        }
        
        private void handleClickUnregisterCheck() {
            if (mSvRegStoreID.getText().toString().isEmpty()) {
                showToastMessage(getString(R.string.imm_sv_registration_field_hint_store_id));
            } else {
                showUnregisterConfirmDialog();
            }
        }
        
    }
    
    /**
     * dialogType, fixed at construction, selects the request sent on confirm. Cancel only
     * dismisses the dialog.
     */
    private class ConfirmDialogListener implements DialogInterface.OnClickListener {
        
        private final int dialogType;
        
        protected ConfirmDialogListener(int dialogType) {
            this.dialogType = dialogType;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                if (dialogType == DIALOG_CONFIRM_REGISTER) {
                    handleConfirmRegister();
                } else if (dialogType == DIALOG_CONFIRM_UNREGISTER) {
                    handleConfirmUnregister();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }
        
        private void handleConfirmRegister() {
            String message = getString(R.string.imm_sv_registration_message_0004);
            // Run inline, since dialog clicks arrive on the UI thread. The progress dialog
            // replaces the confirm dialog before the request is sent.
            new ShowProgressDialogTask(message).run();
            
            registerDevice();
        }
        
        private void handleConfirmUnregister() {
            String message = getString(R.string.imm_sv_registration_message_0005);
            new ShowProgressDialogTask(message).run();
            
            unregisterDevice();
        }
        
    }
    
    /**
     * Replaces the current dialog with a non-cancelable progress dialog showing message. A
     * DismissDialogTask posted earlier closes whichever dialog is current when it runs.
     */
    private class ShowProgressDialogTask implements Runnable {
        
        private final String message;
        
        protected ShowProgressDialogTask(String message) {
            this.message = message;
        }
        
        @Override
        public void run() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            
            // Inflated with no parent because the dialog supplies the container for setView.
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progressing, null);
            ((TextView) dialogView.findViewById(R.id.dialogProgressMessage)).setText(message);
    
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(dialogView);
            
            mDialog = dialogBuilder.create();
            // Same focus trick as the confirm dialogs, so the progress dialog keeps the system
            // bars hidden.
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mDialog.show();
            mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        
    }
    
    /**
     * Dismisses the current dialog but keeps the reference in mDialog.
     */
    private class DismissDialogTask implements Runnable {
        
        @Override
        public void run() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
        
    }
    
    /**
     * Initial state: hides every form field, shows a progress message and requests device info.
     * Used on first display and after a successful unregister.
     */
    private class GoToSyncRegistration implements Runnable {
        
        @Override
        public void run() {
            Log.i(TAG, this.getClass().getSimpleName() + ".run()");
            
            if (mDialog != null) {
                mDialog.dismiss();
            }
            
            mSvRegTitle.setText(R.string.imm_sv_registration_title_0001);
            mSvRegAccountLabel.setVisibility(View.GONE);
            mSvRegAccountID.setVisibility(View.GONE);
            mSvRegAccountCheckButton.setVisibility(View.GONE);
            mSvRegStoreAreaLabel.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner1.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner2.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner3.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner4.setVisibility(View.GONE);
            mSvRegStoreIdLabel.setVisibility(View.GONE);
            mSvRegStoreID.setVisibility(View.GONE);
            mSvRegisterButton.setVisibility(View.GONE);
            mSvUnregisterButton.setVisibility(View.GONE);
            
            String message = getString(R.string.imm_sv_registration_message_0010);
            new ShowProgressDialogTask(message).run();
            
            fetchDeviceInfo();
        }
        
    }
    
    /**
     * Store-picking state. The account fields are left as they were, so they stay visible
     * alongside the spinners.
     */
    private class GoToLoadDeviceLoc implements Runnable {
        
        @Override
        public void run() {
            Log.i(TAG, this.getClass().getSimpleName() + ".run()");
            
            if (mDialog != null) {
                mDialog.dismiss();
            }
            
            mSvRegTitle.setText(R.string.imm_sv_registration_title_0002);
            mSvRegStoreAreaLabel.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner1.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner2.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner3.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner4.setVisibility(View.VISIBLE);
            mSvRegStoreIdLabel.setVisibility(View.VISIBLE);
            mSvRegStoreID.setVisibility(View.VISIBLE);
            mSvRegisterButton.setVisibility(View.VISIBLE);
            mSvUnregisterButton.setVisibility(View.GONE);
    
            // Top-level keys come from the full store list the messenger holds from the last
            // name-list reply.
            mStoreCountryKeys = getCountryKeys(mSvMessenger.getStoreNameList().getStores());
            
            // Listeners are attached again because GoToRegisteredDevice removes them.
            SpinnerListener spinnerListener = new SpinnerListener();
            mSvRegStoreAreaSpinner1.setOnItemSelectedListener(spinnerListener);
            mSvRegStoreAreaSpinner2.setOnItemSelectedListener(spinnerListener);
            mSvRegStoreAreaSpinner3.setOnItemSelectedListener(spinnerListener);
            mSvRegStoreAreaSpinner4.setOnItemSelectedListener(spinnerListener);
            
            // Given a non-empty adapter, the spinner reports its first item as selected. That runs
            // handleSelectStoreArea1, which fills the next level in turn, down to the store id.
            mSvRegStoreAreaSpinner1.setAdapter(createSpinnerAdapter(mStoreCountryKeys));
            // Deeper levels are cleared until the cascade from the first spinner refills them.
            mSvRegStoreAreaSpinner2.setAdapter(null);
            mSvRegStoreAreaSpinner3.setAdapter(null);
            mSvRegStoreAreaSpinner4.setAdapter(null);
        }
        
    }
    
    /**
     * Account-entry state: only the account label, field and check button are shown.
     */
    private class GoToCheckAccountID implements Runnable {
        
        @Override
        public void run() {
            Log.i(TAG, this.getClass().getSimpleName() + ".run()");
            
            if (mDialog != null) {
                mDialog.dismiss();
            }
            
            mSvRegTitle.setText(R.string.imm_sv_registration_title_0002);
            mSvRegAccountLabel.setVisibility(View.VISIBLE);
            mSvRegAccountID.setVisibility(View.VISIBLE);
            mSvRegAccountCheckButton.setVisibility(View.VISIBLE);
            mSvRegStoreAreaLabel.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner1.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner2.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner3.setVisibility(View.GONE);
            mSvRegStoreAreaSpinner4.setVisibility(View.GONE);
            mSvRegStoreIdLabel.setVisibility(View.GONE);
            mSvRegStoreID.setVisibility(View.GONE);
            mSvRegisterButton.setVisibility(View.GONE);
            mSvUnregisterButton.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Registered state: shows the device's current store read-only, with the store id field for
     * the key and the unregister button.
     */
    private class GoToRegisteredDevice implements Runnable {
        
        @Override
        public void run() {
            Log.i(TAG, this.getClass().getSimpleName() + ".run()");
            
            if (mDialog != null) {
                mDialog.dismiss();
            }
            
            mSvRegTitle.setText(R.string.imm_sv_registration_title_0003);
            mSvRegAccountLabel.setVisibility(View.GONE);
            mSvRegAccountID.setVisibility(View.GONE);
            mSvRegAccountCheckButton.setVisibility(View.GONE);
            mSvRegStoreAreaLabel.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner1.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner2.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner3.setVisibility(View.VISIBLE);
            mSvRegStoreAreaSpinner4.setVisibility(View.VISIBLE);
            mSvRegStoreIdLabel.setVisibility(View.VISIBLE);
            mSvRegStoreID.setVisibility(View.VISIBLE);
            mSvRegisterButton.setVisibility(View.GONE);
            mSvUnregisterButton.setVisibility(View.VISIBLE);
            
            // Each spinner gets a single item from the stored device info instead of values
            // filtered from a store list.
            mStoreCountryKeys = new ArrayList<>();
            mStoreProvinceKeys = new ArrayList<>();
            mStoreCityKeys = new ArrayList<>();
            mStoreNameKeys = new ArrayList<>();
            
            mStoreCountryKeys.add(mSvMessenger.getEisInfo().store.country);
            mStoreProvinceKeys.add(mSvMessenger.getEisInfo().store.province);
            mStoreCityKeys.add(mSvMessenger.getEisInfo().store.city);
            mStoreNameKeys.add(mSvMessenger.getEisInfo().store.storeName);
    
            // Listeners are removed before the adapters are set, so selecting these items does not
            // run the cascade against the store name list.
            mSvRegStoreAreaSpinner1.setOnItemSelectedListener(null);
            mSvRegStoreAreaSpinner2.setOnItemSelectedListener(null);
            mSvRegStoreAreaSpinner3.setOnItemSelectedListener(null);
            mSvRegStoreAreaSpinner4.setOnItemSelectedListener(null);
            
            mSvRegStoreAreaSpinner1.setAdapter(createSpinnerAdapter(mStoreCountryKeys));
            mSvRegStoreAreaSpinner2.setAdapter(createSpinnerAdapter(mStoreProvinceKeys));
            mSvRegStoreAreaSpinner3.setAdapter(createSpinnerAdapter(mStoreCityKeys));
            mSvRegStoreAreaSpinner4.setAdapter(createSpinnerAdapter(mStoreNameKeys));
        }
        
    }
    
    /**
     * Drives the cascade. Each level's selection refills the next spinner's adapter, and that
     * adapter's own first-item selection continues down to handleSelectStoreArea4.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.sv_registration_store_area_spinner1) {
                handleSelectStoreArea1(position);
            } else if (parent.getId() == R.id.sv_registration_store_area_spinner2) {
                handleSelectStoreArea2(position);
            } else if (parent.getId() == R.id.sv_registration_store_area_spinner3) {
                handleSelectStoreArea3(position);
            } else if (parent.getId() == R.id.sv_registration_store_area_spinner4) {
                handleSelectStoreArea4(position);
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
        
        /**
         * The position indexes mStoreCountryKeys, which holds the same items in the same order as
         * the adapter. Spinners 3 and 4 are cleared so that no stale city or name remains while
         * spinner 2 refills.
         */
        private void handleSelectStoreArea1(int position) {
            mStoreCountryIndex = position;
            mStoreCountryKey = mStoreCountryKeys.get(mStoreCountryIndex);
            
            List<JsonStore.RespNameList.Store> storeCountryLists = getStoreByCountry(
                    mSvMessenger.getStoreNameList().getStores(),
                    mStoreCountryKey);
            
            mStoreProvinceKeys = getProvinceKeys(storeCountryLists);
            
            mSvRegStoreAreaSpinner2.setAdapter(createSpinnerAdapter(mStoreProvinceKeys));
            mSvRegStoreAreaSpinner3.setAdapter(null);
            mSvRegStoreAreaSpinner4.setAdapter(null);
        }
        
        /**
         * Recomputes from the full store list, filtering by country and then province, instead of
         * keeping the intermediate lists. This relies on mStoreCountryKey having been set by level
         * 1.
         */
        private void handleSelectStoreArea2(int position) {
            mStoreProvinceIndex = position;
            mStoreProvinceKey = mStoreProvinceKeys.get(mStoreProvinceIndex);
            
            List<JsonStore.RespNameList.Store> storeCountryLists = getStoreByCountry(
                    mSvMessenger.getStoreNameList().getStores(),
                    mStoreCountryKey);
            
            List<JsonStore.RespNameList.Store> storeProvinceLists = getStoreByProvince(storeCountryLists,
                                                                                       mStoreProvinceKey);
            
            mStoreCityKeys = getCityKeys(storeProvinceLists);
            
            mSvRegStoreAreaSpinner3.setAdapter(createSpinnerAdapter(mStoreCityKeys));
            mSvRegStoreAreaSpinner4.setAdapter(null);
        }
        
        /**
         * Filters country, then province, then city from the full list before listing store names,
         * so equal city names in other provinces do not leak in.
         */
        private void handleSelectStoreArea3(int position) {
            mStoreCityIndex = position;
            mStoreCityKey = mStoreCityKeys.get(mStoreCityIndex);
            
            List<JsonStore.RespNameList.Store> storeCountryLists = getStoreByCountry(
                    mSvMessenger.getStoreNameList().getStores(),
                    mStoreCountryKey);
            
            List<JsonStore.RespNameList.Store> storeProvinceLists = getStoreByProvince(storeCountryLists,
                                                                                       mStoreProvinceKey);
            
            List<JsonStore.RespNameList.Store> storeCityLists = getStoreByCity(storeProvinceLists, mStoreCityKey);
            mStoreNameKeys = getNameKeys(storeCityLists);
            
            mSvRegStoreAreaSpinner4.setAdapter(createSpinnerAdapter(mStoreNameKeys));
        }
        
        /**
         * Finds the first store whose four fields all equal the selected keys. For example, keys
         * (A, P, C, N) against stores [(A, P, C, M), (A, P, C, N) with id 7] set mStoreID to 7.
         * The reset beforehand means a failed match leaves it empty rather than keeping the
         * previous store.
         */
        private void handleSelectStoreArea4(int position) {
            mStoreNameIndex = position;
            mStoreNameKey = mStoreNameKeys.get(mStoreNameIndex);
            
            mStoreID = "";
            for (JsonStore.RespNameList.Store store : mSvMessenger.getStoreNameList().getStores()) {
                if (store.country.equals(mStoreCountryKey) && store.province.equals(mStoreProvinceKey) && store.city
                        .equals(mStoreCityKey) && store.storeName.equals(mStoreNameKey)) {
                    mStoreID = store.storeID;
                    break;
                }
            }
        }
        
    }
    
    /**
     * Host callbacks. onHideSystemUI is called when the IME back key is released in one of the
     * text fields.
     */
    public interface ActionListener {
        
        void onHideSystemUI();
        
        void onLeave();
        
    }
    
}
