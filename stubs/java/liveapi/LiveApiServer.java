/*
 * Stand-in for the Live API, the lesson-booking service that livesdk's LiveService calls (the
 * service can't be had here): a small HTTP server on 127.0.0.1 keeping learners' tokens, session
 * requests and feedback in memory. It books half-hour slots with a small roster of teachers, and
 * hands out the meeting key and secret encrypted as LiveService decrypts them. The partner's hmac
 * is opaque to it and accepted as given.
 *
 * By hand: mvn -q -o compile exec:java -Dexec.mainClass=liveapi.LiveApiServer [-Dexec.args=PORT]
 * (the port sandbox_base_url names, 18091, by default).
 */
package liveapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveApiServer {
    static final long SLOT = 30 * 60 * 1000L;
    static final int SLOTS = 6;
    static final String ACCEPTED = "Accepted", CANCELED = "LearnerCanceled";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** The meeting account's key and secret, made when the server starts. */
    private final String meetingKey = hex(16), meetingSecret = hex(16);
    private final List<Map<String, Object>> teachers = new ArrayList<>();
    /** token -> {clientId, learnerId} */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, JsonObject> sessionRequests = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();

    public LiveApiServer(int port) throws IOException {
        addTeacher("Maria Petrova", "Kyiv", "Music", "Travel");
        addTeacher("Li Wen", "Chengdu", "Books", "Cooking");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            synchronized (this) {
                handle(exchange);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        new LiveApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 18091).start();
    }

    public void start() {
        server.start();
        System.out.println("Live API on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void addTeacher(String name, String location, String... interests) {
        Map<String, Object> teacher = new LinkedHashMap<>();
        teacher.put("name", name);
        teacher.put("location", location);
        teacher.put("interests", interests);
        teachers.add(teacher);
    }

    /** An answer that is not 2xx: LiveService reads the body as the error's message. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object data;
        String error = null;
        try {
            data = route(exchange);
        } catch (Failure f) {
            status = f.status;
            data = null;
            error = f.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            data = null;
            error = "Malformed request: " + e;
        }
        JsonObject body = new JsonObject();
        JsonObject metadata = new JsonObject();
        metadata.addProperty("serverTime", System.currentTimeMillis());
        body.add("metadata", metadata);
        body.add("data", new Gson().toJsonTree(data));
        if (error != null)
            body.addProperty("error", error);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws Failure, IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.substring(1).split("/");

        if (method.equals("POST") && path.equals("/v1/auth/partnerUser")) {
            JsonObject in = body(exchange);
            String clientId = string(in, "clientId"), learnerId = string(in, "learnerId");
            if (clientId == null || learnerId == null || string(in, "hmac") == null)
                throw new Failure(400, "clientId, learnerId and hmac are required.");
            String token = UUID.randomUUID().toString();
            tokens.put(token, new String[] {clientId, learnerId});
            JsonObject out = new JsonObject();
            out.addProperty("token", token);
            return out;
        }
        String[] learner = learner(exchange);
        if (method.equals("GET") && path.equals("/v1/availabilities"))
            return availableTimes();
        if (method.equals("POST") && path.equals("/v1/sessionRequests"))
            return create(learner, body(exchange), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        if (method.equals("GET") && path.equals("/v1/lessons") && "findBySession".equals(query.get("q"))) {
            JsonObject lesson = new JsonObject();
            lesson.addProperty("_id", find(learner, query.get("id")).get("lessonId").getAsString());
            return lesson;
        }
        if (parts.length < 3 || !parts[0].equals("v1") || !parts[1].equals("sessionRequests"))
            throw new Failure(404, "No such resource: " + path);
        JsonObject request = find(learner, parts[2]);
        String action = method + " " + (parts.length > 3 ? parts[3] : query.containsKey("a") ? query.get("a") : "");
        long now = System.currentTimeMillis();
        switch (action) {
            case "GET ":
                return withTime(request);
            case "PATCH cancel":
                if (CANCELED.equals(string(request, "status")))
                    throw new Failure(400, "The session request is already canceled.");
                request.addProperty("status", CANCELED);
                request.addProperty("canceledAt", now);
                return withTime(request);
            case "PATCH feedback":
                JsonObject feedback = new JsonObject();
                feedback.addProperty("callQuality", rating(query.get("callQuality"), true));
                feedback.addProperty("teacherWasUnderstandable", Boolean.parseBoolean(query.get("teacherWasUnderstandable")));
                feedback.addProperty("teacherHelpfulness", rating(query.get("teacherHelpfulness"), false));
                request.add("feedback", feedback);
                return withTime(request);
            case "POST learnerJoined":
                request.addProperty("learnerJoinedAt", now);
                return withTime(request);
            case "GET sessionConfig":
                if (!ACCEPTED.equals(string(request, "status")))
                    throw new Failure(400, "The session request is " + string(request, "status") + ".");
                String key = learner[0] + request.get("_id").getAsString();
                JsonObject config = new JsonObject();
                config.addProperty("sessionStartId", encrypt(key, meetingKey));
                config.addProperty("sessionStartCode", encrypt(key, meetingSecret));
                return config;
            default:
                throw new Failure(404, "No such resource: " + method + " " + path);
        }
    }

    /** The learner the bearer token names: 401 without a known token. */
    private String[] learner(HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] learner = authorization == null || !authorization.startsWith("Bearer ") ? null
                : tokens.get(authorization.substring(7));
        if (learner == null)
            throw new Failure(401, "A valid bearer token is required.");
        return learner;
    }

    private JsonObject find(String[] learner, String id) throws Failure {
        JsonObject request = sessionRequests.get(id);
        if (request == null)
            throw new Failure(404, "No session request " + id + ".");
        if (!owners.get(id).equals(learner[0] + "\n" + learner[1]))
            throw new Failure(403, "The session request belongs to another learner.");
        return request;
    }

    /** The next half-hour slots that still have a teacher free. */
    private List<Long> availableTimes() {
        List<Long> times = new ArrayList<>();
        long first = (System.currentTimeMillis() / SLOT + 1) * SLOT;
        for (int i = 0; i < SLOTS; i++)
            if (freeTeacher(first + i * SLOT) != null)
                times.add(first + i * SLOT);
        return times;
    }

    private Map<String, Object> freeTeacher(long time) {
        List<Object> busy = new ArrayList<>();
        for (JsonObject request : sessionRequests.values())
            if (ACCEPTED.equals(string(request, "status")) && request.get("sessionStartAt").getAsLong() == time)
                busy.add(request.getAsJsonObject("teacher").get("name").getAsString());
        for (Map<String, Object> teacher : teachers)
            if (!busy.contains(teacher.get("name")))
                return teacher;
        return null;
    }

    private JsonObject create(String[] learner, JsonObject in, String baseUrl) throws Failure {
        String name = string(in, "learnerName"), lessonId = string(in, "lessonId"), photo = string(in, "learnerPhotoUrl");
        if (name == null || lessonId == null || photo == null || string(in, "hmac") == null || !in.has("sessionStartAt"))
            throw new Failure(400, "learnerName, lessonId, sessionStartAt, learnerPhotoUrl and hmac are required.");
        long startAt = in.get("sessionStartAt").getAsLong(), now = System.currentTimeMillis();
        Map<String, Object> teacher = availableTimes().contains(startAt) ? freeTeacher(startAt) : null;
        String id = hex(12);
        JsonObject request = new JsonObject();
        request.addProperty("_id", id);
        request.addProperty("sessionType", "OneToOne");
        request.addProperty("status", teacher != null ? ACCEPTED : "NoTeachersAvailable");
        JsonObject learnerJson = new JsonObject();
        learnerJson.addProperty("name", name);
        learnerJson.addProperty("photoUrl", photo);
        request.add("learner", learnerJson);
        request.add("teacher", new Gson().toJsonTree(teacher));
        request.addProperty("lessonId", lessonId);
        request.addProperty("sessionStartAt", startAt);
        request.addProperty("sessionEndAt", startAt + SLOT);
        request.addProperty("requestMadeAt", now);
        if (teacher != null)
            request.addProperty("sessionReadyAt", now);
        request.addProperty("learnerSideLessonUrl", baseUrl + "lessons/" + lessonId + "?sessionRequestId=" + id);
        request.addProperty("meetingId", String.valueOf(100000000 + random.nextInt(900000000)));
        sessionRequests.put(id, request);
        owners.put(id, learner[0] + "\n" + learner[1]);
        return withTime(request);
    }

    /** LiveService corrects the request's times by the server's clock it reads in currentTime. */
    private static JsonObject withTime(JsonObject request) {
        JsonObject out = request.deepCopy();
        out.addProperty("currentTime", System.currentTimeMillis());
        return out;
    }

    private static Integer rating(String value, boolean optional) throws Failure {
        if (value == null && optional)
            return null;
        if (!"1".equals(value) && !"3".equals(value) && !"5".equals(value))
            throw new Failure(400, "A rating is 1, 3 or 5, not " + value + ".");
        return Integer.valueOf(value);
    }

    /** AES/CBC/PKCS5 with the SHA-256 of key, a zero IV, as hex. */
    private static String encrypt(String key, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, "AES"), new IvParameterSpec(new byte[16]));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            hex.append(String.format("%02x", random.nextInt(256)));
        return hex.toString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }
}
