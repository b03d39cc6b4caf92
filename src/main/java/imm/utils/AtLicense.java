/*
 * Runs licence work for this device on short-lived threads and reports it through one shared
 * Callback. activate, importLicenseFile and exportProductID each set their busy flag on the
 * caller's thread, then start a worker; the startup check started by getInstance runs with no
 * flag. Network work goes through post, which builds the form request, parses the reply and lets
 * only accept or refuse through. Each worker turns accept into bLicenseValid = true and maps
 * failures to Response.Exception types. Flags are cleared, and validity is set, before the final
 * callback, so a listener querying the getters sees the new state.
 */
package imm.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Licence client of this device. Only a licence server decides: isLicenseValid() turns true
 * only when the server accepts an activation key or this device's licence file, in this process.
 *
 * The server address is the setting "server_url" in the SharedPreferences file "imm_license"
 * (read at every request). With no address set nothing is sent and the request fails with
 * HTTP_ERROR.
 *
 * Wire protocol (form-encoded both ways, UTF-8):
 *   POST {server_url}/activate  product_id, key       (the key as typed, with dashes)
 *   POST {server_url}/verify    product_id, license   (base64 of the licence file)
 *   reply 200: result=accept|refuse, description=text; an accepted activation also carries
 *   license=base64, which is kept as this device's licence file.
 * A failed connection or a non-2xx reply is HTTP_ERROR; an unreadable reply is DOWNLOAD_ERROR.
 *
 * Files: the product ID file is {dir}/{productID}.pid holding the product ID; the licence file
 * imported is {dir}/{productID}.lic. The licence file of this device is kept at
 * {filesDir}/License/license.lic.
 *
 * Every result comes on a worker thread, after the Validating/Importing/Exporting callback.
 */
public class AtLicense {

    private static final String TAG = "AtLicense";

    private static final String PREFS_NAME = "imm_license";
    private static final String PREF_SERVER_URL = "server_url";
    private static final String LICENSE_FILE = "License/license.lic";
    private static final String PRODUCT_ID_EXT = ".pid";
    private static final String LICENSE_EXT = ".lic";
    /**
     * accept and refuse are the only result values post returns; any other value becomes
     * DOWNLOAD_ERROR.
     */
    private static final String RESULT_ACCEPT = "accept";
    private static final String RESULT_REFUSE = "refuse";

    /**
     * Created lazily and read or written only inside the synchronized getInstance, which is what
     * keeps it to one instance.
     */
    private static AtLicense INSTANCE;

    /**
     * One client serves every request. A connect over 10 s or a read stall over 20 s throws an
     * IOException: HTTP_ERROR in post, or DOWNLOAD_ERROR if it happens while the body is read.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Each notify method copies this into a local before the null check, so a concurrent
     * setCallback(null) cannot slip in between the check and the call.
     */
    private volatile Callback mCallback;
    /**
     * Written only on worker threads. It starts false each process, so a kept file counts only
     * once the server has accepted it again.
     */
    private volatile boolean bLicenseValid = false;
    /**
     * Each busy flag is raised before its thread starts, so the getter is already true when the
     * public method returns. Every path of the worker lowers it before the last callback.
     */
    private volatile boolean bActivating = false;
    private volatile boolean bImporting = false;
    private volatile boolean bExporting = false;

    /**
     * The first call also has the server check the licence file kept from an earlier run, if
     * any; its result goes to the callback registered by then.
     */
    public static synchronized AtLicense getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AtLicense();
            // hasLicenseFile is false while AndroidUtil has no context. The startup check then
            // never runs, because this is the only place that starts it and INSTANCE already
            // exists afterwards.
            if (INSTANCE.hasLicenseFile()) {
                INSTANCE.startVerification();
            }
        }
        return INSTANCE;
    }

    private AtLicense() {
    }

    /**
     * Replaces the single listener, also for threads already running; null silences every
     * notification.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Checks only that the file exists, not that the server accepts it.
     */
    public boolean hasLicenseFile() {
        File file = getLicenseFile();
        return file != null && file.isFile();
    }

    public boolean isLicenseValid() {
        return bLicenseValid;
    }

    public boolean isActivating() {
        return bActivating;
    }

    public boolean isImportingLicenseFile() {
        return bImporting;
    }

    public boolean isExportingProductID() {
        return bExporting;
    }

    /**
     * Online activation: sends the key and this device's product ID to the licence server. An
     * accepted key brings the licence file, which replaces the kept one.
     */
    public void activate(final String licenseKey) {
        Log.i(TAG, "activate(): " + licenseKey);
        bActivating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyLicenseValidating();
                try {
                    // A null key is sent as an empty key and left to the server to judge.
                    Map<String, String> reply = post("activate", "key", licenseKey == null ? "" : licenseKey);
                    if (RESULT_ACCEPT.equals(reply.get("result"))) {
                        byte[] license = decode(reply.get("license"));
                        File file = getLicenseFile();
                        // The licence is written before validity is set. A missing or undecodable
                        // licence, or a failed write, is DOWNLOAD_ERROR and leaves bLicenseValid
                        // as it was, even though the server accepted the key.
                        if (license == null || file == null
                                || !FileHandler.save(file.getAbsolutePath(), license)) {
                            throw new LicenseException(Response.Exception.DOWNLOAD_ERROR, "No licence file kept from the reply");
                        }
                        bLicenseValid = true;
                        bActivating = false;
                        notifyLicenseValid();
                    } else {
                        // post lets only accept or refuse through, so this branch is a refusal.
                        Response.Message message = toMessage(reply);
                        bActivating = false;
                        notifyLicenseInValid(message);
                    }
                } catch (LicenseException e) {
                    bActivating = false;
                    notifyException(e.type, e.getMessage());
                }
            }
        }, TAG + ".activate").start();
    }

    /**
     * Takes {dir}/{productID}.lic, keeps it as this device's licence file and has the server
     * check it. An accepted file is reported by the path it was taken from, then as valid. Every
     * failure, a refusal included, is IMPORT_LICENSE_ERROR; the kept file stays, not valid.
     */
    public void importLicenseFile(final String dirPath) {
        Log.i(TAG, "importLicenseFile(): " + dirPath);
        bImporting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyLicenseFileImporting();
                try {
                    // An empty ID means AndroidUtil gave none; the file name would then have no ID
                    // part.
                    String productID = getProductID();
                    if (productID.isEmpty()) {
                        throw new LicenseException(Response.Exception.IMPORT_LICENSE_ERROR, "No product ID");
                    }
                    // Example: dir "/data/in" and product ID "abc" give "/data/in/abc.lic".
                    File source = new File(dirPath, productID + LICENSE_EXT);
                    // A missing file and an empty one end in the same error.
                    byte[] license = source.isFile() ? FileHandler.loadBytes(source.getAbsolutePath()) : null;
                    if (license == null || license.length == 0) {
                        throw new LicenseException(Response.Exception.IMPORT_LICENSE_ERROR, "No licence file " + source.getAbsolutePath());
                    }
                    File file = getLicenseFile();
                    // The file replaces the kept licence before the server sees it, so a refused
                    // or unchecked import still overwrites the earlier kept file.
                    if (file == null || !FileHandler.save(file.getAbsolutePath(), license)) {
                        throw new LicenseException(Response.Exception.IMPORT_LICENSE_ERROR, "Cannot keep the licence file");
                    }
                    // The earlier acceptance was for the file just replaced, so validity drops at
                    // once.
                    bLicenseValid = false;

                    // The listener sees Importing, then Validating, then either Imported and Valid
                    // or a single exception.
                    notifyLicenseValidating();
                    Map<String, String> reply;
                    try {
                        reply = post("verify", "license", Base64.encodeToString(license, Base64.NO_WRAP));
                    } catch (LicenseException e) {
                        // Errors from post are rewrapped so import callers see only
                        // IMPORT_LICENSE_ERROR; the message is kept.
                        throw new LicenseException(Response.Exception.IMPORT_LICENSE_ERROR, e.getMessage());
                    }
                    if (!RESULT_ACCEPT.equals(reply.get("result"))) {
                        // A refusal's description becomes the exception message; onLicenseInValid
                        // is not called on this path.
                        throw new LicenseException(Response.Exception.IMPORT_LICENSE_ERROR, toMessage(reply).getDescription());
                    }
                    bLicenseValid = true;
                    bImporting = false;
                    notifyLicenseFileImported(source.getAbsolutePath());
                    notifyLicenseValid();
                } catch (LicenseException e) {
                    bImporting = false;
                    notifyException(e.type, e.getMessage());
                }
            }
        }, TAG + ".import").start();
    }

    /**
     * Writes {dir}/{productID}.pid and reports its path.
     */
    public void exportProductID(final String dirPath) {
        Log.i(TAG, "exportProductID(): " + dirPath);
        bExporting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyProductIDExporting();
                String productID = getProductID();
                File target = new File(dirPath, productID + PRODUCT_ID_EXT);
                // The empty-ID check comes before any write, so no file named just ".pid" is
                // created.
                if (productID.isEmpty()) {
                    bExporting = false;
                    notifyException(Response.Exception.EXPORT_PRODUCT_ID_ERROR, "No product ID");
                } else if (!FileHandler.save(target.getAbsolutePath(), productID)) {
                    bExporting = false;
                    notifyException(Response.Exception.EXPORT_PRODUCT_ID_ERROR, "Cannot write " + target.getAbsolutePath());
                } else {
                    bExporting = false;
                    notifyProductIDExported(target.getAbsolutePath());
                }
            }
        }, TAG + ".export").start();
    }

    /**
     * Has the server check the kept licence file.
     */
    private void startVerification() {
        // Raises no busy flag and keeps post's error types. A failure leaves bLicenseValid
        // unchanged, while a refusal clears it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyLicenseValidating();
                try {
                    File file = getLicenseFile();
                    byte[] license = file == null ? null : FileHandler.loadBytes(file.getAbsolutePath());
                    if (license == null) {
                        // An unreadable kept file is reported with the same type as a bad reply.
                        throw new LicenseException(Response.Exception.DOWNLOAD_ERROR, "Cannot read the licence file");
                    }
                    Map<String, String> reply = post("verify", "license", Base64.encodeToString(license, Base64.NO_WRAP));
                    if (RESULT_ACCEPT.equals(reply.get("result"))) {
                        bLicenseValid = true;
                        notifyLicenseValid();
                    } else {
                        bLicenseValid = false;
                        notifyLicenseInValid(toMessage(reply));
                    }
                } catch (LicenseException e) {
                    notifyException(e.type, e.getMessage());
                }
            }
        }, TAG + ".verify").start();
    }

    /**
     * Posts product_id and one more field to {server_url}/{path} and returns the reply's fields.
     * A reply that is neither accept nor refuse is DOWNLOAD_ERROR.
     */
    private Map<String, String> post(String path, String name, String value) throws LicenseException {
        Context context = AndroidUtil.getContext();
        // Without a context the address counts as unset.
        String server = context == null ? "" : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_SERVER_URL, "").trim();
        if (server.isEmpty()) {
            throw new LicenseException(Response.Exception.HTTP_ERROR, "No licence server set");
        }
        // parse returns null unless the text is an http or https URL, so an address with no
        // scheme, such as "host:8080", fails here.
        HttpUrl url = HttpUrl.parse(server);
        if (url == null) {
            throw new LicenseException(Response.Exception.HTTP_ERROR, "Bad licence server address " + server);
        }
        Request request = new Request.Builder()
                .url(url.newBuilder().addPathSegment(path).build())
                .post(new FormBody.Builder().add("product_id", getProductID()).add(name, value).build())
                .build();
        Log.d(TAG, "post(): " + request.url());

        byte[] data;
        // try-with-resources closes the response on every path, the thrown ones included.
        try (okhttp3.Response response = mHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new LicenseException(Response.Exception.HTTP_ERROR, "HTTP " + response.code() + " " + response.message());
            }
            // This inner catch makes a failed body read DOWNLOAD_ERROR. LicenseException is not an
            // IOException, so the outer catch does not turn it into HTTP_ERROR.
            try {
                data = response.body().bytes();
            } catch (IOException e) {
                throw new LicenseException(Response.Exception.DOWNLOAD_ERROR, e.toString());
            }
        } catch (IOException e) {
            throw new LicenseException(Response.Exception.HTTP_ERROR, e.toString());
        }
        // Reports the raw byte count before parsing, so it fires even for replies that are then
        // rejected.
        notifyDownloadData(data.length);

        Map<String, String> reply = new HashMap<>();
        try {
            // Trims, splits on '&', splits each pair at its first '=', and URL-decodes both sides.
            // Example: "result=refuse&description=No+seats" gives result "refuse" and description
            // "No seats". Pairs with no name are dropped, and a repeated name keeps its last
            // value. An empty body yields no result, so it ends as DOWNLOAD_ERROR.
            for (String pair : new String(data, StandardCharsets.UTF_8).trim().split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    reply.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new LicenseException(Response.Exception.DOWNLOAD_ERROR, e.toString());
        }
        if (!RESULT_ACCEPT.equals(reply.get("result")) && !RESULT_REFUSE.equals(reply.get("result"))) {
            throw new LicenseException(Response.Exception.DOWNLOAD_ERROR, "Unreadable reply from the licence server");
        }
        return reply;
    }

    private static Response.Message toMessage(Map<String, String> reply) {
        String description = reply.get("description");
        // A missing description becomes "", so getDescription never returns null here.
        return new Response.Message(reply.get("result"), description == null ? "" : description);
    }

    /**
     * Returns null for a missing, empty or malformed value; activate turns null into
     * DOWNLOAD_ERROR.
     */
    private static byte[] decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(base64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String getProductID() {
        String id = AndroidUtil.getUniqueID();
        return id == null ? "" : id;
    }

    private static File getLicenseFile() {
        Context context = AndroidUtil.getContext();
        // Null without a context, and every caller treats null as having no licence file.
        return context == null ? null : new File(context.getFilesDir(), LICENSE_FILE);
    }

    private void notifyProductIDExporting() {
        Callback callback = mCallback;
        if (callback != null) callback.onProductIDExporting();
    }

    private void notifyProductIDExported(String path) {
        Callback callback = mCallback;
        if (callback != null) callback.onProductIDExported(path);
    }

    private void notifyLicenseValidating() {
        Callback callback = mCallback;
        if (callback != null) callback.onLicenseValidating();
    }

    private void notifyLicenseValid() {
        Callback callback = mCallback;
        if (callback != null) callback.onLicenseValid();
    }

    private void notifyLicenseInValid(Response.Message message) {
        Log.i(TAG, "onLicenseInValid(): " + message);
        Callback callback = mCallback;
        if (callback != null) callback.onLicenseInValid(message);
    }

    private void notifyLicenseFileImporting() {
        Callback callback = mCallback;
        if (callback != null) callback.onLicenseFileImporting();
    }

    private void notifyLicenseFileImported(String path) {
        Callback callback = mCallback;
        if (callback != null) callback.onLicenseFileImported(path);
    }

    private void notifyDownloadData(int length) {
        Callback callback = mCallback;
        if (callback != null) callback.onDownloadData(length);
    }

    private void notifyException(Response.Exception type, String message) {
        // Logged before delivery, so errors are recorded even with no listener set.
        Log.w(TAG, "onException(): " + type + ", " + message);
        Callback callback = mCallback;
        if (callback != null) callback.onException(type, message);
    }

    /**
     * Checked, so each worker must catch it, and it carries the Response.Exception type the worker
     * passes to onException.
     */
    private static class LicenseException extends Exception {
        private final Response.Exception type;

        LicenseException(Response.Exception type, String message) {
            super(message);
            this.type = type;
        }
    }

    public interface Callback {
        void onProductIDExporting();

        void onProductIDExported(String path);

        void onLicenseValidating();

        void onLicenseValid();

        void onLicenseInValid(Response.Message message);

        void onLicenseFileImporting();

        void onLicenseFileImported(String path);

        void onDownloadData(int length);

        void onException(Response.Exception type, String message);
    }

    public static class Response {
        public enum Exception {
            HTTP_ERROR,
            DOWNLOAD_ERROR,
            IMPORT_LICENSE_ERROR,
            EXPORT_PRODUCT_ID_ERROR
        }

        /**
         * The server's answer to a request it refused.
         */
        public static class Message {
            private final String result;
            private final String description;

            Message(String result, String description) {
                this.result = result;
                this.description = description;
            }

            public String getDescription() {
                return description;
            }

            @Override
            public String toString() {
                return "Message{result=" + result + ", description=" + description + "}";
            }
        }

        private Response() {
        }
    }
}
