package com.telvolia.iServices.PSClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import cmsserver.CmsServer;
import imm.cms.MessageHandler;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The program as the device starts it (MainActivity), with its CMS pointed at a CMS stand-in on
 * this machine. The host's parts (PSAdmin, package installer, screen) are played by the tests.
 */
public abstract class ProgramRig {
    protected static final String CLIENT = "TESTCLIENT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected File content;
    protected File uploads;
    protected File upgrade;
    protected CmsServer cms;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{MessageHandler.class, MessageHandlerProxy.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        content = tmp.newFolder("Demo");
        uploads = tmp.newFolder("uploads");
        upgrade = tmp.newFolder("upgrade");
        cms = CmsServer.start(0, content, uploads, upgrade);
        imm.utils.AndroidUtil.init(app);
        AppPreference.init(app);
        AppPreference.setClientID(CLIENT);
        AppPreference.setServer(InetAddress.getLoopbackAddress().getHostName());
        AppPreference.setServerPort(cms.port());
        AppPreference.setMqttPort(HostWait.freePort());
        for (File dir : app.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageEmulated(dir, true);
        ShadowStatFs.registerStats(new File(AppPreference.getCmsPath()), 1 << 20, 1 << 20, 1 << 20);
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqtt.onBind(new Intent(app, MqttService.class)));
    }

    @After
    public void stopHost() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        idle(1500);
        cms.close();
        HostWait.localServersStopped();
    }

    /** Starts the program and lets splash and initialization run their course. */
    protected MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(4500);
        return activity;
    }

    /** The test moves the pages to the player itself (the licence check stays in force). */
    protected void toPrograms() throws Exception {
        ((TransformerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_transformer_container)).transform(TransformerFragment.TYPE.PROGRAMS, false);
        idle(500);
    }

    /** The PSAdmin requests of that action (prefix) started since the last call, as "action/argument". */
    protected List<String> psAdminRequests(String action) {
        List<String> requests = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!"com.telvolia.psadmin.MainService".equals(intent.getComponent().getClassName())
                    || !intent.getStringExtra("key_action").startsWith(action)) continue;
            String arg = intent.getStringExtra("key_string_args");
            if (arg == null) arg = intent.getStringExtra("key_package_name");
            requests.add(intent.getStringExtra("key_action") + (arg == null ? "" : "/" + arg));
        }
        return requests;
    }

    /** Runs the main looper and lets background threads work for about ms. */
    protected static void idle(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Idles until the condition holds, at most about 30 s. */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return true;
            idle(50);
        }
        return false;
    }

    /**
     * ScheduleHandler reads the real wall clock: a test whose windows must end the same day waits
     * out the day's last minutes.
     */
    protected static void awaitTimeLeftToday(int minutes) throws InterruptedException {
        java.util.Calendar now;
        while ((now = java.util.Calendar.getInstance()).get(java.util.Calendar.HOUR_OF_DAY) * 60
                + now.get(java.util.Calendar.MINUTE) >= 24 * 60 - minutes) {
            Thread.sleep(10000);
        }
    }

}
