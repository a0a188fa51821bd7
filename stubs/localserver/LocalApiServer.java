// Stand-in for the two HTTP servers the app's Retrofit clients call, which cannot be had here: the
// LeanCloud REST API (PUT /1.1/users/{objectId}/updatePassword, on the LeanCloud stand-in's users) and
// the project's own node server (GET /youzan/login, POST /live/stream). Loopback only, on a free port.
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.LocalCloud;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * start() gives the base URL ("http://127.0.0.1:PORT/") to set as the system properties
 * leancloud.api.url and node.api.url before the Retrofit builders load.
 */
public final class LocalApiServer {
    private static final Pattern UPDATE_PASSWORD = Pattern.compile("/1\\.1/users/([^/]+)/updatePassword");
    private static final byte[] SECRET = new byte[32];
    private static HttpServer server;

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    private LocalApiServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free loopback port on each start, so unlike the fixed
            // LeanCloud host, the base URL changes between runs and has to be taken from the
            // return value of start().
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", LocalApiServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "local-api-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m = UPDATE_PASSWORD.matcher(path);
            if (m.matches() && "PUT".equals(method)) updatePassword(ex, m.group(1));
            else if ("/youzan/login".equals(path) && "GET".equals(method)) youZanLogin(ex);
            else if ("/live/stream".equals(path) && "POST".equals(method)) liveStream(ex);
            else error(ex, 404, 404, "Not found: " + method + " " + path);
        } catch (com.alibaba.fastjson.JSONException e) {
            error(ex, 400, 107, "Malformed json object. A json dictionary is expected.");
        } catch (RuntimeException e) {
            error(ex, 500, 1, "Internal server error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void updatePassword(HttpExchange ex, String objectId) throws IOException {
        String appId = ex.getRequestHeaders().getFirst("X-LC-Id");
        String appKey = ex.getRequestHeaders().getFirst("X-LC-Key");
        // Only the X-LC-Id and X-LC-Key header pair is accepted here, while LeanCloud also accepts
        // a signed X-LC-Sign header in place of X-LC-Key; a request that uses X-LC-Sign gets 401
        // from this stub.
        if (appId == null || appKey == null || !LocalCloud.isApp(appId, appKey)) {
            error(ex, 401, 401, "Unauthorized.");
            return;
        }
        JSONObject body = body(ex);
        try {
            Map<String, Object> out = LocalCloud.updatePassword(objectId, ex.getRequestHeaders().getFirst("X-LC-Session"),
                    body.getString("old_password"), body.getString("new_password"));
            send(ex, 200, out);
        } catch (AVException e) {
            int status = e.getCode() == AVException.USER_DOESNOT_EXIST ? 404 : e.getCode() == AVException.SESSION_MISSING ? 403 : 400;
            error(ex, status, e.getCode(), e.getMessage());
        }
    }

    /** A plain third-party sign-in: the token is made from open_user_id and this server's secret. */
    private static void youZanLogin(HttpExchange ex) throws IOException {
        Map<String, Object> q = query(ex.getRequestURI().getRawQuery());
        Object id = q.get("open_user_id");
        if (id == null || id.toString().isEmpty()) {
            error(ex, 400, 400, "open_user_id is required");
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>(q);
        out.put("access_token", token(id + ":" + System.currentTimeMillis()));
        out.put("expires_in", 7 * 24 * 3600);
        send(ex, 200, out);
    }

    private static void liveStream(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>(body(ex));
        out.put("stream_id", UUID.randomUUID().toString().replace("-", ""));
        send(ex, 200, out);
    }

    private static String token(String subject) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(SECRET);
            byte[] h = d.digest(subject.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> query(String raw) throws IOException {
        Map<String, Object> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8");
            q.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        }
        String s = new String(b.toByteArray(), StandardCharsets.UTF_8).trim();
        JSONObject o = s.isEmpty() ? null : JSON.parseObject(s);
        return o == null ? new JSONObject() : o;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("error", message);
        send(ex, status, out);
    }

    private static void send(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        byte[] bytes = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
