/*
 * Store-registration server stand-in for imm.ushops (SVMessenger -> SVHeartbeat): HTTPS, JSON POSTs,
 * answered from the accounts, stores and registered devices it keeps in memory, seeded from a JSON file:
 *   {"accounts": {"<acc_id>": [{"store_id","store_name","country","province","city","register_key"}, ...]},
 *    "devices":  {"<device_id>": "<store_id>"}}
 *
 *   /api/eis/info        {"device_id"}                       status 1 + device + store | 0, 1009 (device not registered)
 *   /api/store/namelist  {"acc_id"}                          status 1 + stores         | 0, 1009 (no such account)
 *   /api/eis/add         {"registerkey","store_id","device_id","license_content"}
 *                                                            status 1 + device         | 0, 1014 (no such store, wrong key)
 *   /api/eis/unregister  {"registerkey","store_id","device_id"}
 *                                                            status 1                  | 0, 1009 / 1014 as above
 *   The register key sent is the text of the page's "store ID" field; it must equal the store's register_key.
 *
 * Certificate: a self-signed one made at start by the JDK's keytool for the host name served; start() also writes a
 * trust store holding only that certificate (PKCS12, password TRUST_STORE_PASSWORD), which the client JVM is given
 * as javax.net.ssl.trustStore / javax.net.ssl.trustStorePassword, as a device would be given the certificate.
 *
 * In a test: try (SvServer s = SvServer.start(seed, "localhost", 0, null)) { ... s.port() ... s.trustStore() ... }
 * As a program (test class path, for Gson): java svserver.SvServer <seed.json> [host] [port] [trust-store-file]
 */
package svserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SvServer implements Closeable {
    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final Gson GSON = new Gson();

    private static final class Seed {
        Map<String, List<Map<String, String>>> accounts = new HashMap<>();
        Map<String, String> devices = new HashMap<>();
    }

    private final HttpsServer server;
    private final Path trustStore;
    private final Seed state;
    private final Map<String, String> activated = new HashMap<>();

    private SvServer(HttpsServer server, Path trustStore, Seed state) {
        this.server = server;
        this.trustStore = trustStore;
        this.state = state;
    }

    /**
     * Listens on host's address; port 0 takes a free port. trustStore: where to write the client's trust store
     * (null: in a new temporary folder, removed at exit).
     */
    public static SvServer start(Path seed, String host, int port, Path trustStore)
            throws IOException, GeneralSecurityException {
        Seed state = GSON.fromJson(Files.readString(seed, StandardCharsets.UTF_8), Seed.class);
        Path dir = Files.createTempDirectory("sv-server");
        Path keys = dir.resolve("server.p12");
        char[] pass = TRUST_STORE_PASSWORD.toCharArray();
        String san = (host.matches("[0-9.]+") || host.contains(":") ? "ip:" : "dns:") + host;
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", TRUST_STORE_PASSWORD,
                "-alias", "sv", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=" + host, "-ext", "san=" + san).redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, pass);
        }
        Files.delete(keys);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("sv-server", ks.getCertificate("sv"));
        Path trust = trustStore != null ? trustStore : dir.resolve("trust.p12");
        dir.toFile().deleteOnExit();
        if (trustStore == null) trust.toFile().deleteOnExit();
        try (OutputStream o = Files.newOutputStream(trust)) {
            trusted.store(o, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        SvServer stub = new SvServer(https, trust, state);
        https.createContext("/", stub::handle);
        https.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The trust store (PKCS12, TRUST_STORE_PASSWORD) holding this server's certificate. */
    public Path trustStore() {
        return trustStore;
    }

    /** The registered devices: device ID to store ID. */
    public synchronized Map<String, String> devices() {
        return new HashMap<>(state.devices);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject req;
        try {
            req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (JsonParseException e) {
            req = null;
        }
        if (!ex.getRequestMethod().equals("POST") || req == null) {
            reply(ex, 400, "POST a JSON object");
            return;
        }
        Map<String, Object> resp;
        synchronized (this) {
            switch (path) {
                case "/api/eis/info": resp = info(text(req, "device_id")); break;
                case "/api/store/namelist": resp = nameList(text(req, "acc_id")); break;
                case "/api/eis/add":
                    resp = add(text(req, "registerkey"), text(req, "store_id"), text(req, "device_id"));
                    break;
                case "/api/eis/unregister":
                    resp = unregister(text(req, "registerkey"), text(req, "store_id"), text(req, "device_id"));
                    break;
                default:
                    reply(ex, 404, "no such service: " + path);
                    return;
            }
        }
        reply(ex, 200, GSON.toJson(resp));
    }

    private Map<String, Object> info(String deviceId) {
        String storeId = state.devices.get(deviceId);
        if (storeId == null || store(storeId) == null) return error("1009", "Can not find device_id.");
        Map<String, Object> resp = ok();
        resp.put("device", device(deviceId));
        Map<String, String> store = new LinkedHashMap<>(store(storeId));
        store.remove("register_key");
        resp.put("store", store);
        return resp;
    }

    private Map<String, Object> nameList(String accId) {
        List<Map<String, String>> stores = state.accounts.get(accId);
        if (stores == null) return error("1009", "Can not find acc_id.");
        List<Map<String, String>> names = new ArrayList<>();
        for (Map<String, String> s : stores) {
            Map<String, String> name = new LinkedHashMap<>(s);
            name.remove("register_key");
            names.add(name);
        }
        Map<String, Object> resp = ok();
        resp.put("stores", names);
        return resp;
    }

    private Map<String, Object> add(String key, String storeId, String deviceId) {
        Map<String, String> store = store(storeId);
        if (store == null || deviceId.isEmpty() || !key.equals(store.get("register_key"))) {
            return error("1014", "Registration data are not correct.");
        }
        state.devices.put(deviceId, storeId);
        activated.put(deviceId, LocalDate.now().toString());
        Map<String, Object> resp = ok();
        resp.put("device", device(deviceId));
        return resp;
    }

    private Map<String, Object> unregister(String key, String storeId, String deviceId) {
        if (!state.devices.containsKey(deviceId)) return error("1009", "Can not find device_id.");
        Map<String, String> store = store(storeId);
        if (store == null || !storeId.equals(state.devices.get(deviceId)) || !key.equals(store.get("register_key"))) {
            return error("1014", "Registration data are not correct.");
        }
        state.devices.remove(deviceId);
        activated.remove(deviceId);
        return ok();
    }

    private Map<String, String> store(String storeId) {
        for (List<Map<String, String>> stores : state.accounts.values()) {
            for (Map<String, String> s : stores) {
                if (storeId.equals(s.get("store_id"))) return s;
            }
        }
        return null;
    }

    /** A registered device: status 1 (Registered). */
    private Map<String, Object> device(String deviceId) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", deviceId);
        d.put("name", deviceId);
        d.put("activate_date", activated.getOrDefault(deviceId, ""));
        d.put("status", 1);
        return d;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", 1);
        resp.put("error_code", "");
        resp.put("error_message", "");
        return resp;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", 0);
        resp.put("error_code", code);
        resp.put("error_message", message);
        return resp;
    }

    private static String text(JsonObject req, String name) {
        return req.has(name) && req.get(name).isJsonPrimitive() ? req.get(name).getAsString() : "";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java svserver.SvServer <seed.json> [host] [port] [trust-store-file]");
            System.exit(2);
        }
        String host = args.length > 1 ? args[1] : "localhost";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        SvServer s = start(Paths.get(args[0]), host, port, args.length > 3 ? Paths.get(args[3]) : null);
        System.out.println("store-registration stand-in on https://" + host + ":" + s.port());
        System.out.println("trust store " + s.trustStore() + " (PKCS12, password " + TRUST_STORE_PASSWORD + ")");
    }
}
