/*
 * Drives the licence setup page inside a fully built MainActivity under Robolectric, with the
 * app's licence server URL pointed at a local LicenceServer or at a loopback port where nothing
 * answers. Each test opens the page through the activity's TransformerFragment, then fills fields
 * or clicks buttons. It then waits on the main looper through HostWait for the expected toast or
 * dialog, and checks both the UI text and the requests the server recorded. setUp writes the URL
 * and ANDROID_ID before building the activity, and tests that change the URL do so before opening
 * the page.
 */
package com.telvolia.iServices.PSClient.page.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolia.iServices.PSClient.MainActivity;
import com.telvolia.iServices.PSClient.HostWait;
import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import imm.utils.AndroidUtil;
import imm.utils.FileHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import licenceserver.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The licence config and licence fail pages, hosted by MainActivity, against the refusing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImmLicencePagesTest {
    /**
     * Started fresh for each test and closed in tearDown; its requests() list records what the
     * page sent.
     */
    private LicenceServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = LicenceServer.start(0);
        // Written before the activity is built, so the URL is in place from the activity's first
        // start.
        pointLicenceServer(server.url());
        // The host's part: a device has an ANDROID_ID, this device's product ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // setup() takes the activity through create, start and resume, so the transformer fragment
        // exists by the time openPage looks it up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void keyIsSentAndRefused() {
        openPage(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
        // The assertion on requests().get(0) shows the four parts are sent joined by dashes as one
        // key.
        typeKey("ABCD", "EFGH", "IJKL", "MNOP");
        click(R.id.button_confirm);
        // awaitToast matches only the prefix string; the full text carries the server's reason,
        // checked two lines below.
        String toast = awaitToast(R.string.imm_licence_config_message_0004);
        assertEquals("ABCD-EFGH-IJKL-MNOP", server.requests().get(0).get("key"));
        assertTrue(toast, toast.contains("Licence key ABCD-EFGH-IJKL-MNOP refused"));
        // Waits for the stored client licence to be empty, so a refused key leaves nothing saved.
        HostWait.onMainLooper(() -> AppPreference.getClientLicense().isEmpty());
    }

    @Test
    public void incompleteKeyIsNotSent() {
        openPage(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
        // The third part has three characters instead of four, so the key is incomplete and the
        // server must see no request.
        typeKey("ABCD", "EFGH", "IJK", "MNOP");
        click(R.id.button_confirm);
        // No wait or idle comes before this read, so the toast is expected to be shown during
        // performClick itself.
        assertEquals(string(R.string.imm_licence_config_message_0001), latestToast());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void productIdIsExportedToExternalStorage() {
        openPage(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
        click(R.id.button_export_id);
        // The toast is the 0008 text, one separator character, then the path; the substring skips
        // the prefix length plus one to keep only the path.
        String path = awaitToast(R.string.imm_licence_config_message_0008)
                .substring(string(R.string.imm_licence_config_message_0008).length() + 1);
        // The exported file is named after the unique ID with a .pid suffix in the licence folder,
        // and its text is that same ID.
        assertEquals(new File(licenceDir(), AndroidUtil.getUniqueID() + ".pid").getPath(), path);
        assertEquals(AndroidUtil.getUniqueID(), FileHandler.loadText(path));
    }

    @Test
    public void licenceFileIsCheckedAndRefused_thenOverwriteIsAsked() {
        openPage(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
        // The file holds the seven characters LICENCE, which is where the 7 bytes in the refusal
        // toast come from.
        placeLicenceFile();
        click(R.id.button_import_lic);
        String toast = awaitToast(R.string.imm_licence_config_message_0010);
        assertTrue(toast, toast.contains("Licence file of 7 bytes refused"));
        // A second import with the file still in place raises a confirmation dialog, and the
        // request count stays at one.
        click(R.id.button_import_lic);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.requests().size());
    }

    @Test
    public void secondActivationWhileBusyIsRefused() throws Exception {
        // Backlog of one, and accept is never called, so the connection queues but no HTTP reply
        // comes and the first activation stays pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointLicenceServer("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/");
            openPage(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
            typeKey("ABCD", "EFGH", "IJKL", "MNOP");
            click(R.id.button_confirm);
            // Second click while the first request is still pending; it is expected to be refused
            // with message 0009.
            click(R.id.button_confirm);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(string(R.string.imm_licence_config_message_0009), latestToast());
        }
        // Runs after the try block has closed the socket, which lets the pending request end with
        // the 0004 toast.
        awaitToast(R.string.imm_licence_config_message_0004); // the first one ends in HTTP_ERROR
    }

    @Test
    public void serverDown_licenceStaysRefused_failPageKeepsCmsMessaging() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; closing it at once leaves a port that
        // nothing in this test listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        pointLicenceServer("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/");
        // Set before the page opens; the last assertion expects the CMS config to carry this ID
        // after the fail page appears.
        AppPreference.setClientID("LICTEST01");
        openPage(TransformerFragment.TYPE.IMM_LICENCE_CONFIG);
        placeLicenceFile();
        click(R.id.button_import_lic);
        awaitToast(R.string.imm_licence_config_message_0010);
        // the CMS folders live on the emulated storage the host gives
        for (java.io.File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageEmulated(dir, true);
        }
        click(R.id.button_cancel); // the page's licence check: a kept file not accepted -> fail page
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no view with this ID is in the activity, which the next assertion reports as
        // no fail page.
        TextView tips = activity.findViewById(R.id.client_licence_tips);
        assertNotNull("no fail page", tips);
        assertEquals(string(R.string.imm_licence_fail_message_0003), tips.getText().toString());
        assertEquals("LICTEST01", MessageHandlerProxy.getInstance().getCmsConfig().clientID);
    }

    private static void pointLicenceServer(String url) {
        // commit() writes synchronously, unlike apply(), so the URL is stored before the next step
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("imm_license", Context.MODE_PRIVATE)
                .edit().putString("server_url", url).commit();
    }

    /**
     * Switches the fragment in main_transformer_container to the given page, then drains the main
     * looper so the page's views exist before lookup.
     */
    private void openPage(TransformerFragment.TYPE type) {
        ((TransformerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_transformer_container)).transform(type, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects at least four parts: fewer throws ArrayIndexOutOfBoundsException, and extra ones are
     * ignored.
     */
    private void typeKey(String... parts) {
        int[] ids = {R.id.imm_licence_field_01, R.id.imm_licence_field_02, R.id.imm_licence_field_03, R.id.imm_licence_field_04};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) activity.findViewById(ids[i])).setText(parts[i]);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static File licenceDir() {
        // The folder where these tests expect exported ID files and place licence files.
        return new File(AndroidUtil.Storage.getExtPath() + "/DigitalSignage/License");
    }

    private static void placeLicenceFile() {
        FileHandler.save(new File(licenceDir(), AndroidUtil.getUniqueID() + ".lic").getPath(), "LICENCE");
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private static String latestToast() {
        // Reads the text of the custom toast view's toastText field, and returns null when no
        // toast has been shown.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    private String awaitToast(int prefixId) {
        // Polls until the latest toast starts with the given string resource, then returns its
        // full text so the rest can be checked.
        String prefix = string(prefixId);
        HostWait.onMainLooper(() -> latestToast() != null && latestToast().startsWith(prefix));
        return latestToast();
    }

}
