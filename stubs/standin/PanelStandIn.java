/*
 * Stand-in for the reseller panel, which can't be had here: a small HTTP server on loopback
 * (the JDK's own) that answers Backend's four actions for real from data that its caller adds.
 * It has no accounts until its caller adds one, so every login is refused by default; it issues
 * a session on login, checks it on boot and refresh, lets its caller revoke it, holds brands per
 * panel id and serves the image bytes behind the brand URLs itself.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PanelStandIn {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> brands = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Issued sessions by token: the account ("id/user") and the device that signed in. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    private PanelStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", this::api);
        server.createContext("/img/", this::image);
        server.start();
    }

    public static PanelStandIn start() throws IOException {
        return new PanelStandIn();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addAccount(String id, String user, String password) {
        passwords.put(id + "/" + user, password);
    }

    public void addBrand(String id, JSONObject brand) {
        brands.put(id, brand);
    }

    /** Serves the bytes at the returned URL. */
    public String serve(String name, byte[] bytes) {
        images.put(name, bytes);
        return origin() + "/img/" + name;
    }

    /** Ends every session of the account, so its next boot or refresh is refused. */
    public void revoke(String id, String user) {
        sessions.values().removeIf(owner -> owner[0].equals(id + "/" + user));
    }

    private void image(HttpExchange exchange) throws IOException {
        byte[] bytes = images.get(exchange.getRequestURI().getPath().substring("/img/".length()));
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void api(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = request.getJSONObject("data");
            String device = request.getString("device");
            String[] owner = sessions.get(request.optString("session"));
            boolean valid = owner != null && owner[1].equals(device);
            JSONObject result = new JSONObject();
            switch (request.getString("action")) {
                case "boot":
                    result.put("authenticated", valid);
                    if (valid) result.put("session", session(request.getString("session"), owner));
                    break;
                case "refresh":
                    if (!valid) {
                        status = 403;
                        answer.put("code", "session_revoked").put("message", "Sua sessão foi encerrada. Entre novamente.");
                    } else {
                        result.put("session", session(request.getString("session"), owner));
                    }
                    break;
                case "login":
                    String account = data.optString("id") + "/" + data.optString("user");
                    if (!data.optString("pass").equals(passwords.get(account))) {
                        status = 403;
                        answer.put("code", "invalid_credentials").put("message", "Login ou senha inválidos.");
                    } else {
                        String token = UUID.randomUUID().toString();
                        sessions.put(token, new String[]{account, device});
                        result.put("session", session(token, sessions.get(token)));
                    }
                    break;
                case "preview":
                    JSONObject brand = brands.get(data.optString("id"));
                    result = brand == null ? result : brand;
                    break;
                default:
                    status = 400;
                    answer.put("code", "unknown_action").put("message", "Ação desconhecida.");
            }
            answer.put("ok", status == 200);
            if (status == 200) answer.put("result", result);
        } catch (Exception malformed) {
            status = 400;
            answer = new JSONObject(Map.of("ok", false, "code", "bad_request", "message", "Pedido inválido."));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JSONObject session(String token, String[] owner) throws Exception {
        return new JSONObject().put("token", token).put("account", owner[0]);
    }
}
