// Stands in for the servers the app calls (lessons.example and the save_attempt hosts, plus the
// sign-in service for LoginActivity): one HTTPS server on 127.0.0.1:443, state in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStub {
    private static final Map<String, String> texts = new HashMap<>();
    private static final Map<String, Integer> versions = new HashMap<>();
    private static final List<JSONObject> attempts = new ArrayList<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static HttpsServer server;

    private ServerStub() {}

    /** Starts the server once; a port already bound (by an earlier start in this JVM) is not an error. */
    static synchronized void start() throws Exception {
        if (server != null) return;
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            System.err.println("stubs: 127.0.0.1:443 already bound, assuming the stub server runs: " + e);
            return;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/", ServerStub::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore");
        if (path == null) throw new IllegalStateException("system property stub.keystore is not set");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // Inside Robolectric the JDK's own TLS server fails (ECFieldF2m in Conscrypt); use Conscrypt there.
        SSLContext ctx = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject a = "POST".equals(ex.getRequestMethod()) ? answer(ex.getRequestURI().getPath(), req, ex.getRequestHeaders().getFirst("Authorization")) : null;
            if (a == null) {
                code = 404;
                answer = "{\"status\":\"not_found\"}";
            } else if (a.optString("status").equals("forbidden")) {
                code = 403;
                answer = a.toString();
            } else {
                answer = a.toString();
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"status\":\"error\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer for one POST, or null for an unknown path. */
    private static JSONObject answer(String path, JSONObject req, String authorization) throws JSONException {
        JSONObject ok = new JSONObject().put("status", "ok");
        synchronized (ServerStub.class) {
            switch (path) {
                case "/get_lesson": {
                    String key = req.optString("key");
                    if (!texts.containsKey(key)) return new JSONObject().put("status", "not_found");
                    return ok.put("text", texts.get(key)).put("version", versions.get(key));
                }
                case "/update_lesson": {
                    String key = req.optString("key", null);
                    String text = req.optString("text", null);
                    if (key == null || text == null) return new JSONObject().put("status", "error");
                    // Only a token that sign-in gave to an admin may change lessons.
                    String signedIn = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                    if (signedIn == null || !isAdmin(signedIn)) return new JSONObject().put("status", "forbidden");
                    texts.put(key, text);
                    versions.merge(key, 1, Integer::sum);
                    return ok.put("version", versions.get(key));
                }
                case "/save_attempt":
                    attempts.add(req);
                    return ok;
                case "/login": {
                    String email = req.optString("email").trim();
                    String password = req.optString("password");
                    if (email.isEmpty() || password.isEmpty()) return new JSONObject().put("status", "error");
                    // Any non-empty password signs in: this stub keeps no accounts and checks no
                    // password, gives a fresh token on each call, and grants ROLE_ADMIN only to
                    // emails listed in the comma-separated stub.admins system property, compared
                    // without case.
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, email);
                    return ok.put("role", isAdmin(email) ? "ROLE_ADMIN" : "ROLE_USER").put("token", token);
                }
                default:
                    return null;
            }
        }
    }

    private static boolean isAdmin(String email) {
        for (String admin : System.getProperty("stub.admins", "").split(",")) {
            if (admin.trim().equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    /** Stores a lesson text under the given version, as if updated that many times. */
    public static synchronized void seedLesson(String key, String text, int version) {
        texts.put(key, text);
        versions.put(key, version);
    }

    /** The save_attempt bodies received so far, oldest first. */
    public static synchronized List<JSONObject> attempts() {
        return new ArrayList<>(attempts);
    }

    /** Forgets all lessons, attempts and sign-ins. */
    public static synchronized void reset() {
        tokens.clear();
        texts.clear();
        versions.clear();
        attempts.clear();
    }
}
