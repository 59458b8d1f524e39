/*
 * Answers the app's HTTP calls from the JSON files in its folder. handle routes each path to
 * login, to the v2 API or to static files. login decrypts an RSA-encrypted password and, on a
 * match, returns a fresh UUID token, which the v2 calls then need in the Authorization header.
 * Tokens and each user's count of wrong passwords are kept in memory, so they last only as long as
 * one instance. The data files are read again on each call that uses them, so a test that changes
 * a copy of the folder sees its edits at once.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/**
 * Stand-in for the app's API server and static files server, which can't be reached here: the JDK's
 * HTTP server on 127.0.0.1, answering from the data files in its folder (stubs/server by default).
 * Start it alone with: mvn -q test-compile exec:java -Dexec.args=PORT
 */
public class StubServer {
    private static final int MAX_TRIES = 5;

    private final File dir;
    private final PrivateKey key; // matches the public key in the app's RSAUtils
    private final HttpServer server;
    private final Map<String, Integer> misses = new HashMap<>(); // username -> wrong passwords in a row
    private final Map<String, String> tokens = new HashMap<>(); // token -> user id

    public StubServer(File dir, int port) throws Exception {
        this.dir = dir;
        String pem = read("rsa_private_key.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = new StubServer(new File(System.getProperty("stub.dir", "stubs/server")), port);
        System.out.println("Stub server at " + stub.url());
    }

    /** The base address, with its trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                send(ex, 200, "{\"status\":\"ok\"}");
            } else if (path.equals("/v1/users/username")) {
                send(ex, 200, login(form(ex)).toString());
            } else if (path.equals("/release-notes.json")) {
                send(ex, 200, read("data/release-notes.json"));
            } else if (path.endsWith("/map.json")) {
                send(ex, 200, read("page/map.json"));
            } else if (path.endsWith("/webapp.zip")) {
                sendBytes(ex, 200, zipPage(), "application/zip");
            } else if (path.startsWith("/image/")) {
                File image = new File(dir, "image/" + new File(path).getName());
                sendBytes(ex, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0], "image/png");
            } else if (path.startsWith("/v2/")) {
                String userId = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Basic ", ""));
                if (userId == null) {
                    send(ex, 401, "{\"message\":\"invalid token\"}");
                } else {
                    JSONObject answer = api(path.split("/"), query(ex), userId, ex);
                    send(ex, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
                }
            } else {
                send(ex, 404, "{}");
            }
        } catch (Exception e) {
            send(ex, 500, JSONObject.quote(String.valueOf(e)));
        }
    }

    private synchronized JSONObject login(Map<String, String> form) throws Exception {
        JSONObject user = find(new JSONArray(read("data/users.json")), "username", form.get("username"));
        if (user == null) {
            return new JSONObject().put("flag", -102);
        }
        String name = user.getString("username");
        int missed = misses.getOrDefault(name, 0);
        if (missed < MAX_TRIES && user.getString("password").equals(decrypt(form.get("password")))) {
            misses.remove(name);
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getString("id"));
            JSONObject users = new JSONObject(user.toString());
            users.remove("password");
            users.remove("apps");
            return new JSONObject().put("flag", 101).put("token", token).put("users", users);
        }
        missed = Math.min(missed + 1, MAX_TRIES);
        misses.put(name, missed);
        return new JSONObject().put("flag", -101).put("rest_count", MAX_TRIES - missed);
    }

    /** The password as sent by the app: RSA with PKCS#1 padding, Base64; null when it can't be read. */
    private String decrypt(String password) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The v2 calls; p is the path split at "/", so p[2] is the resource. Null when nothing is there. */
    private JSONObject api(String[] p, Map<String, String> query, String userId, HttpExchange ex) throws Exception {
        if (p.length == 5 && p[2].equals("apps") && p[3].equals("user_id")) {
            if (!p[4].equals(userId)) {
                return null;
            }
            JSONArray owned = find(new JSONArray(read("data/users.json")), "id", userId).getJSONArray("apps");
            JSONArray apps = new JSONArray(read("data/apps.json"));
            JSONArray infos = new JSONArray();
            for (int i = 0; i < owned.length(); i++) {
                infos.put(find(apps, "id", owned.getString(i)));
            }
            return new JSONObject().put("app_infos", infos);
        }
        if (p.length == 5 && p[2].equals("events") && p[3].equals("app")) {
            JSONArray events = new JSONArray();
            for (String event : figures(p[4], query.get("platform"), null, true).keySet()) {
                events.put(new JSONObject().put("event_name", event));
            }
            return new JSONObject().put("events", events);
        }
        if (p.length == 6 && p[2].equals("panels") && p[4].equals("platform")) {
            JSONArray all = new JSONArray(read("data/panels.json"));
            JSONArray panels = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject panel = all.getJSONObject(i);
                if (panel.getString("app").equals(p[3]) && panel.getString("platform").equals(p[5])) {
                    JSONArray elements = panel.getJSONArray("elements");
                    for (int j = 0; j < elements.length(); j++) {
                        JSONObject req = elements.getJSONObject(j).getJSONObject("req_param");
                        req.put("url", url() + req.getString("url"));
                        req.getJSONObject("data").put("app_id", p[3]);
                    }
                    panels.put(panel);
                }
            }
            return new JSONObject().put("panels", panels);
        }
        if (p.length == 4 && p[2].equals("stat") && p[3].equals("event")) {
            Map<String, String> f = form(ex);
            boolean users = "users".equals(f.get("metric"));
            Map<String, List<String>> days = figures(f.get("app_id"), f.get("platform"), f.get("event_name"), false);
            JSONArray series = new JSONArray();
            int total = 0;
            for (Map.Entry<String, List<String>> day : days.entrySet()) {
                int value = users ? new HashSet<>(day.getValue()).size() : day.getValue().size();
                total += value;
                series.put(new JSONObject().put("day", day.getKey()).put("value", value));
            }
            return new JSONObject().put("event_name", f.get("event_name")).put("metric", f.get("metric"))
                    .put("total", total).put("data", series);
        }
        return null;
    }

    /**
     * The event table's rows for an app and platform (0: every platform), for one event or for
     * all: the user of each row, grouped by event (byEvent) or by day.
     */
    private Map<String, List<String>> figures(String app, String platform, String event, boolean byEvent) throws Exception {
        JSONArray rows = new JSONObject(read("data/events.json")).getJSONArray("rows");
        Map<String, List<String>> groups = new TreeMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            boolean platformMatches = "0".equals(platform) || row.getString(1).equals(platform);
            if (row.getString(0).equals(app) && platformMatches && (event == null || row.getString(2).equals(event))) {
                groups.computeIfAbsent(row.getString(byEvent ? 2 : 3), k -> new ArrayList<>()).add(row.getString(4));
            }
        }
        return groups;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The page folder as the zip the app unzips: boardView.html and map.json. */
    private byte[] zipPage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : new File(dir, "page").listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        sendBytes(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
