package com.telvolia.iServices.PSClient;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.page.home.HomeFragment;
import com.telvolia.iServices.PSClient.page.init.InitializationFragment;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.service.PSAdminHandler;
import com.telvolia.iServices.PSClient.service.SilentInstallationHandler;
import com.telvolia.iServices.PSClient.utils.AndroidUtil;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.AppSetting;
import com.telvolia.iServices.PSClient.utils.MLog;

import imm.cms.MessageHandler;
import imm.cms.config.AtCmsConfig;
import imm.cms.config.SystemConfig;
import imm.cms.info.cmd.UpgradeCfg;
import imm.utils.AtLicense;

import java.util.List;

/**
 * Starts the player: runs the static inits, starts CMS messaging, then shows the splash, the
 * initialization page and the transformer pages (setup, licence, store registration, examples and
 * the player). The drawer shows the status, opens the pages nothing else reaches and asks PSAdmin
 * to restore the data.
 */
public class MainActivity extends AppCompatActivity {

    private static final MLog Log = new MLog(true);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * A page of this activity: it hears key events, Back, and when it is left or selected.
     */
    public interface PageActionListener {
        boolean dispatchKeyEvent(KeyEvent event);

        boolean onBackPressed();

        void onPageLeft();

        void onPageSelected();
    }

    private static final int SYSTEM_UI_IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private DrawerLayout mDrawer;
    private TextView mDrawerStatus;
    private View mHomeContainer;
    private View mInitContainer;
    private View mTransformerContainer;
    private HomeFragment mHomeFragment;
    private InitializationFragment mInitFragment;
    private TransformerFragment mTransformerFragment;
    private PageActionListener mPageActionListener;
    private final SilentInstallationHandler mSilentInstaller = new SilentInstallationHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        imm.utils.AndroidUtil.init(context);
        AndroidUtil.init(context);
        SystemConfig.init(context);
        PSAdminHandler.init(context);
        AppPreference.init(context);
        MessageHandler.init(context);
        MessageHandlerProxy.init(context);
        MessageHandlerProxy.getInstance().setActionListener(new ProxyActionListener());
        setupInteraction();

        setContentView(R.layout.activity_main);
        mDrawer = findViewById(R.id.main_drawer);
        mDrawerStatus = findViewById(R.id.main_drawer_status);
        mHomeContainer = findViewById(R.id.main_home_container);
        mInitContainer = findViewById(R.id.main_init_container);
        mTransformerContainer = findViewById(R.id.main_transformer_container);
        DrawerClickListener drawerClickListener = new DrawerClickListener();
        findViewById(R.id.main_drawer_licence_config).setOnClickListener(drawerClickListener);
        findViewById(R.id.main_drawer_client_config).setOnClickListener(drawerClickListener);
        findViewById(R.id.main_drawer_sv_registration).setOnClickListener(drawerClickListener);
        findViewById(R.id.main_drawer_examples).setOnClickListener(drawerClickListener);
        findViewById(R.id.main_drawer_programs).setOnClickListener(drawerClickListener);
        findViewById(R.id.main_drawer_restore_data).setOnClickListener(drawerClickListener);
        mSilentInstaller.setActionListener(new InstallerActionListener());

        FragmentManager fm = getSupportFragmentManager();
        mTransformerFragment = (TransformerFragment) fm.findFragmentById(R.id.main_transformer_container);
        mInitFragment = (InitializationFragment) fm.findFragmentById(R.id.main_init_container);
        mHomeFragment = (HomeFragment) fm.findFragmentById(R.id.main_home_container);
        if (mTransformerFragment == null) {
            mTransformerFragment = TransformerFragment.newInstance();
            mInitFragment = InitializationFragment.newInstance();
            mHomeFragment = HomeFragment.newInstance(0);
            fm.beginTransaction()
                    .add(R.id.main_transformer_container, mTransformerFragment)
                    .add(R.id.main_init_container, mInitFragment)
                    .add(R.id.main_home_container, mHomeFragment)
                    .commitNow();
        }
        mTransformerFragment.setActionListener(new TransformerActionListener());
        mInitFragment.setActionListener(new InitActionListener());
        if (mHomeFragment != null) {
            mHomeFragment.setActionListener(new HomeActionListener());
        } else {
            selectPage(mInitFragment);
        }

        setupDrawer();
        updateStatus();
        hideSystemUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // PSAdmin answers with intents to this activity.
        MessageHandlerProxy.getInstance().onPSAdminMessage(PSAdminHandler.IntResp.parse(intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSilentInstaller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mPageActionListener != null && mPageActionListener.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (mPageActionListener == null || !mPageActionListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        MessageHandlerProxy.getInstance().unInitialize();
        super.onDestroy();
    }

    /**
     * The old page hears onPageLeft, then the new one becomes current, is shown and hears
     * onPageSelected.
     */
    private void selectPage(PageActionListener page) {
        if (mPageActionListener == page) return;
        if (mPageActionListener != null) {
            mPageActionListener.onPageLeft();
        }
        mPageActionListener = page;
        mInitContainer.setVisibility(page == mInitFragment ? View.VISIBLE : View.INVISIBLE);
        mTransformerContainer.setVisibility(page == mTransformerFragment ? View.VISIBLE : View.INVISIBLE);
        page.onPageSelected();
    }

    private void transform(TransformerFragment.TYPE type) {
        Log.i(TAG, "transform(): " + type);
        selectPage(mTransformerFragment);
        mTransformerFragment.transform(type, false);
    }

    /**
     * The licence decides the page: no licence file, its setup; a file that is not valid, the
     * failure page; a valid licence, the player.
     */
    private void checkLicence() {
        AtLicense licence = AtLicense.getInstance();
        transform(!licence.hasLicenseFile() ? TransformerFragment.TYPE.IMM_LICENCE_CONFIG
                : !licence.isLicenseValid() ? TransformerFragment.TYPE.IMM_LICENCE_FAIL
                : TransformerFragment.TYPE.PROGRAMS);
    }

    /**
     * Hands the interaction settings of the client setup to the local servers.
     */
    private void setupInteraction() {
        MessageHandlerProxy.getInstance().enableInteractionKey(AppPreference.isInteractionEnable());
        MessageHandlerProxy.getInstance().setInteractionKey(AppPreference.getInteractionKey());
    }

    private void setupDrawer() {
        mDrawer.setDrawerLockMode(AppPreference.isDrawerDraggingLocked()
                ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void updateStatus() {
        mDrawerStatus.setText(MessageHandlerProxy.getInstance().getClientStatus());
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_IMMERSIVE);
    }

    private class HomeActionListener implements HomeFragment.ActionListener {
        @Override
        public void onShowEnd() {
            if (mHomeFragment == null) return;
            getSupportFragmentManager().beginTransaction().remove(mHomeFragment).commit();
            mHomeFragment = null;
            mHomeContainer.setVisibility(View.GONE);
            selectPage(mInitFragment);
        }

        @Override
        public void onEnableEngineering() {
            Log.i(TAG, "onEnableEngineering()");
            AppSetting.setMode(AppSetting.Mode.ENGINEER);
        }
    }

    private class InitActionListener implements InitializationFragment.ActionListener {
        @Override
        public void onInitReady() {
            checkLicence();
        }

        @Override
        public void onGotoSetupLicense() {
            transform(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
        }

        @Override
        public void onGotoSetupClient() {
            transform(TransformerFragment.TYPE.IMM_CLIENT_CONFIG);
        }

        @Override
        public void onLicenceFail() {
            transform(TransformerFragment.TYPE.IMM_LICENCE_FAIL);
        }
    }

    private class TransformerActionListener implements TransformerFragment.ActionListener {
        @Override
        public void onLicenceCheck() {
            setupInteraction();
            checkLicence();
        }

        @Override
        public void onSetupDrawer() {
            setupDrawer();
        }

        @Override
        public void onPlayProgram(String scheduleName, String programID) {
            Log.i(TAG, "onPlayProgram(): " + scheduleName + ", " + programID);
            updateStatus();
        }

        @Override
        public void onStopProgram(String scheduleName, String programID) {
            Log.i(TAG, "onStopProgram(): " + scheduleName + ", " + programID);
            updateStatus();
        }

        @Override
        public void onHideSystemUI() {
            hideSystemUI();
        }
    }

    private class DrawerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mDrawer.closeDrawer(GravityCompat.START);
            int id = v.getId();
            if (id == R.id.main_drawer_licence_config) {
                transform(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
            } else if (id == R.id.main_drawer_client_config) {
                transform(TransformerFragment.TYPE.IMM_CLIENT_CONFIG);
            } else if (id == R.id.main_drawer_sv_registration) {
                transform(TransformerFragment.TYPE.IMM_SV_REGISTRATION);
            } else if (id == R.id.main_drawer_examples) {
                transform(TransformerFragment.TYPE.EXAMPLE);
            } else if (id == R.id.main_drawer_programs) {
                checkLicence();
            } else if (id == R.id.main_drawer_restore_data) {
                PSAdminHandler.restoreData();
            }
        }
    }

    private class ProxyActionListener implements MessageHandlerProxy.ActionListener {
        /**
         * @param volume 0 to 100, scaled to the music stream's range.
         */
        @Override
        public void onChangeVolume(int volume) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100, 0);
        }

        @Override
        public void onStatusChange() {
            updateStatus();
        }

        /**
         * @param list the APK files of an upgrade, installed one after another.
         */
        @Override
        public void onVersionUpdate(List<String> list) {
            mSilentInstaller.appendInstall(list);
            mSilentInstaller.start();
        }

        /**
         * Each task of PSAdmin's upgrade is installed by PSAdmin.
         */
        @Override
        public void onVersionUpdate(UpgradeCfg.PSAdmin psAdmin) {
            for (UpgradeCfg.PSAdmin.Task task : psAdmin.getTasks()) {
                mSilentInstaller.appendPSAdminInstall(task.toJson());
            }
            mSilentInstaller.start();
        }

        /**
         * PSAdmin's result of an installation moves the queue on.
         */
        @Override
        public void onVersionUpdate(PSAdminHandler.IntResp intResp) {
            mSilentInstaller.onPSAdminResult();
        }

        @Override
        public void onSetConfiguration(String clientID, String serverIP, String serverPort) {
            Log.i(TAG, "onSetConfiguration(): " + clientID + ", " + serverIP + ":" + serverPort);
            try {
                AppPreference.setServerPort(Integer.parseInt(serverPort));
            } catch (NumberFormatException e) {
                Log.w(TAG, "onSetConfiguration(): Invalid port! " + serverPort);
                return;
            }
            AppPreference.setClientID(clientID);
            AppPreference.setServer(serverIP);
            MessageHandlerProxy proxy = MessageHandlerProxy.getInstance();
            AtCmsConfig cmsConfig = AtCmsConfig.Builder.newInstance(proxy.getCmsConfig())
                    .setClientID(clientID).setHostName(serverIP).setHostPort(serverPort).create();
            proxy.changeCmsHost(cmsConfig, 0);
        }
    }

    private class InstallerActionListener implements SilentInstallationHandler.ActionListener {
        @Override
        public void onActionStart() {
            Log.i(TAG, "InstallerActionListener.onActionStart()");
        }

        /**
         * Version 1 opens the system's package installer; version 2 asks PSAdmin.
         */
        @Override
        public void onStartInstaller(SilentInstallationHandler.Task task) {
            if (task.isInstallationV1()) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setData(AndroidUtil.getFileProviderUri(task.action))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, SilentInstallationHandler.REQUEST_INSTALL_PACKAGE);
            } else if (task.isInstallationV2()) {
                UpgradeCfg.PSAdmin.Task apk = UpgradeCfg.PSAdmin.Task.parseData(task.action);
                PSAdminHandler.installApk(apk.packageName, apk.filePath);
            }
        }

        @Override
        public void onFinishInstaller(SilentInstallationHandler.Task task) {
            Log.i(TAG, "InstallerActionListener.onFinishInstaller(): " + task);
        }

        @Override
        public void onActionFinish() {
            Log.i(TAG, "InstallerActionListener.onActionFinish()");
        }
    }
}
