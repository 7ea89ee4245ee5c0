/*
 * STAND-IN for the servers of the ECG SDK (com.ixviza.sanketlife), which cannot be had.
 * A small HTTP server on loopback with in-memory state, serving only the paths the SDK calls:
 *   GET  /getDeviceById?device=<id>         device lookup (RegistrationService; sends no API key)
 *   GET  /0.0.1/devices/blockedDevices      blocked-device list (EcgApi, R.string.bl_dev)
 *   PUT  /0.0.1/devices/update              device registration (EcgApi, R.string.upd)
 *   POST /0.0.1/leads                       lead processing (R.string.fil): returns the leads it is
 *                                           sent and the derived leads III, aVR, aVL and aVF
 *   POST /0.0.1/ecg/sanketlife-sdk          upload of a standard ECG record (R.string.po_ek)
 *   POST /0.0.1/stress/sanketlife-sdk       upload of a long ECG record (R.string.po_st)
 * Every path but the lookup checks the API key of the "Authorization" header against the keys in
 * stubs/ecg-server-data.json (or the file named by -Dsanketlife.server.data):
 *   no key 401 "Authentication failed", unknown key 403 "API key not authorised", an "expired"
 *   key 401 "API key expired", a "quota-exceeded" key 403 "Quota exceeded", a "rate-limited" key
 *   429 "Rate limit exceeded" - the texts of the SDK's string resources e_a_f_m, e_k_n_a,
 *   e_key_exp, e_q_ex and e_r_li_ex, sent as {"error": "..."} on several lines, which is the
 *   shape the SDK reads.
 * Devices come from the same file: the lookup answers 404 for an id it does not hold, the
 * registration refuses such an id with 404 and a blocked one with 403; the blocked list holds
 * every device marked blocked.
 * The SDK reaches this server through -Dsanketlife.api.url=<baseUrl()> and
 * -Dsanketlife.lead.url=<leadUrl()>.
 * Run: java -cp <classes>:<gson.jar> stubs.ecgserver.EcgServer [port]   (default 8096)
 */
package stubs.ecgserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EcgServer {

    /** Equal to the SDK's string resources of the same meaning. */
    public static final String AUTH_FAILED = "Authentication failed";          // e_a_f_m, 401 -> SDK 24
    public static final String KEY_NOT_AUTHORISED = "API key not authorised"; // e_k_n_a, 403 -> SDK 18
    public static final String KEY_EXPIRED = "API key expired";               // e_key_exp, 401 -> SDK 21
    public static final String QUOTA_EXCEEDED = "Quota exceeded";             // e_q_ex, 403 -> SDK 19
    public static final String RATE_LIMITED = "Rate limit exceeded";          // e_r_li_ex, 429 -> SDK 20

    private static final String VERSION = "0.0.1";                            // R.string.ver and "0.0.1"
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson GSON = new Gson();

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> keys = new HashMap<>();                 // key -> status
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();    // device id -> record
    private final Map<String, List<JsonObject>> uploads = new HashMap<>();    // "ecg" / "stress" -> attributes
    private int nextId = 1;

    private EcgServer(int port, JsonObject data) throws IOException {
        for (JsonElement k : data.getAsJsonArray("apiKeys")) {
            keys.put(k.getAsJsonObject().get("key").getAsString(), k.getAsJsonObject().get("status").getAsString());
        }
        for (JsonElement d : data.getAsJsonArray("devices")) {
            JsonObject device = d.getAsJsonObject().deepCopy();
            devices.put(device.get("deviceId").getAsString(), device);
        }
        uploads.put("ecg", new ArrayList<>());
        uploads.put("stress", new ArrayList<>());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on the port (0 = a free one) with the data file from -Dsanketlife.server.data or stubs/ecg-server-data.json. */
    public static EcgServer start(int port) {
        try {
            Path file = Paths.get(System.getProperty("sanketlife.server.data", "stubs/ecg-server-data.json"));
            try (Reader in = Files.exists(file) ? Files.newBufferedReader(file, StandardCharsets.UTF_8)
                    : new InputStreamReader(resource(), StandardCharsets.UTF_8)) {
                return new EcgServer(port, JsonParser.parseReader(in).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("ECG server stand-in could not start: " + e, e);
        }
    }

    private static InputStream resource() throws IOException {
        InputStream in = EcgServer.class.getResourceAsStream("/ecg-server-data.json");
        if (in == null) throw new IOException("stubs/ecg-server-data.json not found");
        return in;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value for -Dsanketlife.api.url. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** The value for -Dsanketlife.lead.url. */
    public String leadUrl() { return baseUrl() + VERSION + "/leads"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the device record (deviceId, blocked, active, activeTs, users, ...), or null. */
    public synchronized JsonObject device(String deviceId) {
        JsonObject device = devices.get(deviceId);
        return device == null ? null : device.deepCopy();
    }

    /** Copies of the uploaded record attributes of one kind, "ecg" or "stress", oldest first. */
    public synchronized List<JsonObject> uploads(String kind) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : uploads.get(kind)) copy.add(o.deepCopy());
        return copy;
    }

    public static void main(String[] args) throws InterruptedException {
        EcgServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String key = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(method, path, query, key, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Server error: " + e.getMessage());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String key, String body) {
        if (method.equals("GET") && path.equals("/getDeviceById")) return lookup(query.get("device"));
        String route = method + " " + path;
        String prefix = "/" + VERSION + "/";
        boolean known = route.equals("GET " + prefix + "devices/blockedDevices")
                || route.equals("PUT " + prefix + "devices/update")
                || route.equals("POST " + prefix + "leads")
                || route.equals("POST " + prefix + "ecg/sanketlife-sdk")
                || route.equals("POST " + prefix + "stress/sanketlife-sdk");
        if (!known) return error(404, "No such path: " + route);
        Reply refusal = checkKey(key);
        if (refusal != null) return refusal;
        JsonObject json = null;
        if (!body.isEmpty()) {
            try {
                JsonElement parsed = JsonParser.parseString(body);
                if (parsed.isJsonObject()) json = parsed.getAsJsonObject();
            } catch (RuntimeException notJson) {
                // json stays null: the handler refuses it
            }
        }
        switch (path.substring(prefix.length())) {
            case "devices/blockedDevices": return blocked();
            case "devices/update": return register(json);
            case "leads": return processLeads(json);
            case "ecg/sanketlife-sdk": return upload("ecg", json);
            default: return upload("stress", json);
        }
    }

    private Reply checkKey(String key) {
        if (key == null || key.trim().isEmpty()) return error(401, AUTH_FAILED);
        String status = keys.get(key.trim());
        if (status == null) return error(403, KEY_NOT_AUTHORISED);
        switch (status) {
            case "expired": return error(401, KEY_EXPIRED);
            case "quota-exceeded": return error(403, QUOTA_EXCEEDED);
            case "rate-limited": return error(429, RATE_LIMITED);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- device registry

    private Reply lookup(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return error(400, "Bad request");
        JsonObject device = devices.get(deviceId);
        if (device == null) return error(404, "Device not found");
        JsonObject attributes = new JsonObject();
        attributes.add("active-ts", device.get("activeTs"));
        attributes.addProperty("updated-count", intOf(device, "updatedCount"));
        attributes.addProperty("default-count", intOf(device, "defaultCount"));
        attributes.addProperty("blocked", boolOf(device, "blocked"));
        attributes.addProperty("active", boolOf(device, "active"));
        return ok(200, resource("device", deviceId, attributes));
    }

    private Reply blocked() {
        JsonArray list = new JsonArray();
        for (JsonObject device : devices.values()) {
            if (!boolOf(device, "blocked")) continue;
            String id = device.get("deviceId").getAsString();
            JsonObject attributes = new JsonObject();
            attributes.addProperty("deviceId", id);
            list.add(resource("device", id, attributes));
        }
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        return new Reply(200, reply.toString());
    }

    private Reply register(JsonObject json) {
        String deviceId = json == null ? null : str(json, "deviceId");
        if (deviceId == null || deviceId.isEmpty()) return error(400, "Bad request");
        JsonObject device = devices.get(deviceId);
        if (device == null) return error(404, "Device not found");
        if (boolOf(device, "blocked")) return error(403, "Device blocked");
        device.addProperty("active", json.has("active") && !json.get("active").isJsonNull() && json.get("active").getAsBoolean());
        if (str(json, "activeTs") != null) device.addProperty("activeTs", str(json, "activeTs"));
        if (str(json, "updationTs") != null) device.addProperty("updationTs", str(json, "updationTs"));
        device.addProperty("updatedCount", intOf(device, "updatedCount") + 1);
        JsonArray users = device.has("users") ? device.getAsJsonArray("users") : new JsonArray();
        if (json.has("users") && json.get("users").isJsonArray()) users.addAll(json.getAsJsonArray("users"));
        device.add("users", users);
        return ok(200, resource("device", deviceId, device.deepCopy()));
    }

    // ---------------------------------------------------------------- lead processing

    /**
     * Takes {"name": lead I, "v1".."v6", "lead2": lead II, "count": n} and returns the leads under
     * the keys the SDK reads ("lead1", "v1".."v6", "lead2"), plus "lead3", "avr", "avl" and "avf"
     * computed from leads I and II: III = II - I, aVR = -(I + II) / 2, aVL = I - II / 2,
     * aVF = II - I / 2.
     */
    private Reply processLeads(JsonObject json) {
        if (json == null) return leadError("The request body is not a JSON object");
        JsonObject reply = new JsonObject();
        String[][] keys = {{"name", "lead1"}, {"v1", "v1"}, {"v2", "v2"}, {"v3", "v3"}, {"v4", "v4"},
                {"v5", "v5"}, {"v6", "v6"}, {"lead2", "lead2"}};
        for (String[] k : keys) {
            if (json.has(k[0]) && json.get(k[0]).isJsonArray()) reply.add(k[1], numbers(json.getAsJsonArray(k[0])));
        }
        if (reply.size() == 0) return leadError("No leads");
        if (reply.has("lead1") && reply.has("lead2")) {
            JsonArray one = reply.getAsJsonArray("lead1"), two = reply.getAsJsonArray("lead2");
            JsonArray three = new JsonArray(), avr = new JsonArray(), avl = new JsonArray(), avf = new JsonArray();
            for (int i = 0; i < Math.min(one.size(), two.size()); i++) {
                double a = one.get(i).getAsDouble(), b = two.get(i).getAsDouble();
                three.add(b - a);
                avr.add(-(a + b) / 2);
                avl.add(a - b / 2);
                avf.add(b - a / 2);
            }
            reply.add("lead3", three);
            reply.add("avr", avr);
            reply.add("avl", avl);
            reply.add("avf", avf);
        }
        return new Reply(200, reply.toString());
    }

    private static JsonArray numbers(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) out.add(e.getAsDouble());
        return out;
    }

    private static Reply leadError(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Error", message);
        return new Reply(400, body.toString());
    }

    // ---------------------------------------------------------------- uploads

    /** Takes {"data": [{"type", "id", "attributes": {...}}]} and answers 201 with the stored record. */
    private Reply upload(String kind, JsonObject json) {
        JsonArray items = json != null && json.has("data") && json.get("data").isJsonArray() ? json.getAsJsonArray("data") : null;
        if (items == null || items.size() == 0) return error(400, "Bad request");
        JsonArray stored = new JsonArray();
        for (JsonElement item : items) {
            if (!item.isJsonObject() || !item.getAsJsonObject().has("attributes")
                    || !item.getAsJsonObject().get("attributes").isJsonObject()) {
                return error(400, "Bad request");
            }
        }
        for (JsonElement item : items) {
            JsonObject attributes = item.getAsJsonObject().getAsJsonObject("attributes").deepCopy();
            uploads.get(kind).add(attributes);
            stored.add(resource(kind, String.valueOf(nextId++), attributes));
        }
        JsonObject reply = new JsonObject();
        reply.add("data", stored.size() == 1 ? stored.get(0) : stored);
        return new Reply(201, reply.toString());
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject resource(String type, String id, JsonObject attributes) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("id", id);
        o.add("attributes", attributes);
        return o;
    }

    private static Reply ok(int status, JsonObject data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new Reply(status, GSON.toJson(body));
    }

    /** {"error": message} on several lines: the SDK's lead-processing client cuts the text out of that shape. */
    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(status, PRETTY.toJson(body) + "\n");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static boolean boolOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
