/*
 * CMS-server stand-in for the signage client (imm.cms.web.*): a plain server that serves a content
 * folder it is given and stores what the client uploads. No canned answers: every reply is built
 * from the folders and from what the client sent.
 *
 *   GET  /psn/psncmd.py?cmd=hb&dpmac=...         heartbeat: <root><cmd/><dpmac/><token/><state/>...
 *        state "dispatch" while the content folder differs from what the client last reported as
 *        delivered (cmd=download_finish, fail=0), "breaking" likewise for <content>/breaking,
 *        else "ok"; a dispatch answer carries <dpzip>1</dpzip> and the download list.
 *   GET  /psn/psncmd.py?cmd=download_finish&...  recorded (see deliveries()); answers state ok
 *   GET  /psn/psncmd.py?cmd=checkversion&...     <Download HttpUrl=".../upgrade/upgrade.zip"/> when
 *        an upgrade folder with files is given, else an empty <root/>
 *   GET|HEAD /mf/dp/<client>.zip, /mf/interrupt/<client>.zip   the package: dph.xml (a bare
 *        fragment), playref.xml, programs ([0-9]+.xml) and playlists (other .xml)
 *   GET|HEAD /mf/aaa/bb/cc/<file>                 a media file (Content-MD5 given); previews: 404
 *   GET|HEAD /upgrade/upgrade.zip                 the upgrade folder zipped
 *   POST /psn/screenupload/?dpmac=, /psn/upload/psn_rcvlog.py, psn_rcvtlog.py, psn_rcvclog.py,
 *        /psn/devicedetail?dpmac=                stored under <uploads>/<client>/<kind>/ and
 *        answered as each worker checks (a refused screenshot: 400); GET /psn/client.py (status reports): 200
 *
 * Content folder: playref.xml (the schedule), NNNNNNN.xml programs, *.xml playlists, media files;
 * optional sub-folder "breaking" with the same layout for the interrupt package. The schedule name
 * is the folder's name. Extra heartbeat settings (e.g. dpvolume, playlog_upload, polling) are what
 * set(tag, value) was given. The edition reported is "Standard" unless setEdition() says otherwise.
 *
 * In a test: try (CmsServer s = CmsServer.start(0, content, uploads, upgrade)) { ... s.port() ... }
 * As a program: java cmsserver/CmsServer.java port content uploads [upgrade] [tag=value ...]
 */
package cmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CmsServer implements Closeable {
    private final HttpServer server;
    private final File content;
    private final File uploads;
    private final File upgrade;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** client + "/" + type -> fingerprint served in the last package / reported delivered */
    private final Map<String, String> served = new HashMap<>();
    private final Map<String, String> delivered = new HashMap<>();
    private final List<Map<String, String>> deliveries = new ArrayList<>();
    private String edition = "Standard";

    private CmsServer(HttpServer server, File content, File uploads, File upgrade) {
        this.server = server;
        this.content = content;
        this.uploads = uploads;
        this.upgrade = upgrade;
    }

    /** Starts on the loopback interface; port 0 takes a free port. upgrade may be null. */
    public static CmsServer start(int port, File content, File uploads, File upgrade) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CmsServer stub = new CmsServer(http, content, uploads, upgrade);
        http.createContext("/", stub::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A heartbeat setting the CMS sends from now on, e.g. set("dpvolume", "40"); null removes it. */
    public synchronized void set(String tag, String value) {
        if (tag.equalsIgnoreCase("edition")) throw new IllegalArgumentException("use setEdition()");
        if (value == null) settings.remove(tag); else settings.put(tag, value);
    }

    /** The edition the heartbeat reports ("Standard" until a caller sets another). */
    public synchronized void setEdition(String edition) {
        this.edition = edition;
    }

    /** The query of every download_finish report received, in order. */
    public synchronized List<Map<String, String>> deliveries() {
        return new ArrayList<>(deliveries);
    }

    @Override
    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/psn/psncmd.py")) {
                String cmd = query.getOrDefault("cmd", "");
                if (cmd.equals("hb")) reply(ex, 200, "text/xml", heartbeat(query).getBytes(StandardCharsets.UTF_8));
                else if (cmd.equals("download_finish")) reply(ex, 200, "text/xml", finish(query).getBytes(StandardCharsets.UTF_8));
                else if (cmd.equals("checkversion")) reply(ex, 200, "text/xml", checkVersion(ex).getBytes(StandardCharsets.UTF_8));
                else reply(ex, 400, "text/plain", ("unknown cmd " + cmd).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/mf/dp/") && path.endsWith(".zip")) {
                replyFile(ex, zipPackage(content, name(path, ".zip"), "dispatch"), "application/zip", null);
            } else if (path.startsWith("/mf/interrupt/") && path.endsWith(".zip")) {
                replyFile(ex, zipPackage(new File(content, "breaking"), name(path, ".zip"), "breaking"), "application/zip", null);
            } else if (path.matches("/mf/[^/_][^/]*/[^/]+/[^/]+/[^/]+") && !path.startsWith("/mf/pg/")) {
                String file = path.substring(path.lastIndexOf('/') + 1);
                File media = new File(new File(content, "breaking"), file);
                if (!media.isFile()) media = new File(content, file);
                if (media.isFile() && !file.endsWith(".xml")) {
                    replyFile(ex, Files.readAllBytes(media.toPath()), "application/octet-stream", media.lastModified());
                } else {
                    reply(ex, 404, "text/plain", new byte[0]);
                }
            } else if (path.equals("/upgrade/upgrade.zip") && hasFiles(upgrade)) {
                replyFile(ex, zip(upgrade, null, false), "application/zip", lastModified(upgrade));
            } else if (ex.getRequestMethod().equals("POST") && path.startsWith("/psn/")) {
                reply(ex, 200, "text/xml", upload(path, query, ex).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/psn/client.py")) {
                reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String heartbeat(Map<String, String> q) {
        String client = q.getOrDefault("dpmac", "");
        if (client.isEmpty()) return "<root><cmd>hb</cmd><state>Data_loss</state></root>";
        String token = tokens.computeIfAbsent(client, c -> UUID.randomUUID().toString().replace("-", ""));
        String sent = q.getOrDefault("token", "");
        StringBuilder xml = new StringBuilder("<root><cmd>hb</cmd><dpmac>").append(esc(client)).append("</dpmac><token>")
                .append(token).append("</token>");
        if (!sent.isEmpty() && !sent.equals(token)) {
            return xml.append("<state>token_not_match</state></root>").toString();
        }
        File breaking = new File(content, "breaking");
        String state = pending(client, content, "dispatch") ? "dispatch" : pending(client, breaking, "breaking") ? "breaking" : "ok";
        xml.append("<state>").append(state).append("</state><edition>").append(esc(edition)).append("</edition>");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
        }
        if (!state.equals("ok")) xml.append(dph(state.equals("dispatch") ? content : breaking));
        return xml.append("</root>").toString();
    }

    private boolean pending(String client, File folder, String type) {
        return new File(folder, "playref.xml").isFile() && !fingerprint(folder).equals(delivered.get(client + "/" + type));
    }

    private synchronized String finish(Map<String, String> q) {
        deliveries.add(q);
        String key = q.getOrDefault("dpmac", "") + "/" + q.getOrDefault("state", "");
        if ("0".equals(q.get("fail")) && served.containsKey(key)) delivered.put(key, served.get(key));
        return "<root><cmd>download_finish</cmd><dpmac>" + esc(q.getOrDefault("dpmac", "")) + "</dpmac><state>ok</state></root>";
    }

    private String checkVersion(HttpExchange ex) {
        if (!hasFiles(upgrade)) return "<root/>";
        return "<root><Download HttpUrl=\"http://" + esc(ex.getRequestHeaders().getFirst("Host")) + "/upgrade/upgrade.zip\"/></root>";
    }

    /** The dispatch part of an answer, as dph.xml holds it: a fragment without declaration. */
    private String dph(File folder) {
        StringBuilder pg = new StringBuilder(), pl = new StringBuilder(), files = new StringBuilder();
        String schedule = "";
        for (File f : list(folder)) {
            String entry = " size=\"" + f.length() + "\">" + esc(f.getName());
            if (f.getName().equals("playref.xml")) schedule = "<schedule" + entry + "</schedule>";
            else if (f.getName().matches("[0-9]+\\.xml")) pg.append("<pg").append(entry).append("</pg>");
            else if (f.getName().endsWith(".xml")) pl.append("<pl").append(entry).append("</pl>");
            else files.append("<file").append(entry).append("</file>");
        }
        return "<start_time>000101010000</start_time><schedule_name>" + esc(content.getName()) + "</schedule_name>"
                + "<dpzip>1</dpzip><download_list>" + schedule + "<pg_list>" + pg + "</pg_list><pl_list>" + pl
                + "</pl_list><file_list>" + files + "</file_list></download_list>";
    }

    private synchronized byte[] zipPackage(File folder, String client, String type) throws IOException {
        served.put(client + "/" + type, fingerprint(folder));
        return zip(folder, dph(folder), true);
    }

    /** The folder's files (only its .xml when xmlOnly) plus a dph.xml when given. */
    private static byte[] zip(File folder, String dph, boolean xmlOnly) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (dph != null) {
                ZipEntry entry = new ZipEntry("dph.xml");
                entry.setTime(lastModified(folder));
                zip.putNextEntry(entry);
                zip.write(dph.getBytes(StandardCharsets.UTF_8));
            }
            for (File f : list(folder)) {
                if (xmlOnly && !f.getName().endsWith(".xml")) continue;
                ZipEntry entry = new ZipEntry(f.getName());
                entry.setTime(f.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    /** Stores one upload and answers it the way its worker checks. */
    private String upload(String path, Map<String, String> q, HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, fields, files);
        String client = q.getOrDefault("dpmac", fields.getOrDefault("dpid", ""));
        byte[] file = files.get("file");
        switch (path) {
            case "/psn/screenupload/":
                if (client.isEmpty() || file == null) throw new IllegalArgumentException("No client or file");
                store(client, "screenshot", fields.get("file"), file);
                return "<root><result>OK</result></root>";
            case "/psn/upload/psn_rcvlog.py":
            case "/psn/upload/psn_rcvtlog.py":
                if (client.isEmpty() || file == null || !fields.containsKey("date")) return "<root><result>Missing dpid, date or file</result></root>";
                store(client, path.contains("rcvlog") ? "play" : "touch", fields.get("date"), file);
                return "<root><result>Log file was uploaded successfully</result></root>";
            case "/psn/upload/psn_rcvclog.py":
                if (client.isEmpty() || file == null) return "<root><result>1</result></root>";
                store(client, "logcat", fields.getOrDefault("time", "log").replaceAll("[^0-9A-Za-z]", "") + ".log", file);
                return "<root><result>0</result></root>";
            case "/psn/devicedetail":
                store(client, "devicedetail", System.currentTimeMillis() + ".xml", body);
                return "<root><result>0</result></root>";
            default:
                return "<root><result>Unknown</result></root>";
        }
    }

    private void store(String client, String kind, String name, byte[] data) throws IOException {
        File dir = new File(new File(uploads, new File(client).getName()), kind);
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, new File(name).getName()).toPath(), data);
    }

    /** Splits a multipart/form-data body: plain fields (and file names) into fields, file parts into files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename != null) {
                files.put(name, data);
                fields.put(name, filename);
            } else {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void replyFile(HttpExchange ex, byte[] data, String type, Long modified) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (modified != null) {
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
        }
        reply(ex, 200, type, data);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    private static List<File> list(File folder) {
        File[] files = folder.listFiles(File::isFile);
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private static boolean hasFiles(File folder) {
        return folder != null && !list(folder).isEmpty();
    }

    private static long lastModified(File folder) {
        long last = 0;
        for (File f : list(folder)) last = Math.max(last, f.lastModified());
        return last;
    }

    private static String fingerprint(File folder) {
        StringBuilder sb = new StringBuilder();
        for (File f : list(folder)) sb.append(f.getName()).append(':').append(f.length()).append(':').append(f.lastModified()).append(';');
        return sb.toString();
    }

    private static String name(String path, String suffix) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        return URLDecoder.decode(last.substring(0, last.length() - suffix.length()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java cmsserver/CmsServer.java port content-folder upload-folder [upgrade-folder] [tag=value ...]");
            System.exit(2);
        }
        File upgrade = args.length > 3 && !args[3].contains("=") ? new File(args[3]) : null;
        CmsServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), upgrade);
        for (int i = upgrade == null ? 3 : 4; i < args.length; i++) {
            s.set(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("CMS stand-in on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.port() + "/");
    }
}
