/*
 * Licence-server stand-in for imm.utils.AtLicense. It ALWAYS REFUSES: every well-formed activation
 * or licence-file check gets result=refuse with a description built from the request; it never
 * accepts anything and has no switch to do so.
 *
 * Protocol (AtLicense's; form-encoded both ways, UTF-8):
 *   POST /activate  product_id, key        POST /verify  product_id, license (base64)
 *   reply 200: result=refuse&description=...   (400 for a malformed request, 404/405 otherwise)
 *
 * In a test: try (LicenceServer s = LicenceServer.start(0)) { ... s.url() ... s.requests() ... }
 * As a program: java licenceserver.LicenceServer [port] (0 or none: a free port); prints its URL.
 */
package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LicenceServer implements Closeable {
    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback interface; port 0 takes a free port. */
    public static LicenceServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LicenceServer stub = new LicenceServer(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    /** The address to give AtLicense as its "server_url" setting. */
    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    /** The fields of every request received, in order, each with its "path". */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/activate") && !path.equals("/verify")) {
            reply(ex, 404, "no such service: " + path);
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "POST only");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        fields.put("path", path);
        synchronized (this) {
            requests.add(fields);
        }

        String product = fields.getOrDefault("product_id", "");
        String field = path.equals("/activate") ? "key" : "license";
        String value = fields.getOrDefault(field, "");
        if (product.isEmpty() || value.isEmpty()) {
            reply(ex, 400, "missing product_id or " + field);
            return;
        }
        String asked;
        if (field.equals("key")) {
            asked = "Licence key " + value;
        } else {
            try {
                asked = "Licence file of " + Base64.getDecoder().decode(value).length + " bytes";
            } catch (IllegalArgumentException e) {
                reply(ex, 400, "license is not base64");
                return;
            }
        }
        String description = asked + " refused for product " + product + " (stand-in server: refuses all)";
        reply(ex, 200, "result=refuse&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/x-www-form-urlencoded" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenceServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence server stand-in (refuses all) at " + stub.url());
    }
}
