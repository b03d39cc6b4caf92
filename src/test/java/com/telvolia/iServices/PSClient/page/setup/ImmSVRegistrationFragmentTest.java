/*
 * Walks the store registration page of MainActivity against a local HTTPS SvServer seeded from a
 * JSON file, with the javax.net.ssl trust store set to the server's. Each test stores a client ID
 * and the server's host and port in the AppPreference preferences, builds the activity and lets
 * the main looper pass the splash. It then opens the page from the drawer. Steps alternate between
 * clicks, progress-dialog text polled through HostWait, and simulated time advanced with idleFor,
 * while the server's devices() map shows what registration changed. The trust-store properties are
 * set in setUp and cleared in tearDown.
 */
package com.telvolia.iServices.PSClient.page.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.iServices.PSClient.MainActivity;
import com.telvolia.iServices.PSClient.HostWait;
import com.telvolia.iServices.PSClient.R;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import svserver.SvServer;

/** Store registration through MainActivity's drawer, against the HTTPS stand-in (its certificate trusted by the JVM). */
@RunWith(RobolectricTestRunner.class)
public class ImmSVRegistrationFragmentTest {
    /**
     * Started per test from seed.json, which defines the accounts, stores, devices and error codes
     * the assertions expect.
     */
    private SvServer server;
    /**
     * Null until open runs, hence the null check in tearDown.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The bound port is read back through server.port() when open writes the preferences.
        server = SvServer.start(Paths.get("stubs/sv-server/seed.json"), "localhost", 0, null);
        // These are JVM-wide properties, so tearDown clears both to keep later tests from using
        // this store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", SvServer.TRUST_STORE_PASSWORD);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void unregisteredDeviceGetsAccountStep_andAccountStoresFillFourCascadingSpinners() {
        toAccountStep();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_registration_account_check_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sv_registration_register_button).getVisibility());
        checkAccount("acc-demo");
        // The fourth spinner is the end of the cascade, so waiting until it has items covers the
        // three above.
        HostWait.onMainLooper(() -> items(R.id.sv_registration_store_area_spinner4).size() > 0);
        assertEquals(Arrays.asList("Taiwan", "Japan"), items(R.id.sv_registration_store_area_spinner1));
        assertEquals(Arrays.asList("Taipei", "Kaohsiung"), items(R.id.sv_registration_store_area_spinner2));
        assertEquals(Arrays.asList("Xinyi", "Daan"), items(R.id.sv_registration_store_area_spinner3));
        assertEquals(Arrays.asList("Station Front"), items(R.id.sv_registration_store_area_spinner4));
        // Selecting index 1, Japan, refills the lower spinners: Tokyo at the second level and
        // Crossing at the fourth.
        spinner(R.id.sv_registration_store_area_spinner1).setSelection(1);
        HostWait.onMainLooper(() -> items(R.id.sv_registration_store_area_spinner4).equals(Arrays.asList("Crossing")));
        assertEquals(Arrays.asList("Tokyo"), items(R.id.sv_registration_store_area_spinner2));
    }

    @Test
    public void registerAfterConfirmShowsRegisteredStore() {
        toAccountStep();
        checkAccount("acc-demo");
        HostWait.onMainLooper(() -> items(R.id.sv_registration_store_area_spinner4).size() > 0);
        // The key typed here, KEY-101, leads the server to record store S-101 for SV-DEVICE-NEW,
        // as asserted below.
        text(R.id.sv_registration_store_id).setText("KEY-101");
        // confirm checks the dialog wording against message 0002 before pressing the positive
        // button.
        confirm(R.id.sv_registration_register_button, R.string.imm_sv_registration_message_0002);
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0006) + " DS1"));
        assertEquals("S-101", server.devices().get("SV-DEVICE-NEW"));
        // Six seconds of simulated time pass before the title and selection are checked, letting
        // delayed main-looper work run.
        idle(6000);
        assertEquals(string(R.string.imm_sv_registration_title_0003), text(R.id.sv_registration_title).getText().toString());
        assertEquals("Station Front", spinner(R.id.sv_registration_store_area_spinner4).getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_registration_unregister_button).getVisibility());
    }

    @Test
    public void unregisterAfterConfirmRemovesDeviceAndStartsOver() {
        // This device ID is already registered in the seed, so the page opens in the registered
        // state with Park Side selected.
        open("SV-DEVICE-REGISTERED");
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0006) + " DS1"));
        idle(6000);
        assertEquals("Park Side", spinner(R.id.sv_registration_store_area_spinner4).getSelectedItem());
        text(R.id.sv_registration_store_id).setText("KEY-102");
        confirm(R.id.sv_registration_unregister_button, R.string.imm_sv_registration_message_0003);
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0008)));
        assertFalse(server.devices().containsKey("SV-DEVICE-REGISTERED"));
        // Eight seconds of simulated time let the page start over: title 0001, then the
        // unregistered message 0012 again.
        idle(8000);
        assertEquals(string(R.string.imm_sv_registration_title_0001), text(R.id.sv_registration_title).getText().toString());
        HostWait.onMainLooper(() -> dialogText().startsWith(string(R.string.imm_sv_registration_message_0012)));
    }

    @Test
    public void accountErrors_andServerDown() {
        toAccountStep();
        // An empty account raises a custom toast carrying the account field hint, checked right
        // after the idle in checkAccount.
        checkAccount("");
        assertTrue(ShadowToast.showedCustomToast(string(R.string.imm_sv_registration_field_hint_store_account), R.id.toastText));
        // acc-nobody is answered with message 0014 and code EC1009, and acc-empty with message
        // 0013.
        checkAccount("acc-nobody");
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0014) + " EC1009"));
        checkAccount("acc-empty");
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0013)));
        // With the server closed, the next account check cannot connect, and the page shows
        // message 0016.
        server.close();
        checkAccount("acc-demo");
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0016)));
        activity.findViewById(R.id.main_drawer_client_config).performClick(); // leaving the page closes its dialog
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Starts the program with this client ID, lets it route past the splash, then opens the page from the drawer. */
    private void open(String clientId) {
        // Written with commit() before the activity is built, so its first start already sees the
        // server address and client ID; 4500 ms is the simulated time given to pass the splash.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPreference", Context.MODE_PRIVATE).edit()
                .putString("store_vue_api_host", "localhost").putInt("store_vue_api_port", server.port())
                .putString("client_id", clientId).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(4500);
        activity.findViewById(R.id.main_drawer_sv_registration).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toAccountStep() {
        open("SV-DEVICE-NEW");
        // A new device is first answered with message 0012 and code EC1009; after six more seconds
        // the account field is shown.
        HostWait.onMainLooper(() -> dialogText().equals(string(R.string.imm_sv_registration_message_0012) + " EC1009"));
        idle(6000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_registration_account_id).getVisibility());
    }

    private void checkAccount(String account) {
        // Types the account, clicks check and runs queued main-looper work; server replies can
        // arrive later, hence the HostWait calls after it.
        text(R.id.sv_registration_account_id).setText(account);
        activity.findViewById(R.id.sv_registration_account_check_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(int button, int message) {
        activity.findViewById(button).performClick();
        // The cast only holds for buttons that raise an AlertDialog; any other latest dialog fails
        // here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private List<Object> items(int id) {
        List<Object> items = new ArrayList<>();
        // Re-reads the adapter on each round; a null adapter yields an empty list, so waits on
        // size() > 0 simply keep polling.
        for (int i = 0; spinner(id).getAdapter() != null && i < spinner(id).getAdapter().getCount(); i++) {
            items.add(spinner(id).getAdapter().getItem(i));
        }
        return items;
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dialogProgressMessage);
        // Returns an empty string when there is no dialog, no dialogProgressMessage view, or the
        // dialog is hidden, so equals checks inside HostWait never meet null.
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's simulated clock by ms, running tasks posted with delays up to
        // that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}
