/*
 * Checks the hub that runs inside the program: the schedule loaded from disk and served over local
 * HTTP, interaction actions guarded by a key, PS data zips posted over HTTP, UDP discovery and
 * WebSocket pushes, and play and touch rows written per day. Every test goes through the
 * MessageHandlerProxy built by MessageHandlerRig, talks to the local ports from
 * SystemConfig.Interaction, and waits on recorded events or files.
 */
package imm.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import imm.cms.config.SystemConfig;
import imm.cms.info.AtState;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.logging.CSVLog;
import imm.cms.web.LoggingWorker;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hub on the device alone, through MessageHandlerProxy as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest extends MessageHandlerRig {

    private String action(String query) throws Exception {
        // One GET to the local action endpoint; the body comes back even for error statuses.
        return http("GET", LOCAL + "/interaction/action?" + query, null, null);
    }

    @Test
    public void scheduleFromDiskIsLoadedServedAndReloaded() throws Exception {
        writeDispatch();
        proxy.initialize(null);
        assertEquals(2, proxy.getScheduleInfo().getDailyItemCount());
        assertNotNull(proxy.getProgramInfoByID("0000002"));
        // The served XML must list both program IDs.
        String xml = http("GET", LOCAL + "/interaction/schedule.xml", null, null);
        assertTrue(xml, xml.contains("id=\"0000001\"") && xml.contains("id=\"0000002\""));

        // Rewrites the playref to one program whose partition points at a playlist file that does
        // not exist; updateSchedule must then reload to one daily item.
        write(new File(root, "Dispatch"), "playref.xml", playref("daily", "0000002"));
        write(new File(root, "Dispatch/program"), "0000002.xml", PROGRAM.replace("stxt_0001.xml", "missing.xml"));
        proxy.updateSchedule();
        await("onScheduleUpdated");
        assertEquals(1, proxy.getScheduleInfo().getDailyItemCount());
        // a missing playlist file leaves its partition without a playlist, not the program unloaded
        assertFalse(proxy.getProgramInfoByID("0000002").getPartition(0).hasDefaultPlayList());
    }

    @Test
    public void actionsNeedInteractionAndKeyAndAScheduledProgram() throws Exception {
        writeDispatch();
        proxy.initialize(null);
        // Before the key is enabled, the reply carries code 5. Once key "k" is enabled, a wrong
        // key gives code 2 and the right key gives code 0 and onPlayerPlay.
        proxy.markPlayer(AtState.Player.STANDBY);
        assertTrue(action("type=play&ikey=k").contains("code=\"5\""));
        proxy.enableInteractionKey(true);
        proxy.setInteractionKey("k");
        assertTrue(action("type=play&ikey=x").contains("code=\"2\""));
        assertTrue(action("type=play&ikey=k").contains("code=\"0\""));
        await("onPlayerPlay");
        proxy.markPlayer(AtState.Player.PLAYING);
        // The stop action passes the key as interaction_key instead of ikey.
        action("type=stop&interaction_key=k");
        await("onPlayerStop");
        // An unknown program ID gets code 1002; a scheduled one reaches onStartProgram with its
        // ID.
        assertTrue(action("type=start_program&program_id=0000009&ikey=k").contains("code=\"1002\""));
        action("type=start_program&program_id=0000002&ikey=k");
        assertTrue(await("onStartProgram").contains("0000002"));
        // The DELETE reply is not checked; the GET of a missing file must return a body containing
        // 404.
        http("DELETE", LOCAL + "/api/dispatch?ikey=k", null, null);
        assertTrue(http("GET", LOCAL + "/none.jpg", null, null).contains("404"));
    }

    @Test
    public void psDataZipPostedOverHttpIsImportedAndReloaded() throws Exception {
        proxy.initialize(null);
        // Both the key and the push switch are enabled before the post.
        proxy.enableInteractionKey(true);
        proxy.setInteractionKey("k");
        proxy.enableInteractionPushPSData(true);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The zip holds one schedule folder with playref, program, playlist and metadata
            // entries. The post must answer code 0, raise an IMPORT dispatch and a reload, and
            // leave the program under Dispatch/program.
            String dir = "Schedule/000101010000/";
            String[][] entries = {{dir + "playref.xml", playref("daily", "0000001")}, {dir + "0000001.xml", PROGRAM},
                    {dir + "stxt_0001.xml", PLAYLIST}, {dir + "schedule.metadata", "Imported\n30"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        String reply = http("POST", LOCAL + "/api/file?type=ps_data&ikey=k", "application/zip", zip.toByteArray());
        assertTrue(reply, reply.contains("code=\"0\""));
        await("onDispatch:[IMPORT]");
        await("onScheduleUpdated");
        assertEquals(1, proxy.getScheduleInfo().getDailyItemCount());
        assertNotNull(proxy.getProgramInfoByID("0000001"));
        assertTrue(new File(root, "Dispatch/program/0000001.xml").isFile());
    }

    @Test
    public void udpDiscoveryAndWebSocketPushReportTheClient() throws Exception {
        // Starting, stopping and starting again checks that discovery and pushes still work after
        // a restart.
        proxy.initialize(null);
        proxy.unInitialize();
        proxy.initialize(null);
        idle(2500); // past the 2 s the UDP receiver of the first start takes to end
        // Sending the key to the UDP port on loopback must draw an XML reply with imm_client and
        // this client's ID; the 5 s timeout makes receive throw instead of blocking if nothing
        // answers.
        byte[] key = SystemConfig.Interaction.PROTOCOL_UDP_KEY.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(key, key.length, InetAddress.getLoopbackAddress(), SystemConfig.Interaction.PROTOCOL_UDP_PORT));
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            socket.receive(packet);
            String xml = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<imm_client>") && xml.contains("<id>" + CLIENT + "</id>"));
        }

        // Each text frame is recorded as "ws:" plus its text. The first three frames must come in
        // the order client, device, program, and marking the player as playing must push a fourth
        // with a display action.
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://localhost:" + SystemConfig.Interaction.PROTOCOL_WS_PORT + "/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                events.add("ws:" + text);
            }
        });
        String frames = awaitFrames(3);
        assertTrue(frames, frames.matches("(?s).*cmd\":\"client.*cmd\":\"device.*cmd\":\"program.*"));
        proxy.markPlayer(AtState.Player.PLAYING);
        assertTrue(awaitFrames(4).contains("\"action\":\"display\""));
        socket.close(1000, null);
    }

    private String awaitFrames(int count) throws Exception {
        // Waits up to 200 × 50 ms, about 10 s, for at least count frames, and returns the whole
        // event list either way so the caller's assertion shows what arrived.
        for (int i = 0; i < 200; i++) {
            synchronized (events) {
                if (events.stream().filter(e -> e.startsWith("ws:")).count() >= count) return events.toString();
            }
            idle(50);
        }
        return events.toString();
    }

    @Test
    public void playAndTouchRowsLandInTheirDayFile() throws Exception {
        // Both switches are stored before initialize so both rows get written.
        AppPreference.setLogSwitch(LogSwitch.parseData(LogSwitch.Type.PLAY, true, LogSwitch.TIMESTAMP_UNDEFINE));
        AppPreference.setLogSwitch(LogSwitch.parseData(LogSwitch.Type.TOUCH, true, LogSwitch.TIMESTAMP_UNDEFINE));
        proxy.initialize(null);
        long now = System.currentTimeMillis();
        proxy.appendLogging(null, CSVLog.Play.Builder.newInstance().setTimeStart(now).setTimeEnd(now)
                .setProgramFileName("0000001.xml").setProgramName("Played").create());
        proxy.appendLogging(null, CSVLog.Touch.Builder.newInstance().setTimeTouch(now)
                .setProgramName("Touched").setButtonName("Button").create());
        // Play and touch rows go to separate folders, each in a file named by the timestamp's day;
        // the 200 ms idle lets the writes finish before the contents are read.
        String day = LoggingWorker.getDateFromTimestamp(now);
        File play = await(new File(app.getFilesDir() + app.getString(R.string.config_imm_logging_path_play), day));
        File touch = await(new File(app.getFilesDir() + app.getString(R.string.config_imm_logging_path_touch), day));
        idle(200);
        assertTrue(new String(Files.readAllBytes(play.toPath()), StandardCharsets.UTF_8).contains("Played"));
        assertTrue(new String(Files.readAllBytes(touch.toPath()), StandardCharsets.UTF_8).contains("Touched"));
    }
}
