// Stand-in for the school portal web app and the update host: HTTPS on 127.0.0.1:443, data from stubs/*.json, state in memory.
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
import java.nio.file.Path;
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
        data = new JSONObject(Files.readString(Path.of("stubs/portal-data.json")));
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

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/downloads/parent-android.json")) send(exchange, 200, Files.readString(Path.of("stubs/parent-android.json")));
            else if (path.equals("/macros/s/YOUR_DEPLOYMENT_ID/exec") && exchange.getRequestMethod().equals("POST")) {
                // Like the web app, the answer is parked and the POST redirected to where a GET fetches it.
                String key = "key=" + UUID.randomUUID();
                JSONObject input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("input");
                replies.put(key, new JSONObject().put("ok", true).put("data", operate(input.getString("operation"), input.getJSONObject("payload"))).toString());
                exchange.getResponseHeaders().set("Location", "https://script.googleusercontent.com/macros/echo?" + key);
                send(exchange, 302, "");
            } else if (path.equals("/macros/echo") && query != null && replies.containsKey(query)) send(exchange, 200, replies.remove(query));
            else send(exchange, 404, "Not found");
        } catch (JSONException malformed) { send(exchange, 400, "Bad request"); }
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The JDK's HTTPS server can miss a request on a kept-alive connection.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes); exchange.close();
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("nativeError", true).put("code", code).put("error", message);
    }

    private static JSONObject operate(String operation, JSONObject payload) throws JSONException {
        if (operation.equals("signIn")) {
            String email = payload.optString("email").toLowerCase(), token = UUID.randomUUID().toString();
            if (!payload.optString("password").equals(data.getJSONObject("parents").optString(email, null))) return error("SIGN_IN", "The email or password is not correct.");
            sessions.put(token, email); return new JSONObject().put("token", token);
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
            case "markRead": read.add(parent + "/" + payload.getString("id")); return new JSONObject();
            case "pushStatus": return new JSONObject().put("available", data.optBoolean("pushAvailable"));
            case "pushRegister": devices.put(payload.getString("deviceId"), payload.getString("fcmToken")); return new JSONObject().put("enabled", true);
            case "pushRemove": devices.remove(payload.getString("deviceId")); return new JSONObject();
            default: return error("REQUEST", "The school service does not know " + operation + ".");
        }
    }
}
