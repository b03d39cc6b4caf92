/*
 * Static helpers around system services that init() caches from a Context: FileProvider URIs, the
 * accessibility service check, device admin lock and unlock, screen wake-up, a root property
 * change and a device model check. Most methods read mContext without a null check, so init() must
 * run first. Later init() calls replace all cached state.
 */
package com.telvolia.iServices.PSClient.utils;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.telvolia.iServices.PSClient.admin.AtDevAdminReceiver;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class AndroidUtil {
    private static final String TAG = AndroidUtil.class.getSimpleName();
    private static final MLog Log = new MLog(true);

    private static Context mContext = null;
    private static ComponentName mAdminReceiver = null;
    private static DevicePolicyManager mDevicePolicyManager = null;
    private static PowerManager mPowerManager = null;
    private static KeyguardManager mKeyguardManager = null;

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Empty context!");
        }

        mContext = context;
        // The admin component is this app's receiver; isActiveAdmin, removeActiveAdmin and
        // lockDevice all check against it.
        mAdminReceiver = new ComponentName(mContext, AtDevAdminReceiver.class);
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static Uri getFileProviderUri(String absolutePath) {
        // The authority must match a FileProvider registered for the app, or getUriForFile throws
        // IllegalArgumentException; a null path becomes "".
        return FileProvider.getUriForFile(mContext, "com.telvolia.aicsstorevue.snclient.provider",
                new File(absolutePath == null ? "" : absolutePath));
    }

    public static boolean isAccessibilityOn(Class service) {
        try {
            // Two checks: the global accessibility switch must be exactly 1, then the enabled list
            // must name this service.
            int accessibilityEnabled = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            if (accessibilityEnabled != 1) {
                return false;
            }

            String services = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(services)) {
                return false;
            }

            // The list holds colon-separated "package/class" entries. For package com.example and
            // service com.example.Svc, the match sought is "com.example/com.example.Svc", compared
            // case-insensitively.
            final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(services);
            final String component = mContext.getPackageName() + "/" + service.getName();
            while (splitter.hasNext()) {
                if (splitter.next().equalsIgnoreCase(component)) {
                    return true;
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "isAccessibilityOn(): " + e.getMessage());
        }
        return false;
    }

    public static boolean isInstallNonMarketApps() {
        // The setting defaults to 0 when absent, which reads as false.
        return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    public static boolean isActiveAdmin() {
        return mDevicePolicyManager != null && mDevicePolicyManager.isAdminActive(mAdminReceiver);
    }

    @SuppressWarnings("unused")
    public static boolean removeActiveAdmin() {
        if (mDevicePolicyManager == null || !isActiveAdmin()) {
            Log.w(TAG, "removeActiveAdmin(): Cancel! No device administration!");
            return false;
        }

        mDevicePolicyManager.removeActiveAdmin(mAdminReceiver);
        return true;
    }

    public static boolean lockDevice() {
        if (mDevicePolicyManager == null || !isActiveAdmin()) {
            Log.w(TAG, "lockDevice(): Cancel! No device administration!");
            return false;
        }

        mDevicePolicyManager.lockNow();
        return true;
    }

    public static boolean wakeupDevice() {
        if (mPowerManager == null) {
            Log.w(TAG, "wakeupDevice(): Cancel! No PowerManager!");
            return false;
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and releasing at once hands the
        // screen back to the normal timeout.
        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock screenWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, AndroidUtil.class.getCanonicalName());
        screenWakeLock.acquire();
        screenWakeLock.release();

        KeyguardManager.KeyguardLock keyguardLock = mKeyguardManager.newKeyguardLock(AndroidUtil.class.getCanonicalName());
        // Dismisses the keyguard through the KeyguardLock API without holding a reference for a
        // later reenableKeyguard.
        keyguardLock.disableKeyguard();

        return true;
    }

    public static boolean disableMediaBlackFrame() {
        boolean result = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            // Starts su from a fixed path and feeds it shell commands on stdin; "exit" ends the
            // shell so waitFor can return.
            process = Runtime.getRuntime().exec("/system/xbin/su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("setprop media.blackframe 0\n");
            os.writeBytes("exit\n");
            os.flush();
            // Set once the commands are flushed, before the shell finishes, so the shell's exit
            // status does not affect the result.
            result = true;
            // Closing stdin before waitFor gives the shell end of input; nulling os stops the
            // finally block from closing it again.
            os.close();
            os = null;
            process.waitFor();
        } catch (IOException e) {
            Log.w(TAG, "disableMediaBlackFrame(): " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the result stays true if the writes had already
            // succeeded.
            Thread.currentThread().interrupt();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                // The child process is always destroyed, whether it finished, failed or was
                // interrupted.
                process.destroy();
            }
        }
        return result;
    }

    public static boolean isUSM110_AndroidO_MR1() {
        // SDK 27 is Android 8.1; the model name must match exactly, including case.
        return Build.VERSION.SDK_INT == 27 && Build.MODEL.equals("usm110");
    }
}
