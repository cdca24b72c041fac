/*
 * Stand-in for the trial server, a licence server that can't be had here: a small HTTP server on
 * loopback that always refuses. It checks each request's form (JSON; action "issue", or "resume"
 * with username and password; device and claim as 64 lowercase hex characters) and answers a
 * well-formed one with 409 and a malformed one with 400. It never grants a trial.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class TrialStandIn {
    private final HttpServer server;
    /** Every well-formed request received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private TrialStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public static TrialStandIn start() throws IOException {
        return new TrialStandIn();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/prime_music_trial.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        int status = 400;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = request.optString("action");
            boolean credentials = request.opt("username") instanceof String
                    && request.opt("password") instanceof String;
            if ((action.equals("issue") || action.equals("resume") && credentials)
                    && request.optString("device").matches("[a-f0-9]{64}")
                    && request.optString("claim").matches("[a-f0-9]{64}")) {
                requests.add(request);
                status = 409;
            }
        } catch (Exception malformed) {
            // Not JSON: the 400 stands.
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
