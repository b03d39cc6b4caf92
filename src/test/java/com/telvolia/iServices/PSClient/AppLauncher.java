package com.telvolia.iServices.PSClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.telvolia.iServices.PSClient.utils.AppPreference;

import cmsserver.CmsServer;
import licenceserver.LicenceServer;
import svserver.SvServer;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the program under Robolectric (Android's host here), not as a test: starts the CMS,
 * licence and store-registration stand-ins on this machine, points the app's settings at them and
 * at the MQTT broker (-Dlauncher.mqttPort, 1883), builds MainActivity, keeps the main looper
 * running in real time for -Dlauncher.seconds and prints the screen at start, on each page change
 * and at the end. Its name is outside Surefire's default includes, so it runs only when asked for
 * (start.sh). -Dlauncher.content names the content folder the CMS stand-in dispatches;
 * -Dlauncher.firstRun=true starts as a new device (client setup first) instead of one set up before.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("launcher.seconds", 60L);
        File work = new File("target/launcher");
        File content = new File(System.getProperty("launcher.content", new File(work, "content").getPath()));
        content.mkdirs();
        try (CmsServer cms = CmsServer.start(0, content, new File(work, "uploads"), null);
             LicenceServer licence = LicenceServer.start(0);
             SvServer sv = SvServer.start(Paths.get("stubs/sv-server/seed.json"), "localhost", 0, null)) {
            System.setProperty("javax.net.ssl.trustStore", sv.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Application app = RuntimeEnvironment.getApplication();
            // A device has an ANDROID_ID (the client and product ID come from it); the host gives one.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    System.getProperty("launcher.androidId", "5ca1ab1e0ddba11"));
            app.getSharedPreferences("AppPreference", Context.MODE_PRIVATE).edit()
                    .putString("server", "localhost").putInt("server_port", cms.port())
                    .putInt("mqtt_port", Integer.getInteger("launcher.mqttPort", 1883))
                    .putString("store_vue_api_host", "localhost").putInt("store_vue_api_port", sv.port())
                    .commit();
            app.getSharedPreferences("imm_license", Context.MODE_PRIVATE).edit()
                    .putString("server_url", licence.url()).commit();
            // The host's storage: the CMS folders live on the emulated external storage.
            for (File dir : app.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageEmulated(dir, true);
            imm.utils.AndroidUtil.init(app);
            AppPreference.init(app);
            ShadowStatFs.registerStats(AppPreference.getCmsPath(), 1 << 20, 1 << 20, 1 << 20);
            if (!Boolean.getBoolean("launcher.firstRun")) {
                // A device set up before, with a licence file it keeps: the licence server's check
                // decides (the stand-in refuses: the licence fail page, CMS messaging running).
                app.getSharedPreferences("AppPreference", Context.MODE_PRIVATE).edit().putInt("setup_phase", 1).commit();
                File kept = new File(app.getFilesDir(), "License/license.lic");
                kept.getParentFile().mkdirs();
                java.nio.file.Files.write(kept.toPath(), "licence file kept by this device".getBytes());
            }
            System.out.println("=== stand-ins: CMS http://localhost:" + cms.port() + ", licence " + licence.url()
                    + ", store registration https://localhost:" + sv.port() + " ===");

            // The system binds paho's MqttService; the host does it here.
            MqttService service = Robolectric.buildService(MqttService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                    service.onBind(new Intent(app, MqttService.class)));

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
            mainLooper.idle();
            System.out.println("=== launched; running for " + seconds + " s ===");
            String page = printScreen(activity);

            long start = System.nanoTime();
            long lastMs = 0;
            while (System.nanoTime() - start < seconds * 1_000_000_000L) {
                Thread.sleep(20);
                long nowMs = (System.nanoTime() - start) / 1_000_000L;
                mainLooper.idleFor(Duration.ofMillis(nowMs - lastMs));
                lastMs = nowMs;
                if (!page.equals(currentPage(activity))) {
                    System.out.println("=== page change at " + nowMs / 1000 + " s ===");
                    page = printScreen(activity);
                }
            }
            System.out.println("=== after " + seconds + " s ===");
            printScreen(activity);
            controller.pause().stop().destroy();
            System.out.println("=== stopped ===");
        }
    }

    private static String currentPage(MainActivity activity) {
        if (activity.findViewById(R.id.main_home_container).getVisibility() == View.VISIBLE) return "home";
        if (activity.findViewById(R.id.main_init_container).getVisibility() == View.VISIBLE) return "initialization";
        ViewPager pager = activity.findViewById(R.id.transformerContainer);
        return "transformer " + pager.getAdapter().getPageTitle(pager.getCurrentItem());
    }

    private static String printScreen(MainActivity activity) {
        String page = currentPage(activity);
        System.out.println("page: " + page);
        System.out.println("drawer status:\n  " + ((TextView) activity.findViewById(R.id.main_drawer_status))
                .getText().toString().replace("\n", "\n  "));
        printFragments(activity.getSupportFragmentManager(), "  ");
        System.out.println("views:");
        printViews(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog on top:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.flush();
        return page;
    }

    private static void printFragments(FragmentManager fm, String indent) {
        for (Fragment f : fm.getFragments()) {
            if (!f.isVisible()) continue;
            System.out.println(indent + "fragment " + f.getClass().getSimpleName());
            printFragments(f.getChildFragmentManager(), indent + "  ");
        }
    }

    private static void printViews(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": \"" + t + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i), indent);
        }
    }
}
