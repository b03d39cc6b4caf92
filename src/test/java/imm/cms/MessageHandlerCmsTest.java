/*
 * Runs MessageHandlerProxy against a CMS server on a free port, and in one test also a mosquitto
 * broker. It checks what the program's listeners hear: heartbeat values, dispatches and schedule
 * reloads, version upgrades, log and screenshot uploads, MQTT commands and RSS, and the state when
 * the server cannot be reached. Each test first sets server values or writes files into the
 * server's content or upgrade folder, then calls initialize. It then waits on recorded listener
 * events or on files appearing in the server's upload folder. MessageHandlerRig builds and tears
 * down the program around each test and supplies the wait helpers.
 */
package imm.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvolia.iServices.PSClient.HostWait;
import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import imm.cms.info.AtState;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.logging.CSVLog;
import imm.cms.web.LoggingWorker;
import imm.cms.web.UploadLogcatWorker;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The CMS link and MQTT, against the CMS stand-in and mosquitto, through
 * MessageHandlerProxy as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerCmsTest extends MessageHandlerRig {

    /**
     * Puts a daily schedule of two programs, their shared playlist and one media file straight
     * into the server's content folder, for the program to fetch by dispatch.
     */
    private void writeContent() throws Exception {
        write(content, "playref.xml", playref("daily", "0000001", "0000002"));
        write(content, "0000001.xml", PROGRAM);
        write(content, "0000002.xml", PROGRAM);
        write(content, "stxt_0001.xml", PLAYLIST);
        write(content, "photo001.jpg", "jpeg bytes");
    }

    /**
     * Polls the server's delivery reports 100 times with 100 ms of idling between, about 10 s, and
     * returns the first report with the given state; otherwise it fails, listing the reports seen.
     */
    private Map<String, String> awaitDelivery(String state) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Map<String, String> report : cms.deliveries()) if (state.equals(report.get("state"))) return report;
            idle(100);
        }
        throw new AssertionError("No " + state + " in " + cms.deliveries());
    }

    @Test
    public void heartbeatVolumeAndLogSwitchReachTheListener() throws Exception {
        // The values are set on the server before initialize, so the first heartbeat carries them.
        // Volume 40 must reach onChangeVolume, and the play log switch must arrive as enabled.
        cms.set("dpvolume", "40");
        cms.set("playlog_upload", "1");
        cms.set("playlog_time", "0300");
        proxy.initialize(null);
        await("onChangeVolume:[40]");
        assertTrue(await("onLogSwitchChange").contains("PLAY, true"));
        assertEquals(AtState.Server.READY, proxy.getState().server);
    }

    @Test
    public void contentIsDispatchedPromotedAndReloadedThenAnInterrupt() throws Exception {
        // The content is fetched into the client root. The test expects two daily items, the media
        // file under Dispatch/file, and a dispatch report with fail "0".
        writeContent();
        cms.set("polling", "1");
        proxy.initialize(null);
        await("onDispatch:[DISPATCH]");
        await("onScheduleUpdated");
        assertEquals(2, proxy.getScheduleInfo().getDailyItemCount());
        assertTrue(new File(root, "Dispatch/file/photo001.jpg").isFile());
        assertEquals("0", awaitDelivery("dispatch").get("fail"));

        // A second schedule in the content's breaking folder is picked up as an interrupt dispatch
        // without another initialize; its program must be found both in the interrupt schedule and
        // as program info.
        File breaking = new File(content, "breaking");
        write(breaking, "playref.xml", playref("schedule", "0000003"));
        write(breaking, "0000003.xml", PROGRAM);
        write(breaking, "stxt_0001.xml", PLAYLIST);
        await("onDispatch:[INTERRUPT]");
        assertNotNull(proxy.getInterruptScheduleInfo().findScheduleItem("0000003"));
        assertNotNull(proxy.getProgramInfoByID("0000003"));
        assertEquals("0", awaitDelivery("breaking").get("fail"));
    }

    @Test
    public void versionCheckDownloadsAndUnpacksTheUpgrade() throws Exception {
        // An APK in the server's upgrade folder must be named in onVersionUpdate and downloaded
        // into the configured upgrade folder.
        write(upgrade, "player.apk", "apk bytes");
        proxy.initialize(null);
        assertTrue(await("onVersionUpdate").contains("player.apk"));
        assertTrue(new File(proxy.getCmsConfig().resUpgrade, "player.apk").isFile());
    }

    @Test
    public void playLogIsUploadedAndAcceptedAndScreenshotStored() throws Exception {
        // The play log switch is stored before initialize, so appended play rows are written to a
        // day file named by getDateFromTimestamp under the configured play path.
        AppPreference.setLogSwitch(LogSwitch.parseData(LogSwitch.Type.PLAY, true, LogSwitch.TIMESTAMP_UNDEFINE));
        proxy.initialize(null);
        long now = System.currentTimeMillis();
        proxy.appendLogging(null, CSVLog.Play.Builder.newInstance().setTimeStart(now).setTimeEnd(now)
                .setProgramFileName("0000001.xml").setProgramName("Played").create());
        File logs = new File(app.getFilesDir() + app.getString(R.string.config_imm_logging_path_play));
        String day = LoggingWorker.getDateFromTimestamp(now);
        await(new File(logs, day));
        idle(200);
        // After the short idle lets the write finish, the upload is started by hand. The server
        // stores it as the day's name plus ".uploading", and the local folder must be empty within
        // about 5 s.
        proxy.startUploadLogging(LogSwitch.Type.PLAY, null);
        File stored = await(new File(uploads, CLIENT + "/play/" + day + ".uploading"));
        for (int i = 0; i < 100 && logs.list().length > 0; i++) idle(50);
        assertEquals(0, logs.list().length);
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("Played"));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File shot = tmp.newFile("shot.png");
        Files.write(shot.toPath(), png);
        // The stream stays open around the upload because only its file descriptor is passed. The
        // stored bytes are compared after an idle so the write can finish.
        try (FileInputStream in = new FileInputStream(shot)) {
            proxy.uploadScreenshot(in.getFD());
            File upload = await(new File(uploads, CLIENT + "/screenshot/DevScreenshot.png"));
            idle(200);
            assertArrayEquals(png, Files.readAllBytes(upload.toPath()));
        }
    }

    @Test
    public void mqttPresenceCommandsAndRssFeed() throws Exception {
        int port = HostWait.freePort();
        // The broker listens on a free port given on the command line.
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(tmp.newFile("mosquitto.log")).start();
        MqttClient server = new MqttClient("tcp://localhost:" + port, "cms-stand-in", new MemoryPersistence());
        try {
            // The connect loop retries every 100 ms and rethrows once more than 50 attempts have
            // failed, which gives the broker about 5 s to come up.
            for (int i = 0; !server.isConnected(); i++) {
                try {
                    server.connect();
                } catch (Exception e) {
                    if (i > 50) throw e;
                    Thread.sleep(100);
                }
            }
            // Every message on the two subscribed topics is recorded as "mqtt:<topic> <payload>",
            // so await can match it by prefix like the listener events.
            server.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) { }
                public void messageArrived(String topic, MqttMessage message) {
                    events.add("mqtt:" + topic + " " + message);
                }
                public void deliveryComplete(IMqttDeliveryToken token) { }
            });
            server.subscribe("ais/psn/psclient/online");
            server.subscribe("ais/psn/psserver");
            // The port is stored and a dispatch written before initialize. The program must then
            // announce its client ID on the online topic and ask for RSS on the server topic.
            AppPreference.setMqttPort(port);
            writeDispatch();
            cms.set("polling", "600");
            proxy.initialize(null);
            await("mqtt:ais/psn/psclient/online " + CLIENT);
            assertTrue(await("mqtt:ais/psn/psserver").contains("SubscribeRssRequest"));

            String topic = "ais/psn/psclient/" + CLIENT;
            // The new volume is set on the server just before the SendHeartbeat command, and must
            // reach the listener after it.
            cms.set("dpvolume", "55");
            server.publish(topic, new MqttMessage("{\"Name\":\"SendHeartbeat\"}".getBytes(StandardCharsets.UTF_8)));
            await("onChangeVolume:[55]");
            // New content is written before GetDispatch so that the command leads to a dispatch.
            writeContent();
            server.publish(topic, new MqttMessage("{\"Name\":\"GetDispatch\"}".getBytes(StandardCharsets.UTF_8)));
            await("onDispatch:[DISPATCH]");
            // One headline published on the feed topic must reach onChange and be the single
            // content of the "news" item.
            server.publish("ais/psn/psclient/rss/news", new MqttMessage(("{\"Name\":\"PublishRssRequest\",\"Object\":"
                    + "{\"LastUpdate\":\"now\",\"RssId\":\"news\",\"Titles\":[\"Headline\"]}}").getBytes(StandardCharsets.UTF_8)));
            assertTrue(await("onChange:[").contains("Headline"));
            assertEquals(1, proxy.getRssItem("news").getContentCount());

            // the device's logcat (stubs/logcat) dumps the app's log; the dump reaches the CMS
            server.publish(topic, new MqttMessage("{\"Name\":\"UploadRecentClientLog\"}".getBytes(StandardCharsets.UTF_8)));
            File logcat = new File(uploads, CLIENT + "/logcat");
            // Waits up to 600 × 50 ms, about 30 s, for a file in the client's logcat folder, then
            // 200 ms more so the write completes. Exactly one dump must exist, holding the
            // worker's debug line.
            for (int i = 0; i < 600 && (logcat.list() == null || logcat.list().length == 0); i++) idle(50);
            idle(200);
            File[] dumps = logcat.listFiles();
            assertTrue("no logcat upload", dumps != null && dumps.length == 1);
            String log = new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.matches("(?s).*\\bD/UploadLogcatWorker[^(]*\\(\\d+\\): run\\(\\): Start to export .*"));

            // a destination the HTTP client can't post to ends the task: the worker is free again
            UploadLogcatWorker worker = new UploadLogcatWorker("Logcat");
            worker.start(UploadLogcatWorker.Task.Builder.newInstance().setClientID(CLIENT)
                    .setSourceFile(new File(uploads, "logcat.txt").getPath()).setDestUrl("file:///sdcard/logcat").create());
            // Waits up to about 30 s for the worker to leave the busy state.
            for (int i = 0; i < 600 && worker.isBusy(); i++) idle(50);
            assertFalse(worker.isBusy());
        } finally {
            // Disconnects only a connected client, closes it, then destroys the broker and waits
            // for the process to end.
            if (server.isConnected()) server.disconnect();
            server.close();
            broker.destroy();
            broker.waitFor();
        }
    }

    @Test
    public void unreachableCmsIsReportedInTheState() throws Exception {
        // The server port is replaced by a free port where nothing listens. The state must become
        // DISCONNECTED within about 5 s, and the client status text must still carry the client
        // ID.
        AppPreference.setServerPort(HostWait.freePort());
        proxy.initialize(null);
        for (int i = 0; i < 100 && proxy.getState().server != AtState.Server.DISCONNECTED; i++) idle(50);
        assertEquals(AtState.Server.DISCONNECTED, proxy.getState().server);
        assertTrue(proxy.getClientStatus().contains(CLIENT));
    }
}
