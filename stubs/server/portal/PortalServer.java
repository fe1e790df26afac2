// Stand-in for the school portal web app and the host of the update metadata, neither of which can be had here:
// an HTTPS server on 127.0.0.1:443 (stubs/hosts points their names here, stubs/portal.p12 holds its certificate).
// Its parents and messages come from stubs/portal-data.json, the update from stubs/parent-android.json; state is kept in memory.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServer {
    public static HttpsServer server;
    /** The FCM token of each device registered for push, by device id. */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    private static final Set<String> read = ConcurrentHashMap.newKeySet();
    private static JSONObject data;

    /** Starts the server once and begins again from the data file. */
    public static synchronized void start() throws Exception {
        data = new JSONObject(read("stubs/portal-data.json"));
        devices.clear(); sessions.clear(); replies.clear(); read.clear();
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12"); char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream("stubs/portal.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PortalServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static String read(String file) throws IOException { return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8); }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/downloads/parent-android.json")) send(exchange, 200, read("stubs/parent-android.json"));
            else if (path.equals("/macros/s/YOUR_DEPLOYMENT_ID/exec") && exchange.getRequestMethod().equals("POST")) {
                // Like the web app, the answer is parked and the POST redirected to where a GET fetches it.
                String key = UUID.randomUUID().toString();
                JSONObject input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("input");
                replies.put(key, new JSONObject().put("ok", true).put("data", operate(input.getString("operation"), input.getJSONObject("payload"))).toString());
                exchange.getResponseHeaders().set("Location", "https://script.googleusercontent.com/macros/echo?key=" + key);
                send(exchange, 302, "");
            } else if (path.equals("/macros/echo") && query != null && replies.containsKey(query.substring(4))) send(exchange, 200, replies.remove(query.substring(4)));
            else send(exchange, 404, "Not found");
        } catch (JSONException malformed) { send(exchange, 400, "Bad request"); }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes); exchange.close();
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("nativeError", true).put("code", code).put("error", message);
    }

    private static JSONObject operate(String operation, JSONObject payload) throws JSONException {
        if (operation.equals("signIn")) {
            JSONArray parents = data.getJSONArray("parents");
            for (int i = 0; i < parents.length(); i++) {
                JSONObject parent = parents.getJSONObject(i);
                if (!parent.getString("email").equalsIgnoreCase(payload.optString("email")) || !parent.getString("password").equals(payload.optString("password"))) continue;
                String token = UUID.randomUUID().toString(); sessions.put(token, parent.getString("email"));
                return new JSONObject().put("token", token);
            }
            return error("SIGN_IN", "The email or password is not correct.");
        }
        String parent = sessions.get(payload.optString("token"));
        if (parent == null) return error("AUTH", "Your session has ended. Please sign in again.");
        switch (operation) {
            case "inbox":
                JSONArray all = data.getJSONArray("messages"), messages = new JSONArray(); int unread = 0;
                for (int i = 0; i < all.length(); i++) {
                    JSONObject message = new JSONObject(all.getJSONObject(i).toString());
                    boolean isRead = message.optBoolean("read") || read.contains(parent + "/" + message.getString("id"));
                    if (!isRead) unread += 1;
                    messages.put(message.put("read", isRead));
                }
                return new JSONObject().put("unread", unread).put("messages", messages);
            case "markRead": read.add(parent + "/" + payload.getString("id")); return new JSONObject().put("id", payload.getString("id"));
            case "pushStatus": return new JSONObject().put("available", data.optBoolean("pushAvailable"));
            case "pushRegister": devices.put(payload.getString("deviceId"), payload.getString("fcmToken")); return new JSONObject().put("enabled", true);
            case "pushRemove": devices.remove(payload.getString("deviceId")); return new JSONObject().put("removed", true);
            default: return error("REQUEST", "The school service does not know " + operation + ".");
        }
    }
}
