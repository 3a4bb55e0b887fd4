/*
 * Stand-in for the analytics SDK's backend (a server that can't be had here), on the JDK's HTTP
 * server. It checks the application key and the request signature (recomputed with the
 * application's secret), inflates gzip bodies, parses the JSON and keeps devices, sessions and
 * events for the paths the SDK uses. Run alone: java -cp ... backend.FasterBackend PORT KEY SECRET
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FasterBackend {

    public final Map<String, Map<String, Object>> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Map<String, Object>> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    /** Each request as "METHOD path STATUS", in the order received. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final String key;
    private final String secret;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private volatile int outage;

    public FasterBackend(int port, String key, String secret) throws IOException {
        this.key = key;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the SDK's faster.baseUrl setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers the next request with this status (for example 500), as a failing server would. */
    public void failNext(int status) {
        outage = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            byte[] body = "gzip".equalsIgnoreCase(encoding) ? inflate(raw) : raw;
            String signature = exchange.getRequestHeaders().getFirst("X-fstr-signature");
            if (outage != 0) {
                status = outage;
                outage = 0;
            } else if (!key.equals(exchange.getRequestHeaders().getFirst("X-fstr-application-key"))
                    || signature == null || !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                    sign(method, path, query == null ? "" : query, body).getBytes(StandardCharsets.UTF_8))) {
                status = 403;
            } else {
                status = route(method, path, parse(body));
            }
        } catch (IOException | JsonParseException | ClassCastException e) {
            status = 400;
        }
        log.add(method + " " + path + " " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private int route(String method, String path, Map<String, Object> body) {
        String[] parts = path.substring(1).split("/");
        if (parts.length < 2 || !parts[0].equals("v1")) return 404;
        String id = parts.length > 2 ? parts[2] : null;
        switch (method + " " + parts[1] + (id == null ? "" : "/{id}")) {
            case "POST device":
                devices.put((String) body.get("id"), body);
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("id", body.get("sessionId"));
                session.put("deviceId", body.get("id"));
                if (body.get("userId") != null) session.put("userId", body.get("userId"));
                sessions.put((String) body.get("sessionId"), session);
                return 201;
            case "PUT device/{id}":
                return update(devices, id, body);
            case "POST session":
                sessions.put((String) body.get("id"), body);
                return 201;
            case "PUT session/{id}":
                return update(sessions, id, body);
            case "POST event":
                List<Object> batch = (List<Object>) body.get("events");
                if (batch == null) return 400;
                for (Object event : batch) events.add((Map<String, Object>) event);
                return 201;
            default:
                return 404;
        }
    }

    private static int update(Map<String, Map<String, Object>> store, String id, Map<String, Object> body) {
        Map<String, Object> known = store.get(id);
        if (known == null) return 404;
        Map<String, Object> merged = new LinkedHashMap<>(known);
        merged.putAll(body);
        store.put(id, merged);
        return 200;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parse(byte[] body) {
        Map<String, Object> map = gson.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        if (map == null) throw new JsonParseException("empty body");
        return map;
    }

    private static byte[] inflate(byte[] raw) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return in.readAllBytes();
        }
    }

    /** HMAC-SHA256 over each part in turn, each result keying the next, from the secret on. */
    private String sign(String method, String path, String query, byte[] body) {
        try {
            byte[] rolling = secret.getBytes(StandardCharsets.UTF_8);
            byte[][] parts = {method.getBytes(StandardCharsets.UTF_8), path.getBytes(StandardCharsets.UTF_8),
                    query.getBytes(StandardCharsets.UTF_8), body, "X-fstr--signature".getBytes(StandardCharsets.UTF_8)};
            for (byte[] part : parts) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(rolling, "HmacSHA256"));
                rolling = mac.doFinal(part);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : rolling) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        FasterBackend backend = new FasterBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "voxel-android", args.length > 2 ? args[2] : "voxel-android-secret");
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }
}
