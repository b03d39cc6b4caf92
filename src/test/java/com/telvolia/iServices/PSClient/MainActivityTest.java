/*
 * Drives MainActivity under Robolectric from launch through the splash and initialization views to
 * the page it routes to, and checks the route by the current item of the transformer ViewPager.
 * Each test builds a fresh activity with start(), sets preferences beforehand to choose the route,
 * and moves time with idle(), which runs main-looper tasks on its virtual clock without real
 * waiting. AppPreference, AppSetting and the MessageHandlerProxy singleton are static, so their
 * state outlives a test; tearDown destroys the activity and puts the mode back to USER. Only the
 * licence test waits in real time, because its answer comes from a worker thread.
 */
package com.telvolia.iServices.PSClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.AppSetting;

import imm.cms.info.AtState;
import imm.utils.AtLicense;
import licenceserver.LicenceServer;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start and setup pages through MainActivity as the program starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(); tearDown destroys only the activity it holds at the end, so a test that
     * restarts the activity must destroy the earlier one itself.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Moves the main looper's virtual clock forward and runs every task that falls due on the way;
     * worker threads get no real time from it.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The current item of this pager tells which page the program routed to; the tests expect 14
     * for client setup, 8 for licence setup and 10 for the licence fail page.
     */
    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.transformerContainer);
    }

    /**
     * setup() runs create, start and resume, so the activity reads whatever preferences the test
     * wrote before this call.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Splash (2 s), then initialization (2 s), then its route. */
    private MainActivity startPastSplash() {
        MainActivity activity = start();
        // 4500 ms is the 2000 ms splash plus the 2000 ms initialization, with 500 ms to spare, so
        // the routed page is current on return.
        idle(4500);
        return activity;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // The engineering test turns engineering mode on, and that mode would otherwise carry into
        // the next test.
        AppSetting.setMode(AppSetting.Mode.USER);
    }

    /**
     * No setup phase has been passed yet, so the route ends at client setup. At 2500 ms the splash
     * is over and initialization shows; 2500 ms later the route has run.
     */
    @Test
    public void firstRunGoesFromSplashThroughInitializationToClientSetup() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeCopyRight).getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_init_container).getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_transformer_container).getVisibility());
        assertEquals(14, pager(activity).getCurrentItem());
        assertNotNull(activity.findViewById(R.id.client_base_config_id_desc));
    }

    @Test
    public void laterRunWithoutLicenceFileGoesToLicenceSetup() {
        AppPreference.init(RuntimeEnvironment.getApplication());
        // Moving past the first setup phase makes the route go to the licence check. No licence
        // file exists under the files directory, so page 8 follows.
        AppPreference.toNextSetupPhase();
        MainActivity activity = startPastSplash();
        assertEquals(8, pager(activity).getCurrentItem());
    }

    @Test
    public void laterRunWithRefusedLicenceFileGoesToLicenceFail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreference.init(app);
        AppPreference.toNextSetupPhase();
        // A licence file with content the check refuses, at the path the licence check reads
        // inside the app's files directory.
        File kept = new File(app.getFilesDir(), "License/license.lic");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "LICENCE".getBytes());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the fail page starts CMS messaging, whose folders live on the host's emulated storage
        for (File dir : app.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageEmulated(dir, true);
        // Robolectric starts no real services; registering the binder of a created MqttService
        // makes the app's bindService to that component connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class).create().get().onBind(new Intent(app, MqttService.class)));
        Field instance = AtLicense.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Clearing the static instance makes the next access build a new one, which reads the kept
        // file and asks the server again instead of reusing a result from an earlier test.
        instance.set(null, null); // a new process: the kept file is checked again
        // Port 0 lets the system choose a free port; the resource closes the server after the
        // test. The URL is written with commit(), which writes at once, so it is present before
        // the activity starts.
        try (LicenceServer server = LicenceServer.start(0)) {
            app.getSharedPreferences("imm_license", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.url()).commit();
            MainActivity activity = start();
            idle(2500);
            // The licence request runs on a worker thread, so this polls with real sleeps while
            // running the main looper; it waits for exactly one request and a toast.
            HostWait.onMainLooper(() -> server.requests().size() == 1 && ShadowToast.getLatestToast() != null);
            String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
            assertTrue(toast, toast.startsWith(activity.getString(R.string.imm_licence_config_message_0004) + " Licence file"));
            // A further 2500 ms lets the route settle on the fail page, page 10.
            idle(2500);
            assertEquals(10, pager(activity).getCurrentItem());
            // The proxy is a shared singleton, so a player state left by earlier tests is reset
            // first; otherwise the last assertion could not show that this page started no player.
            MessageHandlerProxy.getInstance().markPlayer(AtState.Player.UNKNOWN); // other tests' players
            ViewPager pager = pager(activity);
            // Each drag is a fast fling: DOWN 10 px from the right edge, ten MOVEs 10 ms apart,
            // each width/12 further left, then UP at x = 10 after 110 ms. For a 480 px wide pager
            // the moves run from 430 to 30 px. Eight drags are enough to pass several pages if
            // swiping worked.
            int y = pager.getHeight() / 2;
            for (int drag = 0; drag < 8; drag++) { // right to left, as far as the player page
                long t = android.os.SystemClock.uptimeMillis();
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
                for (int i = 1; i <= 10; i++) {
                    pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                            pager.getWidth() - 10 - i * pager.getWidth() / 12f, y, 0));
                }
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y, 0));
                // Lets a started page scroll finish before the next drag.
                idle(1000);
            }
            // The fail page holds the pager, and the player state still being UNKNOWN shows the
            // player page was never reached.
            assertEquals("a drag moved the pager", 10, pager.getCurrentItem());
            assertEquals(AtState.Player.UNKNOWN, MessageHandlerProxy.getInstance().getState().player);
        }
    }

    private void tapCopyrightAndEnter(MainActivity activity, String password) {
        View copyright = activity.findViewById(R.id.homeCopyRight);
        for (int i = 0; i < 10; i++) copyright.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2500);
    }

    @Test
    public void engineeringPasswordEnablesEngineeringModeOnlyWhenRight() {
        MainActivity activity = start();
        tapCopyrightAndEnter(activity, "wrong");
        assertFalse(AppSetting.isEngineering());
        // The first activity is destroyed here because start() replaces the controller that
        // tearDown would destroy.
        controller.pause().stop().destroy();

        activity = start();
        tapCopyrightAndEnter(activity, AppPreference.getEngineeringPsw());
        assertTrue(AppSetting.isEngineering());
        // Once engineering mode is on, client setup also shows the MQTT port field and the server
        // host choice.
        idle(2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.client_base_config_mqtt_port_desc).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.client_base_config_spinner_server_host).getVisibility());
        // an emptied MQTT port is refused, not a crash
        ((EditText) activity.findViewById(R.id.client_base_config_mqtt_port_desc)).setText("");
        ((EditText) activity.findViewById(R.id.client_base_config_id_desc)).setText("CLIENT-B");
        // The port is empty while the client ID is new, so the client ID still differing after
        // confirm shows the whole form was refused.
        activity.findViewById(R.id.client_base_config_button_confirm).performClick();
        idle(500);
        assertFalse("CLIENT-B".equals(AppPreference.getClientID()));
    }

    @Test
    public void clientConfigConfirmSavesAndCancelKeepsPreferences() {
        MainActivity activity = startPastSplash();
        // Back is consumed by the client setup page, so the activity does not finish.
        activity.onBackPressed(); // the page consumes Back
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.client_base_config_id_desc)).setText("CLIENT-A");
        ((EditText) activity.findViewById(R.id.client_base_config_interaction_key)).setText("KEY1");
        // Cancel discards the edits: the client ID is unchanged and the first setup phase is still
        // current.
        activity.findViewById(R.id.client_base_config_button_cancel).performClick();
        idle(500);
        assertFalse("CLIENT-A".equals(AppPreference.getClientID()));
        assertTrue(AppPreference.isSetupPhase1st());

        // The drawer item reopens client setup, where confirm saves the ID and key, copies the ID
        // to its backup and ends the first setup phase.
        activity.findViewById(R.id.main_drawer_client_config).performClick();
        idle(500);
        ((EditText) activity.findViewById(R.id.client_base_config_id_desc)).setText("CLIENT-A");
        ((EditText) activity.findViewById(R.id.client_base_config_interaction_key)).setText("KEY1");
        activity.findViewById(R.id.client_base_config_button_confirm).performClick();
        idle(500);
        assertEquals("CLIENT-A", AppPreference.getClientID());
        assertEquals("KEY1", AppPreference.getInteractionKey());
        assertEquals("CLIENT-A", AppPreference.fetchBackupClientID());
        assertFalse(AppPreference.isSetupPhase1st());
        // the licence check follows: no licence file, so the licence setup page
        assertEquals(8, pager(activity).getCurrentItem());
    }

    @Test
    public void clientConfigExtras() throws Exception {
        MainActivity activity = startPastSplash();
        // The QR image is read back as ARGB pixels and decoded with ZXing (luminance source,
        // hybrid binarizer, QR reader); its text must carry the client ID and the device's local
        // IP address.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.client_base_config_qrcode))
                .getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(text, text.contains(AppPreference.getClientID()));
        assertTrue(text, text.contains(imm.utils.AndroidUtil.getLocalIpAddress()));

        View clear = activity.findViewById(R.id.client_base_config_clear_web_storage);
        // Clearing web storage disables its button and reports message 0001 in the app's toast
        // view.
        clear.performClick();
        idle(500);
        assertFalse(clear.isEnabled());
        assertEquals(activity.getString(R.string.imm_client_config_message_0001),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());

        // Robolectric records the intent instead of opening the system's device-admin screen, so
        // the next started activity is that request.
        activity.findViewById(R.id.client_base_config_checkbox_device_admin).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
    }

    @Test
    public void examplePagesCycleRedGreenBlue() {
        MainActivity activity = startPastSplash();
        // Each example page's next button moves to the next one: red at 2, green at 4, blue at 6,
        // and blue leads back to red at 2.
        activity.findViewById(R.id.main_drawer_examples).performClick();
        idle(500);
        String[] titles = {"Red Fragment", "Green Fragment", "Blue Fragment"};
        int[] positions = {2, 4, 6};
        for (int i = 0; i < 3; i++) {
            assertEquals(positions[i], pager(activity).getCurrentItem());
            clickNextOf(activity, titles[i]);
            idle(500);
        }
        assertEquals(2, pager(activity).getCurrentItem());
    }

    /**
     * Searches the child fragments of the transformer for the page whose first child is a TextView
     * showing the title, then clicks its last child, which it takes to be the next button. Fails
     * the test when no page matches.
     */
    private static void clickNextOf(MainActivity activity, String title) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_transformer_container).getChildFragmentManager().getFragments()) {
            android.view.ViewGroup page = (android.view.ViewGroup) f.getView();
            if (page != null && page.getChildAt(0) instanceof TextView
                    && title.equals(((TextView) page.getChildAt(0)).getText().toString())) {
                page.getChildAt(page.getChildCount() - 1).performClick();
                return;
            }
        }
        throw new AssertionError("no page " + title);
    }

    @Test
    public void drawerShowsStatusAndFollowsChanges() {
        // The drawer status text lists the licence, delivery and MQTT status lines and the client
        // ID in use, and is rewritten when the player state changes.
        MainActivity activity = startPastSplash();
        TextView status = activity.findViewById(R.id.main_drawer_status);
        Context context = activity;
        String text = status.getText().toString();
        assertTrue(text, text.contains(context.getString(R.string.nav_header_item_client_license_status_desc)));
        assertTrue(text, text.contains(context.getString(R.string.nav_header_item_delivery_status_desc)));
        assertTrue(text, text.contains(context.getString(R.string.nav_header_item_mqtt_status_desc)));
        assertTrue(text, text.contains(MessageHandlerProxy.getInstance().getUsedClientID()));

        MessageHandlerProxy.getInstance().markPlayer(AtState.Player.PLAYING);
        idle(500);
        assertTrue(status.getText().toString().contains(
                context.getString(R.string.nav_header_item_client_status_playing)));
    }
}
