/*
 * Drives the program from start() and checks what it asks of PSAdmin and of the package installer.
 * It covers heartbeats after the client config is confirmed, screenshot and reboot requests that
 * arrive over MQTT, and restore requests from the drawer. It also covers APK files handed to the
 * installer one at a time, and installs queued for PSAdmin from an upgrade config. Host answers
 * are played back by the test, either as new intents to the activity or as activity results. The
 * screenshot test starts a local mosquitto broker through broker() and destroys it in a finally
 * block. The upgrade files are written before start() is called.
 */
package com.telvolia.iServices.PSClient.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;

import com.telvolia.iServices.PSClient.HostWait;
import com.telvolia.iServices.PSClient.ProgramRig;
import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import imm.cms.info.AtState;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The PSAdmin link from the program's start. PSAdmin and the package installer are the host's:
 * the test reads the intents sent to them and delivers their answers to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PSAdminLinkTest extends ProgramRig {

    /**
     * Sets the auto-restart box, confirms the client config and runs the main looper for 20 s of
     * clock time, so the heartbeat timer can fire several times before the caller reads the
     * PSAdmin requests.
     */
    private void confirmClientConfig(boolean autoRestart) throws Exception {
        ((CheckBox) activity.findViewById(R.id.client_base_config_checkbox_auto_restart)).setChecked(autoRestart);
        activity.findViewById(R.id.client_base_config_button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void watchdogHeartbeatRunsAfterConfirmAndStopsWhenDisabled() throws Exception {
        start();
        // The returned list is dropped; the assertion below expects only the requests made after
        // this call, starting with the init phase.
        psAdminRequests("act_heartbeat");
        confirmClientConfig(true);
        // init, then an ON (8 s) every 7.8 s
        assertEquals(Arrays.asList("act_heartbeat/phase_hb_init", "act_heartbeat/phase_hb_on",
                "act_heartbeat/phase_hb_on", "act_heartbeat/phase_hb_on"), psAdminRequests("act_heartbeat"));

        // Reopens the client config from the drawer; the 500 ms idle lets the screen come up
        // before its checkbox and confirm button are used.
        activity.findViewById(R.id.main_drawer_client_config).performClick();
        idle(500);
        // Confirming with auto-restart off must send a new init and then one off phase, with no
        // further on phases.
        confirmClientConfig(false);
        assertEquals(Arrays.asList("act_heartbeat/phase_hb_init", "act_heartbeat/phase_hb_off"), psAdminRequests("act_heartbeat"));
    }

    /** The host's MQTT broker on this machine (Debian's mosquitto), on a free port. */
    private Process broker() throws Exception {
        // The config binds only the loopback address and allows anonymous clients. The port is
        // stored in AppPreference before start(), so the program connects to this broker, and
        // publish() reads it back from there.
        File conf = tmp.newFile("mosquitto.conf");
        int port = HostWait.freePort();
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        AppPreference.setMqttPort(port);
        // Uses the system path when that binary is executable and otherwise leaves the lookup to
        // PATH; output goes to a log file in the temporary folder.
        return new ProcessBuilder(new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto",
                "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(tmp.newFile("mosquitto.log")).start();
    }

    private void publish(String name) throws Exception {
        // Each call opens its own short-lived client with in-memory persistence and sends one
        // message to this client's topic at QoS 1 without the retained flag. It then disconnects
        // and closes the client, so nothing stays open between steps.
        MqttClient cms = new MqttClient("tcp://127.0.0.1:" + AppPreference.getMqttPort(), "cms", new MemoryPersistence());
        cms.connect();
        cms.publish("ais/psn/psclient/" + CLIENT, ("{\"Name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8), 1, false);
        cms.disconnect();
        cms.close();
    }

    @Test
    public void screenshotRebootAndRestoreDataGoThroughPSAdmin() throws Exception {
        // The broker starts before start() so the port is set when the program reads it; the
        // finally block destroys the process even when an assertion fails.
        Process broker = broker();
        try {
            start();
            toPrograms();
            assertTrue(await(() -> MessageHandlerProxy.getInstance().getState().mqtt == AtState.MQTT.CONNECTED));
            // Drops the screenshot requests made so far, so the check below sees only the one
            // caused by the MQTT message.
            psAdminRequests("act_get_screenshot");
            publish("UploadScreenshot");
            assertTrue(await(() -> psAdminRequests("act_get_screenshot").contains("act_get_screenshot")));

            byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
            File shot = tmp.newFile("shot.png");
            Files.write(shot.toPath(), png);
            // Plays PSAdmin's answer: the path of the written file reaches the activity as a new
            // intent. The program uploads that file, and exactly one file with the same bytes must
            // appear under the client's screenshot folder on the server.
            controller.newIntent(new Intent().putExtra("key_action", "act_share_screenshot")
                    .putExtra("key_ext_file_path", shot.getPath()));
            File stored = new File(uploads, CLIENT + "/screenshot");
            assertTrue(await(() -> stored.list() != null && stored.list().length == 1));
            assertArrayEquals(png, Files.readAllBytes(stored.listFiles()[0].toPath()));

            // Reboot over MQTT and restore-data from the drawer must each become one PSAdmin
            // request.
            publish("Reboot");
            assertTrue(await(() -> psAdminRequests("act_reboot").contains("act_reboot_device")));
            activity.findViewById(R.id.main_drawer_restore_data).performClick();
            assertEquals(List.of("act_restore_data"), psAdminRequests("act_restore"));
        } finally {
            broker.destroy();
        }
    }

    @Test
    public void apkUpgradeGoesToThePackageInstallerOneAfterAnother() throws Exception {
        // Both APK files are in the upgrade folder before the start, so both end up in the install
        // queue.
        Files.write(new File(upgrade, "PSClient.apk").toPath(), new byte[]{1});
        Files.write(new File(upgrade, "Other.apk").toPath(), new byte[]{2});
        start();
        toPrograms();
        ShadowActivity host = shadowOf(activity);
        // Each pass takes one installer intent carrying a content URI to an .apk and the install
        // request code. After a further second of idling, no next install may be started until the
        // result for the current one is delivered. After both results, idling once more must start
        // nothing.
        for (int i = 0; i < 2; i++) {
            assertTrue(await(() -> host.peekNextStartedActivityForResult() != null));
            ShadowActivity.IntentForResult install = host.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
            assertEquals(SilentInstallationHandler.REQUEST_INSTALL_PACKAGE, install.requestCode);
            assertEquals("content", install.intent.getData().getScheme());
            assertTrue(install.intent.getData().getPath().endsWith(".apk"));
            idle(1000);
            assertNull(host.peekNextStartedActivityForResult());
            host.receiveResult(install.intent, Activity.RESULT_OK, null);
        }
        idle(1000);
        assertNull(host.peekNextStartedActivityForResult());
    }

    @Test
    public void psAdminUpgradeGoesToPSAdminAndMovesOnWithReplyOrTimeout() throws Exception {
        // Registers a PSAdmin package with the package manager, so the queued installs are sent to
        // PSAdmin as requests instead of to the installer.
        PackageInfo psAdmin = new PackageInfo();
        psAdmin.packageName = "com.telvolia.psadmin";
        psAdmin.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(psAdmin);
        StringBuilder tasks = new StringBuilder();
        // Builds the task list; for a, b and c it reads
        // {"tasks":[{"fileName":"a.apk","packageName":"com.example.a"},…]} with commas only
        // between entries.
        for (String name : new String[]{"a", "b", "c"}) {
            Files.write(new File(upgrade, name + ".apk").toPath(), new byte[]{1});
            tasks.append(tasks.length() == 0 ? "" : ",").append("{\"fileName\":\"").append(name)
                    .append(".apk\",\"packageName\":\"com.example.").append(name).append("\"}");
        }
        Files.write(new File(upgrade, "PSAdmin.cfg").toPath(), ("{\"tasks\":[" + tasks + "]}").getBytes());
        start();
        toPrograms();
        psAdminRequests("act_install");
        assertTrue(await(() -> psAdminRequests("act_install").contains("act_install_apk/com.example.a")));
        // This reply for a lets the queue send the request for b.
        controller.newIntent(new Intent().putExtra("key_action", "act_notify_updated"));
        idle(1000);
        assertEquals(Arrays.asList("act_install_apk/com.example.b"), psAdminRequests("act_install"));
        // no answer: the queue moves on after 120 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
        // b went out during the 1 s idle after the reply, so at most 119 s have passed here and
        // nothing new may be sent. The next 3 s take it past 120 s, and c follows.
        assertEquals(List.of(), psAdminRequests("act_install"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("act_install_apk/com.example.c"), psAdminRequests("act_install"));
    }
}
