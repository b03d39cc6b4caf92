package com.telvolia.iServices.PSClient.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;

import com.telvolia.iServices.PSClient.ProgramRig;
import com.telvolia.iServices.PSClient.admin.AtDevAdminReceiver;
import com.telvolia.iServices.PSClient.utils.AndroidUtil;
import com.telvolia.iServices.PSClient.utils.AppPreference;

import imm.cms.info.AtState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The CMS's power schedule sleeps and wakes the device and the player. The device admin and
 * the screen are the host's: the test makes the admin active, and turns the activity off and on
 * as the locked and woken screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyManagementTest extends ProgramRig {

    /** The same HH:mm, minutes from now, on every weekday. */
    private static String everyDayIn(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return String.join("|", Collections.nCopies(7, new SimpleDateFormat("HH:mm").format(time.getTime())));
    }

    /** Advances the host's clock task by task until the condition holds, at most 130 s. */
    private static boolean advanceUntil(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = SystemClock.uptimeMillis() + 130_000; !condition.getAsBoolean(); looper.runToNextTask()) {
            if (SystemClock.uptimeMillis() > end) return false;
        }
        return true;
    }

    @Test
    public void powerScheduleLocksAndStopsThenWakesAndPlaysAgain() throws Exception {
        awaitTimeLeftToday(10);
        File dispatch = new File(AppPreference.getCmsPath(), "Dispatch");
        new File(dispatch, "program").mkdirs();
        Files.write(new File(dispatch, "playref.xml").toPath(), ("<root><daily><pg><pgid>0000001.xml</pgid>"
                + "<pgname>Demo</pgname><stime>00:00</stime><etime>23:59</etime></pg></daily></root>").getBytes());
        Files.write(new File(dispatch, "program/0000001.xml").toPath(), ("<root><main><bgcolor>#000080</bgcolor>"
                + "<res><x>0</x><y>0</y><w>1920</w><h>1080</h></res></main></root>").getBytes());
        cms.set("shutdown_opt", "1");
        cms.set("dpshutdown", everyDayIn(2));
        cms.set("wakeup_opt", "1");
        cms.set("dpwakeup", everyDayIn(4));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AtDevAdminReceiver.class));
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

        start();
        toPrograms();
        MessageHandlerProxy proxy = MessageHandlerProxy.getInstance();
        assertTrue(await(() -> proxy.getPowerScheduleOFF().isEnable() && proxy.getPowerScheduleON().isEnable()));
        assertEquals(AtState.Player.PLAYING, proxy.getState().player);
        assertFalse(keyguard.isKeyguardLocked());

        assertTrue(advanceUntil(keyguard::isKeyguardLocked));
        // the locked screen stops the activity, as on the device
        controller.pause().stop();
        assertEquals(AtState.Player.UNKNOWN, proxy.getState().player);

        ShadowPowerManager.clearWakeLocks();
        assertTrue(advanceUntil(() -> ShadowPowerManager.getLatestWakeLock() != null && AndroidUtil.class
                .getCanonicalName().equals(shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag())));
        // the woken screen brings it back
        controller.start().resume();
        idle(500);
        assertEquals(AtState.Player.PLAYING, proxy.getState().player);
    }
}
