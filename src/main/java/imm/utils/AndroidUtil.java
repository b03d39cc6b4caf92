/*
 * Static helpers for an Android app that read device state (screen, CPU load, memory, network
 * addresses, MAC, device IDs, app versions and labels), run shell commands such as logcat and top
 * through one exec helper, locate removable storage, turn am start and am startservice text into
 * Intents, and clear WebView data. Nearly all of them reach the Context stored by init, so init
 * must be called first. Storage paths come from getExternalFilesDirs filtered by
 * isExternalStorageEmulated on API 30 and above, and otherwise from getDisks, which reads disk and
 * volume data by reflection.
 */
package imm.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidUtil {

    private static final String TAG = "AndroidUtil";

    /**
     * Application-wide Context set by init. Methods that use a system service, the package
     * manager, the content resolver or the files dir dereference it, and only getApplicationID
     * checks it for null first.
     */
    private static Context mContext;

    /**
     * Must run before any Context-based method. A null argument throws instead of leaving mContext
     * unset, and a later call replaces the stored Context.
     */
    public static void init(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Empty context!");
        }

        mContext = ctx;
    }

    /**
     * Package-private accessor that returns null until init has run.
     */
    static Context getContext() {
        return mContext;
    }

    /**
     * 屏幕是否亮着。
     *
     * @return true 屏幕亮着。
     */
    public static boolean isScreenON() {
        // Uses isInteractive on API 20 (KITKAT_WATCH) and above, and isScreenOn below it.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    /**
     * 获取CPU使用率。单位 %。
     *
     * @return CPU使用率。
     */
    public static double getCpuUsage() {
        // Samples the aggregate cpu line of /proc/stat twice and returns busy time over total time
        // for that window. The line begins with cpu followed by two spaces, so split(" ") leaves
        // an empty string at index 1 and the counters start at index 2: user, nice and system,
        // then idle at 5, then iowait, irq and softirq at 6 to 8. Every counter except idle counts
        // as busy. An IOException yields 0.
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String matcher[] = reader.readLine().split(" ");
            double idle = Double.parseDouble(matcher[5]);
            double cpu = Double.parseDouble(matcher[2]) + Double.parseDouble(matcher[3]) + Double.parseDouble(matcher[4]) +
                    Double.parseDouble(matcher[6]) + Double.parseDouble(matcher[8]) + Double.parseDouble(matcher[7]);

            try {
                // The sleep sets the sampling window. An interruption is logged, and the second
                // read then happens early over a shorter window.
                Thread.sleep(360);
            } catch (Exception e) {
                Log.w(TAG, "getCpuUsage(): " + e);
            }

            // Rewinds so the same handle rereads the first line with fresh counters.
            reader.seek(0);

            String load = reader.readLine();
            reader.close();
            matcher = load.split(" ");
            double idle2 = Double.parseDouble(matcher[5]);
            double cpu2 = Double.parseDouble(matcher[2]) + Double.parseDouble(matcher[3]) + Double.parseDouble(matcher[4]) +
                    Double.parseDouble(matcher[6]) + Double.parseDouble(matcher[8]) + Double.parseDouble(matcher[7]);

            // Worked example: busy rising from 1000 to 1030 and idle from 5000 to 5090 gives
            // 100*30/(6120-6000) = 25.0. Two equal samples give a zero divisor, which div turns
            // into 0.
            return div(100 * (cpu2 - cpu), (cpu2 + idle2) - (cpu + idle), 2);

        } catch (IOException e) {
            Log.w(TAG, "getCpuUsage(): " + e);
        }

        return 0;
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字舍去。
     *
     * @param v1:被除数
     * @param v2:除数
     * @param scale:表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    private static double div(double v1, double v2, int scale) {
        // Goes through Double.toString so each BigDecimal holds the short decimal text, then
        // truncates toward zero at scale digits: div(200, 3, 2) gives 66.66, not 66.67. Division
        // by zero throws ArithmeticException, which is logged and returned as 0.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        try {
            return b1.divide(b2, scale, BigDecimal.ROUND_DOWN).doubleValue();
        } catch (Exception e) {
            Log.w(TAG, "div(): " + e);
            return 0;
        }
    }

    /**
     * logcat -g .
     */
    public static String getLogcatRingBuffer() {
        // Returns the output of logcat -g, which reports the log ring buffer sizes, or an empty
        // string if the command cannot run.
        return exec("logcat -g");
    }

    /**
     * Returns false only for a null or empty filename. Otherwise it returns true whether or not
     * logcat manages to write the file.
     */
    public static boolean exportLogcat(String filename) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }

        File f = new File(filename);

        // An existing regular file at the target is passed to FileHandler.delete before the dump.
        if (f.isFile()) {
            FileHandler.delete(f);
        }

        if (!f.getParentFile().exists()) {
            FileHandler.createFolder(f.getParentFile().getAbsolutePath());
        }

        // -d dumps the current buffer and exits instead of streaming, so exec returns once the
        // dump ends.
        exec("logcat -d -f " + filename);

        return true;
    }

    public static boolean clearLogcat() {
        // logcat -c clears the log buffers. Its output is not inspected, so this always reports
        // true.
        exec("logcat -c");

        return true;
    }

    /**
     * 获取CPU型号。
     *
     * @return CPU型号。
     */
    public static String getCpuModelName() {
        // Takes the text after the first colon on the first output line that begins with Hardware,
        // keeping any leading space. When the output has fewer than two lines, or no such line
        // splits into two parts, the raw output is returned unchanged.
        String retVal = exec("cat /proc/cpuinfo | grep Hardware");

        if (retVal == null) {
            return retVal;
        }

        String arr[] = retVal.split("\n");

        if (arr.length > 1) {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].startsWith("Hardware")) {
                    String res[] = arr[i].split(":");

                    if (res.length > 1) {
                        retVal = res[1];
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * 进程占用信息。
     *
     * @param max 最大显示行数。
     */
    public static String getProcessUsage(int max) {
        // A non-positive max is raised to 1, so top always gets a line count of at least one.
        if (max <= 0) {
            max = 1;
        }

        // Asks top for max process lines, a single iteration (-n 1) and a delay value of 5.
        String cmd = "top -m " + max + " -n 1 -d 5";

        String result = exec(cmd);

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * 执行 shell 命令。
     */
    private static String exec(String cmdStr) {
        // Runs the command with Runtime.exec and collects its standard output, appending a newline
        // after each line, so non-empty output always ends with a newline. An IOException or
        // interrupt is logged and whatever was read so far is returned. The result is never null.
        StringBuffer sb = new StringBuffer();
        try {
            Process process = Runtime.getRuntime().exec(cmdStr);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            );
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");

                process.waitFor();
            }
        } catch (IOException e) {
            Log.w(TAG, "exec(): " + e);
        } catch (InterruptedException e) {
            Log.w(TAG, "exec(): " + e);
        }

        return sb.toString();
    }

    public static String getLocalIpAddress() {
        try {
            // Walks the interfaces and their addresses in enumeration order and returns the first
            // IPv4 address that is not loopback. With none found, or on SocketException, it
            // returns 0.0.0.0.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses();
                     enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    String ip = inetAddress.getHostAddress();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "getLocalIpAddress(): " + e);
        }
        return "0.0.0.0";
    }

    /**
     * IPv6
     */
    public static String getLocalIpAddressV6() {
        // Same walk as getLocalIpAddress, but for IPv6. Link-local addresses are not excluded, so
        // the result may be one of them, and the no-result fallback is still the IPv4 text
        // 0.0.0.0.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ip = inetAddress.getHostAddress();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "getLocalIpAddress(): " + e);
        }

        return "0.0.0.0";
    }

    public static String getMacAddress() {
        // Only the eth0 interface address in sysfs is consulted.
        String macSerial = FileHandler.loadText("/sys/class/net/eth0/address");

        // A colon-separated MAC is 17 characters (six pairs and five colons), so a missing file or
        // shorter text returns null.
        if (macSerial == null || macSerial.length() < 17) {
            Log.w(TAG, "getMacAddress(): " + macSerial);
            return null;
        }

        macSerial = macSerial.toUpperCase();
        // Cutting to 17 characters after uppercasing drops anything that follows the address, such
        // as a trailing newline.
        macSerial = macSerial.substring(0, 17);
        return macSerial;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo() {
        // Fills a fresh MemoryInfo on each call, so fields such as availMem reflect the moment of
        // the call.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    public static String getAppVersion() {
        // Passes the app's own package name, so the result is this app's versionName.
        return getAppVersion(mContext.getApplicationContext().getPackageName());
    }

    public static String getAppVersion(final String appPkg) {
        // Returns versionName for the given package, or an empty string when the package manager
        // reports it as not installed.
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(appPkg, 0);

            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getAppVersion(): " + e);
        }

        return "";
    }

    public static String getAppName(final String appPkg) {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(appPkg, 0);

            // Appending an empty string turns the CharSequence label into a String.
            return packageManager.getApplicationLabel(packInfo.applicationInfo) + "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getAppName(): " + e);
        }

        return "";
    }

    public static String getStringRes(int resId) {
        // Resolves through the stored Context, so init must have run.
        return mContext.getString(resId);
    }

    public static class OS {
        /**
         * android R 以上操作系统。
         *
         * @return true 是。
         */
        public static boolean isUnderAndroidR() {
            // True for API level 30 and every later level. getExtPath and getExtPaths use it to
            // choose their lookup.
            return Build.VERSION.SDK_INT >= 30;
        }

        public static boolean isUSM110_A8_MR1() {
            // True only when the API level equals O_MR1 (27) and Build.MODEL equals usm110
            // exactly, case included.
            return Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 &&
                    Build.MODEL.equals("usm110");
        }

        /**
         * Private constructor: OS only groups static checks.
         */
        private OS() {
        }
    }

    public static String getApplicationID() {
        // Unlike the other Context users, returns an empty string before init instead of failing.
        if (mContext == null) {
            return "";
        }

        String ANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return ANDROID_ID;
    }

    public static String getUniqueID() {
        // Below API 26 returns Build.SERIAL. From 26 on returns the ANDROID_ID string through
        // getApplicationID.
        if (Build.VERSION.SDK_INT < 26) {
            return Build.SERIAL;
        } else {
            return getApplicationID();
        }
    }

    public static class Storage {

        /**
         * One disk found by getDisks: its id and label plus its own copy of its partitions.
         */
        public static class DiskInfo {
            public final String diskId;
            public final String name;
            /**
             * Private and filled only in the constructor, so callers read partitions through
             * getPartition and getPartitionCount.
             */
            private final ArrayList<DiskPartition> diskPartitions = new ArrayList<>();

            DiskInfo(String diskId, String name) {
                this.diskId = diskId;
                this.name = name;
            }

            /**
             * Copies the given partitions into its own list. A null list leaves the disk with no
             * partitions.
             */
            DiskInfo(String diskId, String name, List<DiskPartition> diskPartitions) {
                this.diskId = diskId;
                this.name = name;
                if (diskPartitions != null) {
                    this.diskPartitions.addAll(diskPartitions);
                }
            }

            public DiskPartition getPartition(int index) {
                // An out-of-range index, including a negative one, returns null rather than
                // throwing.
                if (index >= 0 && index < this.diskPartitions.size()) {
                    return this.diskPartitions.get(index);
                } else {
                    return null;
                }
            }

            public int getPartitionCount() {
                return this.diskPartitions.size();
            }

            /**
             * Example shape: DiskInfo@1b6d3586 {diskId=d1, name=SD, partition=1 {
             * DiskPartition@... {...}}}. The inner braces appear only when there is at least one
             * partition.
             */
            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append(getClass().getSimpleName())
                        .append('@').append(Integer.toHexString(hashCode()))
                        .append(" {")
                        .append("diskId=").append(diskId)
                        .append(", name=").append(name)
                        .append(", partition=").append(diskPartitions.size());
                if (diskPartitions.size() > 0) {
                    sb.append(" {");
                }
                for (DiskPartition item : diskPartitions) {
                    sb.append(" ").append(item.toString());
                }
                if (diskPartitions.size() > 0) {
                    sb.append("}");
                }
                sb.append("}");
                return sb.toString();
            }
        }

        /**
         * One mounted volume on a disk. name holds the volume description, total and available are
         * bytes from StatFs, and path is the volume path.
         */
        public static class DiskPartition {
            public final String name;
            public final String partitionId;
            public final String diskId;
            public final long total;
            public final long available;
            public final String path;

            DiskPartition(String name, String partitionId, String diskId, long total, long available, String path) {
                this.name = name;
                this.partitionId = partitionId;
                this.diskId = diskId;
                this.total = total;
                this.available = available;
                this.path = path;
            }

            @Override
            public String toString() {
                return getClass().getSimpleName()
                        + '@' + Integer.toHexString(hashCode())
                        + " {" + "name=" + name
                        + ", partitionId=" + partitionId
                        + ", diskId=" + diskId
                        + ", total=" + total
                        + ", available=" + available
                        + ", path=" + path
                        + "}";
            }
        }

        /**
         * Lists mounted removable volumes grouped by disk, using reflection over StorageManager
         * and the DiskInfo, VolumeInfo and StorageVolume classes. A missing class, method or
         * field, or a failing invocation, is logged and yields an empty list. Other runtime
         * exceptions propagate to the caller.
         */
        public static List<DiskInfo> getDisks() {
            try {
                StorageManager mStorageManager = (StorageManager) mContext.
                        getSystemService(Context.STORAGE_SERVICE);

                Method getDisks = StorageManager.class.
                        getMethod("getDisks");
                Method getVolumeList = StorageManager.class.
                        getMethod("getVolumeList");
                Method findVolumeById = StorageManager.class.
                        getMethod("findVolumeById", String.class);

                StorageVolume[] storageVolumes;
                List<Parcelable> diskInfos;

                // Both lists are fetched before the loops. The DiskInfo parcelables become the
                // lookup table that volumes are matched against by disk id.
                storageVolumes = (StorageVolume[]) getVolumeList.invoke(mStorageManager);
                diskInfos = (List<Parcelable>) getDisks.invoke(mStorageManager);

                Method diskInfoGetId;
                Field diskInfoLabel;
                Method storageVolumeGetId;
                Method storageVolumeGetDescription;
                Method storageVolumeGetPath;
                Method storageVolumeIsRemovable;
                Method getVolumeState;
                Method volumeInfoGetDiskId;

                Class<?> mDiskInfoClass = Class.forName("android.os.storage.DiskInfo");

                diskInfoGetId = mDiskInfoClass.getMethod("getId");
                diskInfoLabel = mDiskInfoClass.getField("label");

                Class<?> mStorageVolumeClass = Class.forName("android.os.storage.StorageVolume");

                storageVolumeGetId = mStorageVolumeClass.getMethod("getId");
                storageVolumeGetDescription = mStorageVolumeClass.getMethod(
                        "getDescription", Context.class);
                storageVolumeGetPath = mStorageVolumeClass.getMethod("getPath");
                storageVolumeIsRemovable = mStorageVolumeClass.getMethod("isRemovable");
                getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);

                Class<?> mVolumeInfoClass = Class.forName("android.os.storage.VolumeInfo");

                volumeInfoGetDiskId = mVolumeInfoClass.getMethod("getDiskId");

                ArrayList<DiskInfo> disks = new ArrayList<>();

                // First pass: one lookup entry per system disk, with its id from getId, its name
                // from the label field, and no partitions.
                for (int i = 0; i < diskInfos.size(); ++i) {
                    DiskInfo diskInfo = new DiskInfo(
                            (String) diskInfoGetId.invoke(diskInfos.get(i)),
                            (String) diskInfoLabel.get(diskInfos.get(i)));
                    disks.add(diskInfo);
                }

                ArrayList<DiskInfo> items = new ArrayList<>();

                // Second pass over volumes. The volume with id emulated is skipped, and only
                // volumes whose state is mounted and that report removable go on.
                for (int i = 0; i < storageVolumes.length; ++i) {
                    StorageVolume storageVolume = storageVolumes[i];

                    String id = (String) storageVolumeGetId.invoke(storageVolume);

                    if ("emulated".equals(id)) {
                        continue;
                    }

                    String description = (String) storageVolumeGetDescription.invoke(storageVolume,
                            mContext);
                    String path = (String) storageVolumeGetPath.invoke(storageVolume);
                    String state = (String) getVolumeState.invoke(mStorageManager, path);
                    boolean isRemovable = (boolean) storageVolumeIsRemovable.invoke(storageVolume);

                    if ("mounted".equals(state) && isRemovable) {
                        // The VolumeInfo for this volume id supplies the disk id that links the
                        // volume to a lookup entry.
                        Object obj = findVolumeById.invoke(mStorageManager, id);
                        String diskId = (String) volumeInfoGetDiskId.invoke(obj);

                        List<DiskPartition> partitions = new ArrayList<>();

                        DiskInfo diskInfo = null;

                        // Each lookup entry with a matching disk id adds a partition built from
                        // this volume. Sizes stay 0 when the path is empty.
                        for (int j = 0; j < disks.size(); ++j) {
                            if (disks.get(j).diskId.equals(diskId)) {
                                long total = 0;
                                long available = 0;

                                if (!TextUtils.isEmpty(path)) {
                                    StatFs statFs = new StatFs(path);
                                    // Bytes equal block count times block size. For example,
                                    // 1,000,000 blocks of 4096 bytes give 4,096,000,000.
                                    total = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
                                    available = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                                }

                                DiskPartition partition = new DiskPartition(description, id, diskId,
                                        total, available, path);

                                partitions.add(partition);

                                diskInfo = disks.get(j);
                            }
                        }

                        // A new DiskInfo is added for each qualifying volume and holds only that
                        // volume's partitions, so a disk with two mounted volumes appears as two
                        // entries. A volume whose disk id matches no disk is dropped.
                        if (diskInfo != null) {
                            DiskInfo item = new DiskInfo(diskInfo.diskId, diskInfo.name, partitions);
                            items.add(item);
                        }
                    }
                }

                return items;

            } catch (NoSuchMethodException e) {
                Log.w(TAG, "getDisks(): " + e);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "getDisks(): " + e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "getDisks(): " + e);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "getDisks(): " + e);
            } catch (NoSuchFieldException e) {
                Log.w(TAG, "getDisks(): " + e);
            }

            return new ArrayList<>();
        }

        /**
         * 外部存储路径。
         */
        public static String getExtPath() {
            // On API 30 and above, returns the first app-specific external files dir that is not
            // emulated. Below that, it builds the app directory on the first partition of the
            // first disk from getDisks: partition path /storage/ABCD-1234 gives
            // /storage/ABCD-1234/Android/data/ followed by the package name. An empty string means
            // nothing qualified.
            if (OS.isUnderAndroidR()) {
                File[] storages = mContext.getExternalFilesDirs(null);
                if (storages != null && storages.length > 0) {
                    for (File f : storages) {
                        if (!isExternalStorageEmulated(f)) {
                            return f.getAbsolutePath();
                        }
                    }

                    Log.w(TAG, "getExtPath(1-2): No external storage!");
                    return "";
                } else {
                    Log.w(TAG, "getExtPath(1-1): No external storage!");
                    return "";
                }
            }

            List<DiskInfo> disks = getDisks();
            if (disks != null && disks.size() > 0 && disks.get(0).getPartitionCount() > 0) {
                return disks.get(0).getPartition(0).path + "/Android/data/" + mContext.getPackageName();
            } else {
                Log.w(TAG, "getExtPath(): disks=" + disks);
                return "";
            }
        }

        /**
         * Plural form of getExtPath. It returns every non-emulated app files dir on API 30 and
         * above, and otherwise the app data path on every partition of every disk, disk by disk.
         * When nothing qualifies it returns an empty list, not null.
         */
        public static List<String> getExtPaths() {
            if (OS.isUnderAndroidR()) {
                File[] storages = mContext.getExternalFilesDirs(null);
                if (storages != null && storages.length > 0) {
                    List<String> result = new ArrayList<>();
                    for (File f : storages) {
                        if (!isExternalStorageEmulated(f)) {
                            result.add(f.getAbsolutePath());
                        }
                    }
                    return result;
                } else {
                    return new ArrayList<>();
                }
            }

            List<DiskInfo> disks = getDisks();
            if (disks != null && disks.size() > 0) {
                ArrayList<String> items = new ArrayList<>();
                for (int i = 0; i < disks.size(); ++i) {
                    DiskInfo diskInfo = disks.get(i);
                    for (int j = 0; j < disks.get(i).getPartitionCount(); ++j) {
                        items.add(diskInfo.getPartition(j).path + "/Android/data/" + mContext.getPackageName());
                    }
                }
                return items;
            }

            return new ArrayList<>();
        }

        /**
         * 内部存储路径。
         */
        public static String getExtEmulatedPath() {
            // Returns the first app-specific external files dir that isExternalStorageEmulated
            // reports as emulated, or an empty string when there is none.
            File[] storages = mContext.getExternalFilesDirs(null);
            if (storages != null && storages.length > 0) {
                for (File f : storages) {
                    if (isExternalStorageEmulated(f)) {
                        return f.getAbsolutePath();
                    }
                }

                Log.w(TAG, "getExtEmulatedPath(): No emulated storage!");
                return "";
            } else {
                Log.w(TAG, "getExtEmulatedPath(): No external storage!");
                return "";
            }
        }

        public static String getAvailableSizeDesc(String path) {
            // Integer division truncates to whole units: 1,610,612,736 bytes gives 1536 MB, and
            // the -1 error value becomes 0 MB.
            long size = getAvailableSize(path) / 1024 / 1024;
            return size + " MB";
        }

        public static long getAvailableSize(String path) {
            // Returns -1 for an empty path or a path that StatFs rejects with
            // IllegalArgumentException. It returns 0 below API 18, where the Long getters used
            // here do not exist. Otherwise it returns available blocks times block size, in bytes.
            long availableSize = -1;
            if (TextUtils.isEmpty(path)) {
                return availableSize;
            }
            try {
                File f = new File(path);
                final StatFs statFs = new StatFs(f.getPath());
                if (Build.VERSION.SDK_INT >= 18) {
                    long blockSize = statFs.getBlockSizeLong();
                    long availableCount = statFs.getAvailableBlocksLong();
                    availableSize = availableCount * blockSize;

                } else {
                    availableSize = 0;
                }
            } catch (IllegalArgumentException ex) {
                // invalid path: report -1
            }
            return availableSize;
        }

        public static boolean isExternalStorageEmulated(File f) {
            // Returns false for null, below API 21, and when
            // Environment.isExternalStorageEmulated(File) throws IllegalArgumentException for a
            // file it cannot place on a known storage volume.
            if (f == null) {
                Log.w(TAG, "isExternalStorageEmulated(): Null!");
                return false;
            }

            if (Build.VERSION.SDK_INT < 21) {
                Log.w(TAG, "isExternalStorageEmulated(): SDK not support!");
                return false;
            }

            try {
                return android.os.Environment.isExternalStorageEmulated(f);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "isExternalStorageEmulated(): " + ex);
            }

            return false;
        }

        private Storage() {

        }
    }

    /**
     * Opens the content read-only through the ContentResolver and returns its underlying
     * descriptor. Any exception, including a NullPointerException when no ParcelFileDescriptor
     * comes back, is logged and gives null.
     */
    public static FileDescriptor getFileDescriptor(Uri uri) {
        try {
            ParcelFileDescriptor pfdDescription = mContext.getContentResolver().
                    openFileDescriptor(uri, "r");
            FileDescriptor fdDescription = pfdDescription.getFileDescriptor();

            return fdDescription;
        } catch (Exception e) {
            Log.w(TAG, "getFileDescriptor(): " + e);
        }
        return null;
    }

    /**
     * Parses am start and am startservice command text into Intents, supporting -a, -c, -d, -f,
     * -t, -e with a key and value, and -n with a component or a package.
     */
    public static class Cmd {
        /**
         * Without the MULTILINE flag, ^ after \s* can only match at the start of input, so a match
         * needs text that begins directly with am. start must be followed by whitespace, so am
         * startservice never matches this pattern.
         */
        private static final Pattern PAT_AM_START = Pattern.compile("\\s*^am\\s+start\\s+(.*)");
        private static final Pattern PAT_AM_START_SERVICE = Pattern.compile("\\s*^am\\s+startservice\\s+(.*)");
        /**
         * Each option pattern consumes one option at the front and leaves the rest in its last
         * group, which the parser loops on.
         */
        private static final Pattern PAT_AM_START_PARAM_COMMON = Pattern.compile("\\s*-(a|c|d|f|t)\\s+(\\S+)(.*)");
        private static final Pattern PAT_AM_START_PARAM_EXTRA = Pattern.compile("\\s*-e\\s+(\\S+)\\s+(\\S+)(.*)");
        /**
         * Greedy \S+ makes the package part run up to the last slash in the token, so a/b/c splits
         * into a/b and c.
         */
        private static final Pattern PAT_AM_START_PARAM_PKG = Pattern.compile("\\s*-n\\s+(\\S+)/(\\S+)(.*)");
        private static final Pattern PAT_AM_START_PARAM_PKG_ONLY = Pattern.compile("\\s*-n\\s+(\\S+)(.*)");

        /**
         * Null is treated as empty text, which never matches.
         */
        public static boolean isAmStart(String text) {
            if (text == null) {
                text = "";
            }

            Matcher m = PAT_AM_START.matcher(text);

            return m.matches();
        }

        public static boolean isAmStartService(String text) {
            if (text == null) {
                text = "";
            }

            Matcher m = PAT_AM_START_SERVICE.matcher(text);

            return m.matches();
        }

        /**
         * Builds an Intent by peeling options from the front of the text one at a time. Example:
         * am start -a android.intent.action.VIEW -n com.example/.Main sets the action, then
         * expands .Main to com.example.Main as the class. Text that does not match returns an
         * empty Intent, and so does any unrecognised option, which discards options already
         * applied.
         */
        public static Intent toAmStartIntent(String text) {
            if (text == null) {
                text = "";
            }

            Intent intent = new Intent();
            Matcher m = PAT_AM_START.matcher(text);

            if (!m.matches()) {
                Log.w(TAG, "toAmStartIntent(): Invalid! " + text);
                return intent;
            }

            String params = m.group(1);
            // Caps the loop at 19 options. Text with more options returns the Intent built from
            // the first 19 and ignores the rest.
            int max = 19;

            while (max-- > 0) {
                if (params == null || params.isEmpty()) {
                    break;
                }

                m = PAT_AM_START_PARAM_COMMON.matcher(params);
                if (m.matches()) {
                    if ("a".equals(m.group(1))) {
                        intent.setAction(m.group(2));
                    } else if ("c".equals(m.group(1))) {
                        intent.addCategory(m.group(2));
                    } else if ("d".equals(m.group(1))) {
                        // setDataAndType keeps any type set by an earlier -t, because setData
                        // alone clears the type. The -t branch keeps earlier data the same way.
                        intent.setDataAndType(Uri.parse(m.group(2)), intent.getType());
                    } else if ("f".equals(m.group(1)) && TextUtils.isDigitsOnly(m.group(2))) {
                        intent.setFlags(Integer.parseInt(m.group(2)));
                    } else if ("t".equals(m.group(1))) {
                        intent.setDataAndType(intent.getData(), m.group(2));
                    }

                    // groupCount gives the index of the last group, which holds the unparsed
                    // remainder.
                    params = m.group(m.groupCount());
                    continue;
                }

                m = PAT_AM_START_PARAM_EXTRA.matcher(params);
                if (m.matches()) {
                    // Extras are always added as String values.
                    intent.putExtra(m.group(1), m.group(2));

                    params = m.group(m.groupCount());
                    continue;
                }

                m = PAT_AM_START_PARAM_PKG.matcher(params);
                if (m.matches()) {
                    String pkg = m.group(1);
                    String cls = m.group(2);

                    // A class name starting with a dot gets the package name as its prefix.
                    if (cls.startsWith(".")) {
                        cls = pkg + cls;
                    }

                    intent.setClassName(pkg, cls);

                    params = m.group(m.groupCount());
                    continue;
                }

                m = PAT_AM_START_PARAM_PKG_ONLY.matcher(params);
                if (m.matches()) {
                    String pkg = m.group(1);

                    // Package only: the class name is left empty and the package is set, so the
                    // component carries no class.
                    intent.setClassName(pkg, "");
                    intent.setPackage(pkg);

                    params = m.group(m.groupCount());
                    continue;
                }

                // The first option that no pattern matches aborts the whole parse with a fresh
                // empty Intent.
                Log.w(TAG, "toAmStartIntent(): Invalid! " + text);
                return new Intent();
            }

            return intent;
        }

        /**
         * Same option grammar, loop limit and failure handling as toAmStartIntent, but it accepts
         * only am startservice text.
         */
        public static Intent toAmStartServiceIntent(String text) {
            if (text == null) {
                text = "";
            }

            Intent intent = new Intent();
            Matcher m = PAT_AM_START_SERVICE.matcher(text);

            if (!m.matches()) {
                Log.w(TAG, "toAmStartServiceIntent(): Invalid! " + text);
                return intent;
            }

            String params = m.group(1);
            int max = 19;

            while (max-- > 0) {
                if (params == null || params.isEmpty()) {
                    break;
                }

                m = PAT_AM_START_PARAM_COMMON.matcher(params);
                if (m.matches()) {
                    if ("a".equals(m.group(1))) {
                        intent.setAction(m.group(2));
                    } else if ("c".equals(m.group(1))) {
                        intent.addCategory(m.group(2));
                    } else if ("d".equals(m.group(1))) {
                        intent.setDataAndType(Uri.parse(m.group(2)), intent.getType());
                    } else if ("f".equals(m.group(1)) && TextUtils.isDigitsOnly(m.group(2))) {
                        intent.setFlags(Integer.parseInt(m.group(2)));
                    } else if ("t".equals(m.group(1))) {
                        intent.setDataAndType(intent.getData(), m.group(2));
                    }

                    params = m.group(m.groupCount());
                    continue;
                }

                m = PAT_AM_START_PARAM_EXTRA.matcher(params);
                if (m.matches()) {
                    intent.putExtra(m.group(1), m.group(2));

                    params = m.group(m.groupCount());
                    continue;
                }

                m = PAT_AM_START_PARAM_PKG.matcher(params);
                if (m.matches()) {
                    String pkg = m.group(1);
                    String cls = m.group(2);

                    if (cls.startsWith(".")) {
                        cls = pkg + cls;
                    }

                    intent.setClassName(pkg, cls);

                    params = m.group(m.groupCount());
                    continue;
                }

                m = PAT_AM_START_PARAM_PKG_ONLY.matcher(params);
                if (m.matches()) {
                    String pkg = m.group(1);

                    intent.setClassName(pkg, "");
                    intent.setPackage(pkg);

                    params = m.group(m.groupCount());
                    continue;
                }

                Log.w(TAG, "toAmStartServiceIntent(): Invalid! " + text);
                return new Intent();
            }

            return intent;
        }
    }

    /**
     * WebView 引擎相关操作。
     */
    public static class Web {
        /**
         * Folder names appended to the app files dir by getCacheDir and getDatabaseDir, both of
         * which clearStorage deletes.
         */
        private static final String DIR_CACHE = "/web_cache";
        private static final String DIR_DATABASE = "/web_database";

        public static void clearCache() {
            // A throwaway WebView is created only to call clearCache, where true also removes disk
            // files, and clearFormData.
            WebView webview = new WebView(mContext);
            webview.clearCache(true);
            webview.clearFormData();
        }

        public static void clearCookie() {
            // API 21 and above remove cookies asynchronously with null callbacks, then flush
            // persists the cleared store. Older releases go through CookieSyncManager, whose sync
            // persists the removal.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeSessionCookies(null);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookie = CookieSyncManager.createInstance(mContext);
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                cookie.sync();
            }
        }

        public static void clearStorage() {
            // Drops the data held by WebStorage, then passes both app-side folders under the files
            // dir to FileHandler.delete.
            WebStorage.getInstance().deleteAllData();
            FileHandler.delete(getCacheDir());
            FileHandler.delete(getDatabaseDir());
        }

        public static String getCacheDir() {
            // Concatenation uses the File's path, so files dir /data/user/0/p/files yields
            // /data/user/0/p/files/web_cache.
            return mContext.getFilesDir() + DIR_CACHE;
        }

        public static String getDatabaseDir() {
            return mContext.getFilesDir() + DIR_DATABASE;
        }
    }
}
