package com.telvolia.iServices.PSClient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import imm.cms.config.SystemConfig;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Waits the tests share while the app's threads and servers work. */
public final class HostWait {

    private HostWait() {
    }

    /**
     * Answers come on worker threads and are posted to the main looper; its clock stands still
     * meanwhile. Fails after about 10 s.
     */
    public static void onMainLooper(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Until the local servers have let their fixed ports go (the UDP one last), at most 4 s. */
    public static void localServersStopped() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            try (DatagramSocket socket = new DatagramSocket(SystemConfig.Interaction.PROTOCOL_UDP_PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
