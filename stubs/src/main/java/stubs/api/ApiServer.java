/*
 * Stands in for the chat back end's API server, which cannot be had here.
 * Serves one app; all state is kept in memory; listens on loopback only.
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static class User {
        public String appUserId, userId, sessionToken;
        public Map<String, Object> fields = new LinkedHashMap<>();
        public Map<String, String> clients = new LinkedHashMap<>();
        public Conv conversation;
        public Map<String, Object> card;
        public List<Map<String, Object>> charges = new ArrayList<>();
    }

    public static class Conv {
        public String id = newId();
        public List<Map<String, Object>> messages = new ArrayList<>();
        public double userLastRead;
        public Double appMakerLastRead;
        public List<String> activities = new ArrayList<>();
        public List<String> postbacks = new ArrayList<>();
        /** fileId -> bytes */
        public Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private record Reply(int code, String type, byte[] body) {}

    private record Part(String filename, String type, byte[] data) {}

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP = new TypeToken<Map<String, Object>>() {}.getType();
    private static final Pattern TOKEN = Pattern.compile("tok_([^_]+)_(\\d{4})_(.+)");

    private final String appId, fcmProjectId, jwtSecret;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private boolean paymentsAllowed;
    private double lastTime;
    private HttpServer server;

    public ApiServer(String appId, String fcmProjectId, String jwtSecret) {
        this.appId = appId;
        this.fcmProjectId = fcmProjectId;
        this.jwtSecret = jwtSecret;
    }

    public static void main(String[] args) {
        ApiServer s = new ApiServer(args[0], args[1], args[2])
                .start(args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("API server stand-in on " + s.getBaseUrl());
    }

    public ApiServer start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- JWT (HS256)

    public static String jwt(String secret, String userId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", userId);
        String s = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return s + "." + b64(hmac(secret, s));
    }

    /** The token's userId claim when its signature is valid, else null. */
    private static String jwtUserId(String secret, String token) {
        String[] p = token.split("\\.");
        if (p.length != 3 || !MessageDigest.isEqual(p[2].getBytes(StandardCharsets.UTF_8),
                b64(hmac(secret, p[0] + "." + p[1])).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        String json = new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
        Object id = GSON.<Map<String, Object>>fromJson(json, MAP).get("userId");
        return id instanceof String ? (String) id : null;
    }

    private static byte[] hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- business side

    @SafeVarargs
    public final synchronized Map<String, Object> postBusinessMessage(String appUserId, String text,
                                                                      Map<String, Object>... actions) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> a : actions) {
            Map<String, Object> copy = new LinkedHashMap<>(a);
            copy.putIfAbsent("_id", newId());
            list.add(copy);
        }
        Map<String, Object> m = kv("_id", newId(), "role", "appMaker", "received", now(), "name", "Business",
                "authorId", "business", "type", "text", "text", text, "actions", list);
        conv(user(appUserId)).messages.add(m);
        return m;
    }

    public synchronized void markReadByBusiness(String appUserId) {
        conv(user(appUserId)).appMakerLastRead = now();
    }

    public synchronized String issueAuthCode(String appUserId) {
        String code = newId();
        authCodes.put(code, user(appUserId).appUserId);
        return code;
    }

    public synchronized void allowPayments(boolean allowed) {
        paymentsAllowed = allowed;
    }

    public synchronized User user(String idOrUserId) {
        for (User u : users.values()) {
            if (u.appUserId.equals(idOrUserId) || Objects.equals(u.userId, idOrUserId)) {
                return u;
            }
        }
        return null;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders(), in);
            }
        } catch (Fail f) {
            r = json(f.code, kv("error", f.getMessage()));
        } catch (Exception e) {
            r = json(500, kv("error", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply route(String method, String path, Headers h, byte[] in) {
        String[] p = path.split("/");
        if (method.equals("GET") && p.length == 4 && p[1].equals("files")) {
            for (User u : users.values()) {
                if (u.conversation != null && u.conversation.files.containsKey(p[2])) {
                    return new Reply(200, fileTypes.get(p[2]), u.conversation.files.get(p[2]));
                }
            }
            throw notFound();
        }
        if (method.equals("GET") && p.length == 5 && p[1].equals("sdk") && p[2].equals("apps")
                && p[4].equals("config")) {
            checkApp(p[3]);
            return json(200, kv("appId", appId, "fcmProjectId", fcmProjectId));
        }
        if (p.length < 4 || !p[1].equals("apps")) {
            throw notFound();
        }
        checkApp(p[2]);
        if (method.equals("POST")) {
            switch (String.join("/", Arrays.copyOfRange(p, 3, p.length))) {
                case "appusers" -> {
                    User u = newUser();
                    addClient(u, body(in));
                    return session(201, u);
                }
                case "login" -> {
                    return login(h, body(in));
                }
                case "appusers/upgrade" -> {
                    String clientId = (String) body(in).get("clientId");
                    for (User u : users.values()) {
                        if (u.clients.containsKey(clientId)) {
                            u.sessionToken = newToken();
                            return session(200, u);
                        }
                    }
                    throw notFound();
                }
                case "appusers/authcode" -> {
                    Map<String, Object> b = body(in);
                    String id = authCodes.remove((String) b.get("authCode"));
                    if (id == null) {
                        throw notFound();
                    }
                    User u = users.get(id);
                    addClient(u, b);
                    u.sessionToken = newToken();
                    return session(200, u);
                }
                default -> { }
            }
        }
        if (p.length < 5 || !p[3].equals("appusers")) {
            throw notFound();
        }
        User u = user(p[4]);
        if (u == null) {
            throw notFound();
        }
        if (u.userId != null && !u.userId.equals(bearerUserId(h))) {
            throw new Fail(401, "unauthorized");
        }
        String op = method + " " + String.join("/", Arrays.copyOfRange(p, 5, p.length));
        if (p.length == 7 && p[5].equals("clients")) {
            op = method + " clients";
        }
        Map<String, Object> b = op.startsWith("POST files") ? null : body(in);
        switch (op) {
            case "GET " -> {
                return json(200, kv("appUser", appUser(u)));
            }
            case "PUT " -> {
                b.remove("_id");
                b.remove("userId");
                u.fields.putAll(b);
            }
            case "POST logout" -> u.clients.remove(map(b.get("client")).get("id"));
            case "PUT clients" -> u.clients.put(p[6], Objects.toString(b.get("pushNotificationToken"), ""));
            case "POST conversation" -> {
                return json(201, kv("conversation", convJson(conv(u))));
            }
            case "GET messages" -> {
                if (u.conversation == null) {
                    throw notFound();
                }
                return json(200, kv("conversation", convJson(u.conversation)));
            }
            case "POST messages" -> {
                Conv c = conv(u);
                Map<String, Object> m = new LinkedHashMap<>(map(b.get("message")));
                m.put("_id", newId());
                m.put("received", now());
                m.put("role", "appUser");
                m.putIfAbsent("type", "text");
                c.messages.add(m);
                return json(201, kv("message", m, "conversation", kv("_id", c.id)));
            }
            case "POST conversation/read" -> conv(u).userLastRead = now();
            case "POST conversation/activity" -> {
                Object type = map(b.get("activity")).get("type");
                if (!"typing:start".equals(type) && !"typing:stop".equals(type)) {
                    throw new Fail(400, "bad activity type");
                }
                conv(u).activities.add((String) type);
            }
            case "POST postback" -> {
                String actionId = (String) map(b.get("postback")).get("actionId");
                if (findAction(u.conversation, actionId) == null) {
                    throw notFound();
                }
                u.conversation.postbacks.add(actionId);
            }
            case "POST files" -> {
                return upload(u, h.getFirst("Content-Type"), in);
            }
            case "POST stripe/customer" -> u.card = card((String) b.get("token"));
            case "GET stripe/customer" -> {
                if (u.card == null) {
                    throw notFound();
                }
                return json(200, kv("card", u.card));
            }
            case "POST stripe/transaction" -> {
                String actionId = (String) b.get("actionId");
                Map<String, Object> action = findAction(u.conversation, actionId);
                if (action == null || !"buy".equals(action.get("type"))) {
                    throw notFound();
                }
                Map<String, Object> card = b.get("token") != null ? card((String) b.get("token")) : u.card;
                if (card == null) {
                    throw new Fail(400, "no card");
                }
                // Success depends only on the allowPayments flag, never on the card, and nothing
                // is charged anywhere, whereas a real charge is decided by the card's processor.
                if (!paymentsAllowed) {
                    throw new Fail(402, "card declined");
                }
                u.charges.add(kv("actionId", actionId, "amount", action.get("amount"),
                        "currency", action.get("currency"), "last4", card.get("last4")));
                action.put("state", "paid");
            }
            default -> throw notFound();
        }
        return json(200, kv());
    }

    private Reply login(Headers h, Map<String, Object> b) {
        String userId = (String) b.get("userId");
        if (userId == null || !userId.equals(bearerUserId(h))) {
            throw new Fail(401, "unauthorized");
        }
        User u = user(userId);
        User anon = users.get((String) b.get("appUserId"));
        if (anon != null && (anon.userId != null || !anon.sessionToken.equals(b.get("sessionToken")))) {
            anon = null;
        }
        if (u == null && anon != null) {
            u = anon;
            u.userId = userId;
        } else {
            if (u == null) {
                u = newUser();
                u.userId = userId;
            }
            if (anon != null && u.conversation == null) {
                u.conversation = anon.conversation;
                anon.conversation = null;
            }
        }
        addClient(u, b);
        return session(200, u);
    }

    private Reply upload(User u, String contentType, byte[] in) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!bm.find()) {
            throw new Fail(400, "no boundary");
        }
        Map<String, Part> parts = multipart(in, bm.group(1));
        Part src = parts.get("source");
        if (src == null) {
            throw new Fail(400, "no source part");
        }
        Part msg = parts.get("message");
        Map<String, Object> m = msg == null ? kv() : new LinkedHashMap<>(body(msg.data));
        String type = src.type != null ? src.type : "application/octet-stream";
        String fileId = newId();
        Conv c = conv(u);
        c.files.put(fileId, src.data);
        fileTypes.put(fileId, type);
        m.put("_id", newId());
        m.put("received", now());
        m.put("role", "appUser");
        m.put("type", type.startsWith("image/") ? "image" : "file");
        m.put("mediaUrl", getBaseUrl() + "/files/" + fileId + "/" + src.filename);
        m.put("mediaType", type);
        c.messages.add(m);
        return json(201, kv("message", m));
    }

    /** Parts by name, from a multipart/form-data body. */
    private static Map<String, Part> multipart(byte[] in, String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(in, Arrays.copyOfRange(delim, 2, delim.length), 0) + delim.length - 2;
        while (pos >= delim.length - 2 && pos + 1 < in.length && !(in[pos] == '-' && in[pos + 1] == '-')) {
            int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = indexOf(in, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) {
                throw new Fail(400, "bad multipart body");
            }
            String name = null, filename = null, type = null;
            for (String line : new String(in, pos + 2, headEnd - pos - 2, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            parts.put(name, new Part(filename, type, Arrays.copyOfRange(in, headEnd + 4, next)));
            pos = next + delim.length;
        }
        return parts;
    }

    private static String param(String header, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- helpers

    private void checkApp(String id) {
        if (!appId.equals(id)) {
            throw notFound();
        }
    }

    private String bearerUserId(Headers h) {
        String a = h.getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? jwtUserId(jwtSecret, a.substring(7).trim()) : null;
    }

    private User newUser() {
        User u = new User();
        u.appUserId = newId();
        u.sessionToken = newToken();
        users.put(u.appUserId, u);
        return u;
    }

    private static void addClient(User u, Map<String, Object> body) {
        Map<String, Object> client = map(body.get("client"));
        if (client != null) {
            u.clients.putIfAbsent((String) client.get("id"), "");
        }
    }

    private static Conv conv(User u) {
        if (u.conversation == null) {
            u.conversation = new Conv();
        }
        return u.conversation;
    }

    private static Map<String, Object> findAction(Conv c, String actionId) {
        if (c != null && actionId != null) {
            for (Map<String, Object> m : c.messages) {
                if (m.get("actions") instanceof List<?> actions) {
                    for (Object a : actions) {
                        if (actionId.equals(map(a).get("_id"))) {
                            return map(a);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, Object> card(String token) {
        Matcher m = TOKEN.matcher(token == null ? "" : token);
        if (!m.matches()) {
            throw new Fail(400, "bad card token");
        }
        // Brand and last four digits are read from the token text itself (tok_brand_last4_rest),
        // whereas a real Stripe token is an opaque id and the card behind it is known only to
        // Stripe.
        return kv("last4", m.group(2), "brand", m.group(1));
    }

    private static Map<String, Object> appUser(User u) {
        Map<String, Object> j = kv("_id", u.appUserId, "userId", u.userId);
        j.putAll(u.fields);
        return j;
    }

    private static Map<String, Object> convJson(Conv c) {
        long unread = c.messages.stream().filter(m -> "appMaker".equals(m.get("role"))
                && ((Number) m.get("received")).doubleValue() > c.userLastRead).count();
        return kv("_id", c.id, "messages", c.messages, "unreadCount", unread, "appMakerLastRead", c.appMakerLastRead);
    }

    private static Reply session(int code, User u) {
        return json(code, kv("appUser", appUser(u), "sessionToken", u.sessionToken));
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> body(byte[] in) {
        Map<String, Object> m = in.length == 0 ? null : GSON.fromJson(new String(in, StandardCharsets.UTF_8), MAP);
        return m == null ? new LinkedHashMap<>() : m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> kv(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Fail notFound() {
        return new Fail(404, "not found");
    }

    /** Seconds, strictly increasing so that order is kept within a millisecond. */
    private double now() {
        lastTime = Math.max(System.currentTimeMillis() / 1000.0, lastTime + 0.001);
        return lastTime;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
