/*
 * Builds the program and records what it reports. Before each test it clears the singleton
 * instances left by the previous one and runs the static inits. It then starts a CMS server on
 * temporary folders, points AppPreference at it, and makes storage and MqttService usable under
 * Robolectric. Only then are MessageHandler.init and MessageHandlerProxy.init called, in that
 * order. Recorders take both listener slots and append each call to events. The await helpers poll
 * that list or the file system, while idle keeps the main looper and background threads moving.
 * After each test the proxy is uninitialized and the server closed.
 */
package imm.cms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telvolia.iServices.PSClient.HostWait;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.service.PSAdminHandler;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import cmsserver.CmsServer;
import imm.cms.config.SystemConfig;
import imm.cms.iface.IMessageListener;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The program start as MainActivity does it (the static inits, MessageHandler.init,
 * MessageHandlerProxy.init), a CMS stand-in on a free port, and the listener slots of the proxy
 * taken by recorders (the test plays ScheduleDirector's and MainActivity's parts).
 */
abstract class MessageHandlerRig {
    static final String CLIENT = "TESTCLIENT";
    static final String LOCAL = "http://localhost:" + SystemConfig.Interaction.PROTOCOL_HTTP_PORT;
    /**
     * One full-screen program with a single ticker partition reading stxt_0001.xml. PLAYLIST holds
     * that file's two entries: a text item and an rss item whose desc is news.
     */
    static final String PROGRAM = "<root><main><res><x>0</x><y>0</y><w>1920</w><h>1080</h></res></main>"
            + "<partition><type>stxt</type><ptid>1</ptid><ptname>Ticker</ptname><param><x>0</x><y>0</y>"
            + "<w>1920</w><h>1080</h><pl>stxt_0001.xml</pl></param></partition></root>";
    static final String PLAYLIST = "<root><media_info><type>stxt</type><title>T</title><desc>Hello</desc><effect>4</effect>"
            + "<rpt>1</rpt><t>10</t><odr>1</odr></media_info><media_info><type>rss</type><title>R</title><desc>news</desc>"
            + "<effect>4</effect><rpt>1</rpt><t>10</t><odr>2</odr></media_info></root>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because recorders, MQTT callbacks and the WebSocket listener add to it from
     * other threads; code that iterates it holds its lock, as await does.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    Application app;
    File root;
    File content;
    File uploads;
    File upgrade;
    CmsServer cms;
    MessageHandlerProxy proxy;

    @Before
    public void startProgram() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Uninitializes the handler left by a previous test, then sets each declared field typed
        // as its own class to null. The init calls below therefore build new instances.
        if (MessageHandler.getInstance() != null) MessageHandler.getInstance().unInitialize();
        for (Class<?> type : new Class<?>[]{MessageHandler.class, MessageHandlerProxy.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The static inits run before any AppPreference setter is used.
        imm.utils.AndroidUtil.init(app);
        com.telvolia.iServices.PSClient.utils.AndroidUtil.init(app);
        SystemConfig.init(app);
        PSAdminHandler.init(app);
        AppPreference.init(app);
        content = tmp.newFolder("Demo");
        uploads = tmp.newFolder("uploads");
        upgrade = tmp.newFolder("upgrade");
        // The server is given port 0, and the port it listens on is read back with cms.port().
        cms = CmsServer.start(0, content, uploads, upgrade);
        AppPreference.setClientID(CLIENT);
        AppPreference.setServer(InetAddress.getLoopbackAddress().getHostName());
        AppPreference.setServerPort(cms.port());
        // A free port with no broker behind it; the one test that starts a broker sets its own
        // port.
        AppPreference.setMqttPort(HostWait.freePort());
        // Marks each external files dir as emulated storage, and registers 1 << 20 (1,048,576)
        // total, free and available blocks for the CMS root, so storage queries on it return these
        // values.
        for (File dir : app.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageEmulated(dir, true);
        root = new File(AppPreference.getCmsPath());
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20);
        // Creates MqttService and hands its binder to bindService for that component, so the MQTT
        // client can bind under Robolectric.
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent(app, MqttService.class)));
        MessageHandler.init(app);
        MessageHandlerProxy.init(app);
        proxy = MessageHandlerProxy.getInstance();
        // The listeners are attached only after both inits, so the proxy instance exists.
        proxy.setListener(recorder(IMessageListener.class));
        proxy.setActionListener(recorder(MessageHandlerProxy.ActionListener.class));
    }

    @After
    public void stopProgram() throws Exception {
        // The 1.5 s idle gives background threads time to end before the server is closed.
        proxy.unInitialize();
        idle(1500);
        cms.close();
        HostWait.localServersStopped();
    }

    <T> T recorder(Class<T> type) {
        // For Object's own methods the proxy answers equals by identity, hashCode with 0, and
        // anything else with the interface name. Every other call except onStatusChange is
        // recorded as its name, a colon and the argument array, for example "onChangeVolume:[40]".
        // The proxy returns null, so recorded methods must not return primitives.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
            if (!m.getName().equals("onStatusChange")) events.add(m.getName() + ":" + (a == null ? "" : Arrays.toString(a)));
            return null;
        }));
    }

    /** Runs the main looper and lets background threads work for about ms. */
    static void idle(long ms) throws InterruptedException {
        // Works in 50 ms slices, each advancing the looper clock and sleeping the same time. The
        // count rounds up, so idle(120) runs three slices (150 ms) and idle(0) runs none.
        for (long i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Waits until an event starting with the prefix was heard; returns it. */
    String await(String prefix) throws InterruptedException {
        // 600 slices of 50 ms give about 30 s; the lock is held while scanning so concurrent adds
        // cannot disturb the iteration, and fail throws before the return.
        for (int i = 0; i < 600; i++) {
            synchronized (events) {
                for (String event : events) if (event.startsWith(prefix)) return event;
            }
            idle(50);
        }
        fail("No " + prefix + " in " + events);
        return null;
    }

    /** Waits until the file exists. */
    static File await(File file) throws InterruptedException {
        // Same bound of about 30 s as the event wait.
        for (int i = 0; i < 600 && !file.exists(); i++) idle(50);
        if (!file.exists()) fail("No " + file);
        return file;
    }

    static void write(File dir, String name, String text) throws Exception {
        // Creates missing directories and writes the text as UTF-8, replacing any earlier file.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String playref(String section, String... ids) {
        // playref("daily", "0000001") gives
        // <root><daily><pg><pgid>0000001.xml</pgid><pgname>P0000001</pgname><stime>00:00</stime><etime>23:59</etime></pg></daily></root>.
        StringBuilder sb = new StringBuilder("<root><").append(section).append('>');
        for (String id : ids) {
            sb.append("<pg><pgid>").append(id).append(".xml</pgid><pgname>P").append(id)
                    .append("</pgname><stime>00:00</stime><etime>23:59</etime></pg>");
        }
        return sb.append("</").append(section).append("></root>").toString();
    }

    /** A schedule of two programs, laid out as a dispatch leaves it. */
    void writeDispatch() throws Exception {
        // Unlike writeContent, these files go straight into the client root's Dispatch folder,
        // with programs under program and the playlist under playlist, so a start can load them
        // without the server.
        File dispatch = new File(root, "Dispatch");
        write(dispatch, "playref.xml", playref("daily", "0000001", "0000002"));
        write(new File(dispatch, "program"), "0000001.xml", PROGRAM);
        write(new File(dispatch, "program"), "0000002.xml", PROGRAM);
        write(new File(dispatch, "playlist"), "stxt_0001.xml", PLAYLIST);
    }


    /** One request; answers the body (also for error codes). */
    static String http(String method, String url, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Status 400 and above are read from the error stream, which can be null; in that case an
        // empty string is returned.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
