/*
 * Sends each panel action through call(), which builds the request from the action, its data, the
 * device id and the token of the session kept in SecureStore, posts it, and turns a non-200 status
 * or a false "ok" into a Failure. login() stores the returned session, so later calls carry its
 * token. The origin is read once, when a Backend is built, so the system property must be set
 * before construction to take effect.
 */
package com.velderel.prime.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the reseller panel. Each action is a JSON POST to {origin}/api carrying the action,
 * its data, the device id and the kept session's token; the panel answers {"ok": true,
 * "result": {...}} or refuses with {"ok": false, "code", "message"}. The origin is
 * Config.PANEL_ORIGIN unless the system property "prime.panel.origin" names another.
 */
final class Backend {
    private static final String SESSION = "panel_session";
    private final SecureStore store;
    private final String device;
    private final String origin = System.getProperty("prime.panel.origin", Config.PANEL_ORIGIN);

    /** A refusal from the panel, with its code and message, or a "network" failure. */
    static final class Failure extends Exception {
        /**
         * The panel's own error code, or "network" when the connection itself failed, so callers
         * can tell a refusal from an outage.
         */
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    Backend(SecureStore store, String device) {
        this.store = store;
        this.device = device;
    }

    /** Signs in and keeps the session that the panel returns for later calls. */
    void login(JSONObject credentials) throws Exception {
        // Assumes the login result is a JSON object; any other type throws ClassCastException
        // here. The whole session object is kept, and call() later reads its "token".
        JSONObject result = (JSONObject) call("login", credentials);
        store.write(SESSION, result.getJSONObject("session"));
    }

    Object call(String action, JSONObject data) throws Exception {
        JSONObject session = store.read(SESSION);
        // With nothing kept the session field is JSON null rather than absent, so the key is
        // always sent.
        JSONObject request = new JSONObject().put("action", action).put("data", data)
                .put("device", device)
                .put("session", session == null ? JSONObject.NULL : session.optString("token"));
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        String payload;
        int status;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + "/api").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length counts UTF-8 bytes, not characters: a body holding "ã" counts it as 2, so
            // the declared length matches what is written.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            status = connection.getResponseCode();
            // Statuses of 400 and above deliver their body through the error stream, which can be
            // null; then the payload stays empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            }
            payload = output.toString("UTF-8");
        } catch (IOException unreachable) {
            // Every I/O failure becomes this Failure with a fixed message, whatever the status
            // was. That includes timeouts after 8 s to connect or 15 s between reads.
            throw new Failure("network", "Não foi possível conectar ao painel. Confira sua conexão.");
        } finally {
            // Runs on both paths, so the connection is released even when writing or reading
            // fails.
            if (connection != null) connection.disconnect();
        }
        JSONObject response = new JSONObject(payload);
        // Both a 200 answer with "ok" false and a non-200 answer with "ok" true are refused. The
        // panel's code and message are used when present, else "refused" and a fixed text.
        if (status != HttpURLConnection.HTTP_OK || !response.optBoolean("ok")) {
            throw new Failure(response.optString("code", "refused"),
                    response.optString("message", "O painel recusou o acesso."));
        }
        // Returns whatever "result" holds, of any JSON type, or null when it is absent; callers
        // cast it.
        return response.opt("result");
    }
}
