/*
 * STAND-IN for the app's web API (the hospital's remote-monitoring server), which cannot be had.
 * A small HTTP server on loopback with real in-memory state: users from signup, OTPs it issues and
 * checks (read them with lastOtp(mobile), as a test would read an SMS), sessions from login,
 * password changes, enrolments, schedules per enrolment and day, results, uploaded documents and
 * files (served back from this server), article likes, questions, bookings and call requests.
 * Fixed content comes from stubs/server-data.json (or the file named by -Dnorlelin.server.data).
 * Replies use the envelope services/network/NetworkCall parses:
 * {"response_code":0,"data":...} or {"response_code":0,"message":"..."} on success,
 * {"response_code":3,"message":"..."} on refusal, HTTP 401 for a missing or unknown session
 * (header "sessionid", or Cookie "sessionid=..."). Only the paths the app calls
 * (constants/NetworkConstants) exist, plus the report page and the file URLs it hands out.
 * Run: java -cp <classes>:<gson.jar> stubs.server.ApiServer [port]   (default 8095)
 */
package stubs.server;

import com.google.gson.Gson;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    static final String NOT_ENROLLED =
            "Sorry, You have not enrolled for remote monitoring services. Please contact us to enroll.";
    private static final String PREFIX = "/api/v1/";
    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private interface Handler { Reply handle(Req q, User u) throws Exception; }

    private static final class User {
        String id, name, email, mobile, countryId, salt, passwordHash, fcmToken;
        boolean verified;
    }

    private static final class Enrolment {
        String id, userId, start, end, doctorId, reportToken;
        JsonObject patient;
        JsonElement kit;
        JsonArray languages, vitalIds, schedule;
    }

    private static final class Schedule {
        String id, enrolmentId, day, time, vitalId, vitalName, status = "SCHEDULED", actual;
    }

    private static final class Call {
        int id;
        String userId, mode, session, token, status = "REQUESTED";
    }

    private static final class Part {
        String fileName, contentType;
        byte[] bytes;
    }

    private static final class Req {
        String method, path, sessionId;
        Map<String, String> query = new HashMap<>(), fields = new HashMap<>();
        Map<String, Part> files = new LinkedHashMap<>();
        JsonObject json = new JsonObject();
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> openRoutes = new HashMap<>();
    private final Map<String, Handler> sessionRoutes = new HashMap<>();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersByMobile = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();          // session id -> user id
    private final Map<String, String> lastOtp = new HashMap<>();           // mobile -> last OTP sent
    private final Map<String, String> signupOtp = new HashMap<>();         // user id -> OTP
    private final Map<String, String> resetOtp = new HashMap<>();          // mobile -> OTP
    private final Set<String> resetAllowed = new HashSet<>();              // mobiles whose reset OTP was verified
    private final Map<String, Enrolment> enrolmentsByUser = new HashMap<>();
    private final Map<String, Enrolment> enrolmentsById = new HashMap<>();
    private final Map<String, List<Schedule>> schedulesByDay = new HashMap<>(); // enrolment|day
    private final Map<String, Schedule> schedules = new HashMap<>();
    private final List<JsonObject> results = new ArrayList<>();
    private final Map<String, Part> files = new HashMap<>();
    private final Map<String, JsonArray> documents = new HashMap<>();      // user id -> documents
    private final Map<String, Set<String>> likes = new HashMap<>();        // article id -> user ids
    private final Map<String, List<JsonObject>> asked = new HashMap<>();   // user id -> questions
    private final List<JsonObject> bookings = new ArrayList<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private int nextId = 1000;

    private ApiServer(int port, JsonObject data) throws IOException {
        this.data = data;
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on the port (0 = a free one) with the data file from -Dnorlelin.server.data or stubs/server-data.json. */
    public static ApiServer start(int port) {
        try {
            Path file = Paths.get(System.getProperty("norlelin.server.data", "stubs/server-data.json"));
            try (Reader in = Files.exists(file) ? Files.newBufferedReader(file, StandardCharsets.UTF_8)
                    : new InputStreamReader(resource(), StandardCharsets.UTF_8)) {
                return new ApiServer(port, JsonParser.parseReader(in).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in could not start: " + e, e);
        }
    }

    private static InputStream resource() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/server-data.json");
        if (in == null) throw new IOException("stubs/server-data.json not found");
        return in;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last OTP "sent by SMS" to this mobile number (signup or forgotten password), or null. */
    public synchronized String lastOtp(String mobile) { return lastOtp.get(mobile); }

    /** The push token the app last sent for the user with this mobile number, or null. */
    public synchronized String fcmToken(String mobile) {
        User u = usersByMobile.get(mobile);
        return u == null ? null : u.fcmToken;
    }

    /** Whether a session id (as stored by the app after login) is currently valid. */
    public synchronized boolean hasSession(String sessionId) { return sessions.containsKey(sessionId); }

    /** How many results (vitals, ECG, images, other tests) the user with this mobile has sent. */
    public synchronized int resultCount(String mobile) {
        User u = usersByMobile.get(mobile);
        int n = 0;
        for (JsonObject r : results) if (u != null && u.id.equals(str(r, "user_id"))) n++;
        return n;
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        openRoutes.put("GET common/countries", (q, u) -> ok(data.get("countries")));
        openRoutes.put("POST user/signup", this::signup);
        openRoutes.put("POST user/verify_otp", this::verifyOtp);
        openRoutes.put("POST user/login", this::login);
        openRoutes.put("GET user/forgot_password", this::forgotPassword);
        openRoutes.put("POST user/forgot_password/verify", this::forgotVerify);
        openRoutes.put("POST user/change_password", this::changePassword);

        sessionRoutes.put("POST user/fcm_token", this::fcmToken);
        sessionRoutes.put("GET user/documents", this::documents);
        sessionRoutes.put("POST user/documents/upload", this::uploadDocument);
        sessionRoutes.put("GET patient/enrollment", (q, u) -> enrolled(u) == null ? refuse(NOT_ENROLLED) : ok(details(enrolled(u), u)));
        sessionRoutes.put("GET patient/enrollment/status", this::enrolmentStatus);
        sessionRoutes.put("POST patient/enrollment/request", this::requestEnrolment);
        sessionRoutes.put("GET patient/schedules", this::scheduleList);
        sessionRoutes.put("POST patient/schedules/data", this::scheduleData);
        sessionRoutes.put("POST patient/schedules/ecg", this::scheduleEcg);
        sessionRoutes.put("POST patient/schedules/image", this::scheduleImage);
        sessionRoutes.put("POST patient/other_test", this::otherTest);
        sessionRoutes.put("GET patient/questions", this::questions);
        sessionRoutes.put("GET articles", this::articles);
        sessionRoutes.put("GET articles/featured", this::featured);
        sessionRoutes.put("POST articles/like", (q, u) -> like(q, u, true));
        sessionRoutes.put("POST articles/unlike", (q, u) -> like(q, u, false));
        sessionRoutes.put("GET doctors", (q, u) -> wrongHospital(q) ? refuse("Unknown hospital") : ok(obj("doctors", data.get("doctors"))));
        sessionRoutes.put("POST doctors/ask", this::ask);
        sessionRoutes.put("POST doctors/book", this::book);
        sessionRoutes.put("GET call/config", (q, u) -> ok(obj("api_key", data.get("call_api_key"))));
        sessionRoutes.put("GET call/request", this::requestCall);
        sessionRoutes.put("GET call/status", (q, u) -> callStatus(q, u, false));
        sessionRoutes.put("GET call/disconnect", (q, u) -> callStatus(q, u, true));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = parse(ex);
            synchronized (this) {
                reply = route(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500, "Server error: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req q) throws Exception {
        String key = q.method + " " + q.path;
        if (openRoutes.containsKey(key)) return openRoutes.get(key).handle(q, null);
        if (q.method.equals("GET") && q.path.startsWith("files/")) return file(q.path.substring(6));
        if (q.method.equals("GET") && q.path.startsWith("patient/report/")) return report(q.path.substring(15));
        Handler h = sessionRoutes.get(key);
        if (h == null) return status(404, "No such API: " + key);
        User u = sessionUser(q);
        return u == null ? status(401, "Session expired. Please log in again.") : h.handle(q, u);
    }

    private User sessionUser(Req q) {
        String userId = q.sessionId == null ? null : sessions.get(q.sessionId);
        return userId == null ? null : users.get(userId);
    }

    // ---------------------------------------------------------------- account

    private Reply signup(Req q, User none) {
        String name = str(q.json, "name"), password = str(q.json, "password"), mobile = str(q.json, "number");
        String countryId = str(q.json, "country_code"), email = str(q.json, "email");
        if (name.isEmpty() || mobile.isEmpty() || password.isEmpty()) return refuse("Name, mobile number and password are required");
        if (country(countryId) == null) return refuse("Please select a valid country");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refuse("Email not valid");
        User u = usersByMobile.get(mobile);
        if (u != null && u.verified) return refuse("This mobile number is already registered. Please log in.");
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextId++);
            users.put(u.id, u);
            usersByMobile.put(mobile, u);
        }
        u.name = name;
        u.email = email;
        u.mobile = mobile;
        u.countryId = countryId;
        setPassword(u, password);
        signupOtp.put(u.id, sendOtp(mobile));
        return ok(obj("user_id", u.id));
    }

    private Reply verifyOtp(Req q, User none) {
        User u = users.get(str(q.json, "user_id"));
        if (u == null) return refuse("Unknown user. Please sign up again.");
        if (u.verified) return refuse("This mobile number is already verified. Please log in.");
        String otp = signupOtp.get(u.id);
        if (otp == null || !otp.equals(str(q.json, "otp"))) return refuse("Invalid OTP");
        signupOtp.remove(u.id);
        u.verified = true;
        return message("Your mobile number is verified");
    }

    private Reply login(Req q, User none) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        User u = usersByMobile.get(str(q.json, "phone_number"));
        if (u == null || !u.countryId.equals(str(q.json, "country_id")) || !passwordMatches(u, str(q.json, "password"))) {
            return refuse("Invalid mobile number or password");
        }
        if (!u.verified) return refuse("Please verify your mobile number before logging in");
        String session = token(16);
        sessions.put(session, u.id);
        JsonObject d = obj("session_id", session);
        d.addProperty("user_id", u.id);
        d.addProperty("name", u.name);
        return ok(d);
    }

    private Reply forgotPassword(Req q, User none) {
        String mobile = q.query.getOrDefault("mobile_number", "").trim();
        User u = usersByMobile.get(mobile);
        if (u == null || !u.verified || !u.countryId.equals(q.query.getOrDefault("country_id", "").trim())) {
            return refuse("This mobile number is not registered");
        }
        resetOtp.put(mobile, sendOtp(mobile));
        resetAllowed.remove(mobile);
        JsonObject d = obj("mobile_number", mobile);
        d.addProperty("otp_sent", true);
        return ok(d);
    }

    private Reply forgotVerify(Req q, User none) {
        String mobile = str(q.json, "mobile_number"), otp = resetOtp.get(mobile);
        if (otp == null) return refuse("Please request an OTP first");
        if (!otp.equals(str(q.json, "otp"))) return refuse("Invalid OTP");
        resetOtp.remove(mobile);
        resetAllowed.add(mobile);
        return message("OTP verified. Please set a new password.");
    }

    /** With a verified reset OTP for the mobile no session is needed; otherwise the session's own number. */
    private Reply changePassword(Req q, User none) {
        String mobile = str(q.json, "mobile_number"), password = str(q.json, "new_password");
        User u;
        if (resetAllowed.contains(mobile)) {
            u = usersByMobile.get(mobile);
        } else {
            u = sessionUser(q);
            if (u == null) return status(401, "Session expired. Please log in again.");
            if (!u.mobile.equals(mobile)) return refuse("The mobile number does not match your account");
        }
        if (password.isEmpty()) return refuse("Please enter a new password");
        setPassword(u, password);
        resetAllowed.remove(mobile);
        final String userId = u.id;
        sessions.values().removeIf(userId::equals); // every device signs in again
        return message("Your password is changed. Please log in with the new password.");
    }

    private Reply fcmToken(Req q, User u) {
        String token = str(q.json, "gcm_token");
        if (token.isEmpty()) return refuse("FCM token missing");
        u.fcmToken = token;
        return message("Token updated");
    }

    private Reply documents(Req q, User u) {
        JsonObject raw = new JsonObject();  // read raw by the app (not unwrapped): prefix + document
        raw.addProperty("response_code", 0);
        raw.addProperty("document_url", baseUrl() + "files/");
        raw.add("data", documents.getOrDefault(u.id, new JsonArray()));
        return json(200, raw);
    }

    private Reply uploadDocument(Req q, User u) {
        String title = q.fields.getOrDefault("name", "").trim();
        Part part = q.files.get("file");
        if (title.isEmpty()) return refuse("Please enter a document title");
        if (part == null || part.bytes.length == 0) return refuse("Please choose a document");
        String path = store(part);
        JsonObject doc = obj("document", path);
        doc.addProperty("document_name", title);
        documents.computeIfAbsent(u.id, k -> new JsonArray()).add(doc);
        return ok(obj("url", baseUrl() + "files/" + path));
    }

    // ---------------------------------------------------------------- enrolment and schedules

    private Enrolment enrolled(User u) {
        Enrolment e = enrolmentsByUser.get(u.id);
        if (e != null) return e;
        for (JsonElement el : data.getAsJsonArray("enrolments")) {   // the hospital enrolled this number
            JsonObject o = el.getAsJsonObject();
            if (str(o, "phone_number").equals(u.mobile) && !enrolmentsById.containsKey(str(o, "enrollment_id"))) {
                e = new Enrolment();
                e.id = str(o, "enrollment_id");
                e.start = str(o, "start_date");
                e.end = str(o, "end_date");
                e.doctorId = str(o, "doctor_id");
                e.patient = o.getAsJsonObject("patient_profile").deepCopy();
                e.kit = o.get("kit_profile");
                e.languages = o.getAsJsonArray("languages");
                e.vitalIds = o.getAsJsonArray("vitals");
                e.schedule = o.getAsJsonArray("schedule");
                return register(e, u);
            }
        }
        return null;
    }

    private Enrolment register(Enrolment e, User u) {
        e.userId = u.id;
        e.reportToken = token(12);
        enrolmentsByUser.put(u.id, e);
        enrolmentsById.put(e.id, e);
        return e;
    }

    private JsonObject details(Enrolment e, User u) {
        JsonObject d = obj("enrollment_id", e.id);
        d.addProperty("medical_profile_url", baseUrl() + "patient/report/" + e.reportToken);
        d.addProperty("start_date", e.start);
        d.addProperty("end_date", e.end);
        JsonObject patient = e.patient.deepCopy();
        patient.addProperty("phone_number", u.mobile);
        d.add("patient_profile", patient);
        JsonObject hospital = data.getAsJsonObject("hospital");
        d.add("hospital_profile", hospital.deepCopy());
        JsonObject doctor = obj("doctor_id", Long.parseLong(e.doctorId));
        doctor.addProperty("doctor_name", str(doctor(e.doctorId), "name"));
        d.add("doctor_profile", doctor);
        d.add("kit_profile", e.kit);
        d.add("languages", e.languages);
        JsonArray vitals = new JsonArray();
        for (JsonElement id : e.vitalIds) vitals.add(vital(id.getAsString()));
        d.add("vitals", vitals);
        return d;
    }

    private Reply enrolmentStatus(Req q, User u) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        Enrolment e = enrolled(u);
        JsonObject d = obj("enrolled", e != null);
        d.addProperty("enrollment_id", e == null ? "" : e.id);
        return ok(d);
    }

    /** The stand-in also plays the hospital desk: a request enrols at once on the template's plan. */
    private Reply requestEnrolment(Req q, User u) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        if (enrolled(u) != null) return refuse("You are already enrolled for remote monitoring services");
        JsonObject t = data.getAsJsonObject("enrolment_template");
        Enrolment e = new Enrolment();
        e.id = String.valueOf(nextId++);
        e.start = LocalDate.now().toString();
        e.end = LocalDate.now().plusDays(t.get("duration_days").getAsInt()).toString();
        e.doctorId = str(t, "doctor_id");
        e.patient = obj("patient_id", Long.parseLong(u.id));
        e.patient.addProperty("patient_name", u.name);
        for (String k : new String[]{"patient_dob", "patient_gender", "patient_diabetic", "patient_blood_group"}) e.patient.addProperty(k, "");
        e.patient.add("patient_procedures", new JsonArray());
        e.kit = t.get("kit_profile");
        e.languages = t.getAsJsonArray("languages");
        e.vitalIds = t.getAsJsonArray("vitals");
        e.schedule = t.getAsJsonArray("schedule");
        register(e, u);
        return message("You are enrolled for remote monitoring from " + e.start + " to " + e.end + " (enrolment " + e.id + ").");
    }

    private Reply scheduleList(Req q, User u) {
        Enrolment e = enrolled(u);
        if (e == null) return refuse(NOT_ENROLLED);
        if (!e.id.equals(q.query.get("enrollment_id"))) return refuse("Unknown enrolment");
        LocalDate day;
        try {
            day = LocalDate.parse(q.query.getOrDefault("day", ""));
        } catch (RuntimeException ex) {
            return refuse("Invalid day");
        }
        JsonArray list = new JsonArray();
        if (day.isBefore(LocalDate.parse(e.start)) || day.isAfter(LocalDate.parse(e.end))) return ok(list);
        for (Schedule s : schedulesOf(e, day.toString())) {
            JsonObject o = obj("schedule_id", s.id);
            o.addProperty("schedule_status", s.status);
            o.addProperty("schedule_time", s.day + " " + s.time + ":00");
            o.addProperty("actual_test_time", s.actual != null ? s.actual : s.day + " " + s.time + ":00");
            o.addProperty("vital_id", s.vitalId);
            o.addProperty("vital_name", s.vitalName);
            list.add(o);
        }
        return ok(list);
    }

    private List<Schedule> schedulesOf(Enrolment e, String day) {
        return schedulesByDay.computeIfAbsent(e.id + "|" + day, k -> {
            List<Schedule> list = new ArrayList<>();
            for (JsonElement el : e.schedule) {
                Schedule s = new Schedule();
                s.id = String.valueOf(nextId++);
                s.enrolmentId = e.id;
                s.day = day;
                s.time = str(el.getAsJsonObject(), "time");
                s.vitalId = str(el.getAsJsonObject(), "vital_id");
                s.vitalName = str(vital(s.vitalId), "vital_name");
                schedules.put(s.id, s);
                list.add(s);
            }
            return list;
        });
    }

    /** Checks the schedule id ("CUSTOM" = a test outside the schedule); null reply = accepted. */
    private Reply checkSchedule(Enrolment e, String scheduleId) {
        if (e == null) return refuse(NOT_ENROLLED);
        if (scheduleId.equals("CUSTOM")) return null;
        Schedule s = schedules.get(scheduleId);
        return s == null || !s.enrolmentId.equals(e.id) ? refuse("Unknown schedule") : null;
    }

    /** Keeps a result and marks its schedule done; returns the vital's name. */
    private String record(User u, Enrolment e, String kind, String scheduleId, String vitalId, JsonObject content) {
        Schedule s = schedules.get(scheduleId);
        if (s != null) {
            s.status = "COMPLETED";
            s.actual = LocalDateTime.now().format(STAMP);
        }
        String vitalName = s != null ? s.vitalName : str(vital(vitalId), "vital_name");
        if (vitalName.isEmpty()) vitalName = kind.equals("ecg") ? "ECG" : "Test";
        content.addProperty("user_id", u.id);
        content.addProperty("enrollment_id", e.id);
        content.addProperty("kind", kind);
        content.addProperty("schedule_id", scheduleId);
        content.addProperty("vital_name", vitalName);
        content.addProperty("received_at", LocalDateTime.now().format(STAMP));
        results.add(content);
        return str(content, "vital_name");
    }

    private Reply scheduleData(Req q, User u) {
        Enrolment e = enrolled(u);
        String scheduleId = str(q.json, "schedule_id");
        Reply refused = checkSchedule(e, scheduleId);
        if (refused != null) return refused;
        JsonElement vital = q.json.get("vital_data");
        if (vital == null || !vital.isJsonObject() || vital.getAsJsonObject().size() == 0) return refuse("Vital data missing");
        String name = record(u, e, "vital", scheduleId, str(q.json, "vital_id"), obj("vital_data", vital));
        return message(name + " result saved");
    }

    private Reply scheduleEcg(Req q, User u) {
        Enrolment e = enrolled(u);
        String scheduleId = q.fields.getOrDefault("schedule_id", "");
        Reply refused = checkSchedule(e, scheduleId);
        if (refused != null) return refused;
        Part ecg = q.files.get("ecg_points");
        if (ecg == null || ecg.bytes.length == 0) return refuse("ECG data missing");
        JsonObject content = obj("file", baseUrl() + "files/" + store(ecg));
        for (String k : new String[]{"result", "respiration", "hrv"}) content.addProperty(k, q.fields.getOrDefault(k, ""));
        record(u, e, "ecg", scheduleId, "", content);
        return message("ECG report received");
    }

    private Reply scheduleImage(Req q, User u) {
        Enrolment e = enrolled(u);
        String scheduleId = q.fields.getOrDefault("schedule_id", "");
        Reply refused = checkSchedule(e, scheduleId);
        if (refused != null) return refused;
        if (!e.id.equals(q.fields.get("enrollment_id"))) return refuse("Unknown enrolment");
        Part image = q.files.get("schedule_image");
        if (image == null || image.bytes.length == 0) return refuse("Image missing");
        String name = record(u, e, "image", scheduleId, q.fields.getOrDefault("vital_id", ""),
                obj("file", baseUrl() + "files/" + store(image)));
        return message("Image of your " + name + " result received");
    }

    private Reply otherTest(Req q, User u) {
        Enrolment e = enrolled(u);
        if (e == null) return refuse(NOT_ENROLLED);
        String title = q.fields.getOrDefault("test_title", "").trim();
        if (title.isEmpty()) return refuse("Please enter the test title");
        JsonArray urls = new JsonArray();
        for (Map.Entry<String, Part> f : q.files.entrySet()) {
            if (f.getKey().startsWith("file_attachments[") && f.getValue().bytes.length > 0) urls.add(baseUrl() + "files/" + store(f.getValue()));
        }
        if (urls.size() == 0) return refuse("Please add at least 1 attachment.");
        JsonObject content = obj("files", urls);
        content.addProperty("title", title);
        content.addProperty("description", q.fields.getOrDefault("test_description", ""));
        record(u, e, "other", "CUSTOM", "", content);
        return message("\"" + title + "\" received with " + urls.size() + " attachment(s)");
    }

    /** The page at medical_profile_url (opened in a WebView, without session): the enrolment's results. */
    private Reply report(String reportToken) {
        Enrolment e = null;
        for (Enrolment x : enrolmentsById.values()) if (x.reportToken.equals(reportToken)) e = x;
        if (e == null) return new Reply(404, "text/html; charset=utf-8", "<html><body>No such report</body></html>".getBytes(StandardCharsets.UTF_8));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Reports</title></head><body>");
        h.append("<h2>").append(html(str(e.patient, "patient_name"))).append("</h2><p>Enrolment ").append(e.id)
                .append(", ").append(e.start).append(" to ").append(e.end).append("</p><table border=\"1\">")
                .append("<tr><th>Received</th><th>Test</th><th>Kind</th><th>Details</th></tr>");
        int n = 0;
        for (JsonObject r : results) {
            if (!e.id.equals(str(r, "enrollment_id"))) continue;
            JsonObject details = r.deepCopy();
            for (String k : new String[]{"user_id", "enrollment_id", "kind", "vital_name", "received_at"}) details.remove(k);
            h.append("<tr><td>").append(str(r, "received_at")).append("</td><td>").append(html(str(r, "vital_name")))
                    .append("</td><td>").append(str(r, "kind")).append("</td><td>").append(html(details.toString())).append("</td></tr>");
            n++;
        }
        h.append("</table><p>").append(n == 0 ? "No reports yet." : n + " report(s)").append("</p></body></html>");
        return new Reply(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- content

    private Reply articles(Req q, User u) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        int page;
        try {
            page = Math.max(1, Integer.parseInt(q.query.getOrDefault("page", "1")));
        } catch (NumberFormatException ex) {
            return refuse("Invalid page");
        }
        JsonArray all = data.getAsJsonArray("articles"), list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) list.add(article(all.get(i).getAsJsonObject(), u));
        JsonObject d = obj("articles", list);
        d.addProperty("next", String.valueOf(page * PAGE_SIZE < all.size() ? page + 1 : page)); // same page = last
        return ok(d);
    }

    private Reply featured(Req q, User u) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        JsonArray list = new JsonArray();
        for (JsonElement a : data.getAsJsonArray("articles")) {
            if (a.getAsJsonObject().has("featured") && a.getAsJsonObject().get("featured").getAsBoolean()) list.add(article(a.getAsJsonObject(), u));
        }
        return ok(obj("articles", list));
    }

    private JsonObject article(JsonObject a, User u) {
        JsonObject o = a.deepCopy();
        o.remove("featured");
        String doctorId = str(a, "article_doctor");
        Set<String> liked = likes.getOrDefault(str(a, "id"), new HashSet<>());
        o.addProperty("article_hospital", str(data.getAsJsonObject("hospital"), "hospital_id"));
        o.addProperty("added_by_role", "doctor");
        o.addProperty("added_by", doctorId);
        o.addProperty("status", "1");
        o.addProperty("article_image", "");
        o.addProperty("article_image_url", "");
        o.addProperty("article_likes", String.valueOf(liked.size()));
        o.addProperty("is_liked", liked.contains(u.id) ? "1" : "0");
        o.add("doctor_profile", doctorProfile(doctorId));
        return o;
    }

    private Reply like(Req q, User u, boolean like) {
        String id = str(q.json, "article_id");
        JsonObject found = null;
        for (JsonElement a : data.getAsJsonArray("articles")) if (str(a.getAsJsonObject(), "id").equals(id)) found = a.getAsJsonObject();
        if (found == null) return refuse("Unknown article");
        Set<String> set = likes.computeIfAbsent(id, k -> new HashSet<>());
        if (like) set.add(u.id); else set.remove(u.id);
        JsonObject d = obj("article_id", id);
        d.addProperty("article_likes", String.valueOf(set.size()));
        d.addProperty("is_liked", like ? "1" : "0");
        return ok(d);
    }

    private Reply ask(Req q, User u) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        JsonObject doctor = doctor(str(q.json, "doctor_id"));
        String question = str(q.json, "question");
        if (doctor == null) return refuse("Unknown doctor");
        if (question.isEmpty()) return refuse("Please enter your question");
        JsonObject o = obj("question", question);
        o.addProperty("answer", "");
        o.addProperty("doctor_id", str(doctor, "id"));
        asked.computeIfAbsent(u.id, k -> new ArrayList<>()).add(0, o);
        return message("Your question is sent to " + str(doctor, "name") + ". The answer will appear under Questions.");
    }

    private Reply book(Req q, User u) {
        if (wrongHospital(q)) return refuse("Unknown hospital");
        JsonObject doctor = doctor(str(q.json, "doctor_id"));
        if (doctor == null) return refuse("Unknown doctor");
        for (JsonObject b : bookings) {
            if (str(b, "user_id").equals(u.id) && str(b, "doctor_id").equals(str(doctor, "id"))) {
                return refuse("You already have an appointment request (no. " + str(b, "id") + ") with " + str(doctor, "name"));
            }
        }
        JsonObject b = obj("id", String.valueOf(nextId++));
        b.addProperty("user_id", u.id);
        b.addProperty("doctor_id", str(doctor, "id"));
        b.addProperty("requested_at", LocalDateTime.now().format(STAMP));
        bookings.add(b);
        return message("Your appointment request (no. " + str(b, "id") + ") with " + str(doctor, "name")
                + " is booked. The hospital will call you to fix the time.");
    }

    private Reply questions(Req q, User u) {
        JsonArray list = new JsonArray();
        List<JsonObject> all = new ArrayList<>(asked.getOrDefault(u.id, new ArrayList<>()));
        for (JsonElement el : data.getAsJsonArray("questions")) all.add(el.getAsJsonObject()); // the hospital's published answers
        for (JsonObject o : all) {
            JsonObject item = obj("question", str(o, "question"));
            item.addProperty("answer", str(o, "answer"));
            item.add("doctor_profile", doctorProfile(str(o, "doctor_id")));
            list.add(item);
        }
        return ok(obj("questions", list));
    }

    // ---------------------------------------------------------------- calls

    private Reply requestCall(Req q, User u) {
        String mode = q.query.getOrDefault("call_mode", "").toUpperCase();
        if (!mode.equals("AUDIO") && !mode.equals("VIDEO")) return refuse("Unknown call mode");
        for (Call c : calls.values()) {
            if (c.userId.equals(u.id) && !c.status.equals("ENDED")) return refuse("Your call request no. " + c.id + " is still open");
        }
        Call c = new Call();
        c.id = nextId++;
        c.userId = u.id;
        c.mode = mode;
        c.session = "1_MX4" + token(20);
        c.token = "T1==" + token(24);
        calls.put(c.id, c);
        return ok(callJson(c));
    }

    private Reply callStatus(Req q, User u, boolean end) {
        Call c;
        try {
            c = calls.get(Integer.parseInt(q.query.getOrDefault("call_id", "")));
        } catch (NumberFormatException ex) {
            c = null;
        }
        if (c == null || !c.userId.equals(u.id)) return refuse("Unknown call");
        if (end) c.status = "ENDED";
        else if (c.status.equals("ENDED")) return refuse("This call has ended");
        return ok(callJson(c));
    }

    private JsonObject callJson(Call c) {
        JsonObject o = obj("call_id", c.id);
        o.addProperty("call_mode", c.mode);
        o.addProperty("call_session", c.session);
        o.addProperty("call_patient_token", c.token);
        o.addProperty("status", c.status);
        return o;
    }

    // ---------------------------------------------------------------- files

    private String store(Part part) {
        String id = token(8), name = part.fileName == null ? "file" : part.fileName;
        name = name.substring(name.lastIndexOf('/') + 1);
        files.put(id, part);
        try {
            return id + "/" + URLEncoder.encode(name.isEmpty() ? "file" : name, "UTF-8").replace("+", "%20");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Reply file(String path) {
        int slash = path.indexOf('/');
        Part part = files.get(slash < 0 ? path : path.substring(0, slash));
        if (part == null) return status(404, "No such file");
        String type = part.contentType != null && !part.contentType.equals("content/unknown") ? part.contentType : "application/octet-stream";
        return new Reply(200, type, part.bytes);
    }

    // ---------------------------------------------------------------- helpers

    private String sendOtp(String mobile) {
        String otp = String.format("%06d", random.nextInt(1_000_000));
        lastOtp.put(mobile, otp);
        System.out.println("[api stand-in] SMS to " + mobile + ": your OTP is " + otp);
        return otp;
    }

    private void setPassword(User u, String password) {
        u.salt = token(8);
        u.passwordHash = sha256(u.salt + password);
    }

    private static boolean passwordMatches(User u, String password) {
        return MessageDigest.isEqual(sha256(u.salt + password).getBytes(StandardCharsets.UTF_8), u.passwordHash.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /** A hospital_id (body or query) other than the data file's hospital; absent is fine. */
    private boolean wrongHospital(Req q) {
        String id = q.json.has("hospital_id") ? str(q.json, "hospital_id") : q.query.getOrDefault("hospital_id", "");
        return !id.isEmpty() && !id.equals(str(data.getAsJsonObject("hospital"), "hospital_id"));
    }

    private JsonObject country(String id) { return find("countries", "id", id); }

    private JsonObject doctor(String id) { return find("doctors", "id", id); }

    private JsonObject vital(String vitalId) {
        JsonObject v = find("vitals", "vital_id", vitalId);
        return v != null ? v : obj("vital_id", vitalId);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement el : data.getAsJsonArray(list)) if (str(el.getAsJsonObject(), key).equals(value)) return el.getAsJsonObject();
        return null;
    }

    private JsonObject doctorProfile(String doctorId) {
        JsonObject d = doctor(doctorId), o = obj("doctor_id", doctorId);
        o.addProperty("doctor_name", d == null ? "" : str(d, "name"));
        o.addProperty("doctor_email", d == null ? "" : str(d, "email_id"));
        o.addProperty("doctor_avatar", d == null ? "" : str(d, "avatar_url"));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply ok(JsonElement data) {
        JsonObject o = obj("response_code", 0);
        o.add("data", data);
        return json(200, o);
    }

    /** Success carrying only a message (no "data": NetworkCall would pass "null" on). */
    private static Reply message(String message) {
        JsonObject o = obj("response_code", 0);
        o.addProperty("message", message);
        return json(200, o);
    }

    private static Reply refuse(String message) {
        JsonObject o = obj("response_code", 3);
        o.addProperty("message", message);
        return json(200, o);
    }

    private static Reply status(int status, String message) {
        JsonObject o = obj("response_code", status);
        o.addProperty("message", message);
        return json(status, o);
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- request parsing

    private static Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        q.path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                q.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String header = ex.getRequestHeaders().getFirst("sessionid");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null && !header.trim().isEmpty()) q.sessionId = header.trim();
        else if (cookie != null) {
            Matcher m = Pattern.compile("(?:^|;\\s*)sessionid=([^;]*)").matcher(cookie);
            if (m.find() && !m.group(1).trim().isEmpty()) q.sessionId = m.group(1).trim();
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            multipart(body, boundary.group(1), q);
        } else if (body.length > 0) {
            try {
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) q.json = json.getAsJsonObject();
            } catch (RuntimeException notJson) {
                // left empty: the handler refuses what is missing
            }
        }
        return q;
    }

    private static void multipart(byte[] body, String boundary, Req q) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        Pattern contentType = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start), headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher n = name.matcher(headers), f = fileName.matcher(headers), t = contentType.matcher(headers);
            if (n.find()) {
                if (f.find()) {
                    Part p = new Part();
                    p.fileName = f.group(1);
                    p.contentType = t.find() ? t.group(1).trim() : null;
                    p.bytes = content;
                    q.files.put(n.group(1), p);
                } else {
                    q.fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
