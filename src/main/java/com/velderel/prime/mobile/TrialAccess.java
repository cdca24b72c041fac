/*
 * Offers a three-hour free trial from a login panel. A button or a silent renewal starts a
 * background POST to a trial server, which issues or renews credentials, and a Lease then enforces
 * the end time on the main thread. requestTrial is the shared path for both the click wired in
 * attach and the renewal in resume, which reads credentials saved in SecureStore. The single
 * static lease is replaced in the UI-thread callback and cleared on expiry or by paidAccess.
 * Deadlines use SystemClock.elapsedRealtime, so changing the wall clock neither extends nor
 * shortens a trial.
 */
package com.velderel.prime.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

final class TrialAccess {
    private static final String TRIAL_URL = "https://trial.example/api/prime_music_trial.php";
    private static final String SESSION = "prime_music_trial_session";
    private static final String TRIAL_LABEL = "Teste grátis por 3 horas";
    /**
     * Lease checks are posted to the main looper, so expiry handling runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The one active lease, or null when no trial runs; every replacement closes the previous one
     * first.
     */
    private static Lease lease;

    /**
     * expired marks failures (HTTP 409 or 410) where the stored session should be deleted rather
     * than kept for a retry.
     */
    private static final class TrialUnavailable extends Exception {
        final boolean expired;
        TrialUnavailable(String message, boolean expired) { super(message); this.expired = expired; }
    }

    /**
     * deadline is on the elapsedRealtime clock, so it is compared directly with
     * SystemClock.elapsedRealtime.
     */
    private static final class Trial {
        final JSONObject credentials;
        final long deadline;

        Trial(JSONObject credentials, long deadline) {
            this.credentials = credentials;
            this.deadline = deadline;
        }
    }

    /**
     * Builds a rounded button in code; secondary buttons get smaller non-bold text and a
     * transparent fill and border when not focused.
     */
    private static Button button(Activity activity, String text, boolean secondary) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(secondary ? 13 : 15);
        button.setTypeface(Typeface.DEFAULT, secondary ? Typeface.NORMAL : Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        // State lists match first to last, so disabled wins over focused, and the empty set is the
        // default; the three text colors line up with these states index for index.
        int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_focused}, {}};
        button.setTextColor(new ColorStateList(states, new int[]{
                0xff8f88a8, 0xff120c23, 0xfff0eaff}));
        StateListDrawable fill = new StateListDrawable();
        // No fill is given for the disabled state, so a disabled button shows the focused or
        // default shape and only its text color changes.
        fill.addState(states[1], shape(activity, 0xffd3bcff, 0xffd3bcff));
        fill.addState(states[2], shape(
                activity, secondary ? 0 : 0xff241738,
                secondary ? 0 : 0xff8060ae));
        // Clearing the tint list keeps a theme tint from recoloring the custom background.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x36ccb3ff), fill, null));
        return button;
    }

    private static GradientDrawable shape(Activity activity, int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, 12));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    /**
     * Converts dp to pixels, e.g. 8 dp at density 2.75 gives round(22.0) = 22 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * On resume, a live lease is only rebound to this activity when the gate allows it; otherwise
     * a stored session is renewed with a null button, so no toasts or dialogs appear.
     */
    static void resume(Activity activity, SharedPanelGate gate) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // remaining() > 0 skips a lease whose deadline passed before its run callback fired.
        if (lease != null && lease.remaining() > 0) {
            if (gate.allowTrial()) lease.bind(activity);
            return;
        }

        /* Renews a stored trial session, if one exists. */
        try {
            JSONObject session = new SecureStore(activity.getApplicationContext())
                    .read(SESSION);
            // Nothing is requested unless both stored credential fields are present.
            if (session == null || !session.has("username")
                    || !session.has("password")) return;
            requestTrial(activity, gate, null, session);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels the pending expiry check and lifecycle callbacks, so the trial can no longer end the
     * task.
     */
    static void paidAccess() {
        if (lease == null) return;
        lease.close();
        lease = null;
    }

    /**
     * A null button marks the silent renewal path and suppresses all UI feedback; a null session
     * sends a fresh issue request instead of a resume.
     */
    private static void requestTrial(Activity activity, SharedPanelGate gate,
                                     Button button, JSONObject session) {
        // The gate must accept the start before any network work; a refused click only gets a
        // toast.
        if (!gate.beginTrial()) {
            if (button != null) Toast.makeText(
                    activity, "Aguarde a verificação de acesso.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (button != null) {
            button.setEnabled(false);
            button.setText("Gerando seu teste…");
        }
        // Only the application context is handed to the worker thread for settings and storage
        // access.
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            Trial trial = null;
            // This default stays for every failure other than TrialUnavailable, such as I/O or
            // JSON errors.
            String message = "Não foi possível gerar o teste agora. Confira sua conexão e tente novamente.";
            try {
                String claim = deviceClaim(app);
                String androidId = Settings.Secure.getString(
                        app.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Falls back to the random claim when ANDROID_ID is missing or empty, so a device
                // hash can still be built.
                if (androidId == null || androidId.isEmpty()) androidId = claim;
                // The device value sent is the SHA-256 of a fixed prefix plus the id, as 64 hex
                // characters.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                String device = hex(digest.digest(("com.garrilia.automatico:trial:"
                        + androidId).getBytes(StandardCharsets.UTF_8)));
                trial = createTrial(device, claim, session);
                // Saving the credentials lets a later resume renew this same trial.
                new SecureStore(app).write(SESSION, trial.credentials);
            } catch (TrialUnavailable unavailable) {
                message = unavailable.getMessage();
                // Only expired failures delete the stored session; rate limits and outages keep it
                // for the next attempt.
                if (unavailable.expired) {
                    try { new SecureStore(app).remove(SESSION); }
                    catch (Exception ignored) {}
                }
            } catch (Exception ignored) {
            }
            // Final copies so the UI lambda can capture them.
            Trial result = trial;
            String error = message;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (button != null) {
                    button.setText(TRIAL_LABEL);
                    button.setEnabled(true);
                }
                // The trial is dropped if the request failed, if the deadline passed while
                // waiting, or if the gate no longer allows it; abortTrial is called on each of
                // these exits.
                if (result == null || result.deadline <= SystemClock.elapsedRealtime()
                        || !gate.allowTrial()) {
                    gate.abortTrial();
                    // Error dialogs appear only on the button path, so a failed silent renewal
                    // stays quiet.
                    if (button != null) new AlertDialog.Builder(activity)
                            .setTitle("Teste grátis")
                            .setMessage(error)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                // Closing the older lease first keeps its timer and lifecycle callbacks from
                // running beside the new one.
                if (lease != null) lease.close();
                lease = new Lease(activity, result.deadline);
                if (button != null) Toast.makeText(
                        activity, "Teste ativado. Bom proveito!",
                        Toast.LENGTH_SHORT).show();
            });
        }, "PrimeMusicTrial").start();
    }

    /**
     * Returns a per-install random 32-byte claim as 64 lowercase hex characters, creating it on
     * first use; synchronized so concurrent requests in this process cannot create two claims, and
     * a failed synchronous commit throws instead of sending an unsaved claim.
     */
    private static synchronized String deviceClaim(Context context)
            throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(
                "prime_music_trial", Context.MODE_PRIVATE);
        String claim = preferences.getString("claim", "");
        // A stored value that is not exactly 64 lowercase hex characters is replaced with a fresh
        // one.
        if (claim.matches("[a-f0-9]{64}")) return claim;
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        claim = hex(random);
        if (!preferences.edit().putString("claim", claim).commit()) throw new IOException("Preferences");
        return claim;
    }

    /**
     * Two lowercase hex characters per byte, high nibble first; e.g. byte 0xAF masks to 175,
     * giving 'a' (175 >>> 4 = 10) then 'f' (175 & 15 = 15).
     */
    private static String hex(byte[] bytes) {
        char[] chars = "0123456789abcdef".toCharArray();
        char[] value = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int unsigned = bytes[index] & 0xff;
            value[index * 2] = chars[unsigned >>> 4];
            value[index * 2 + 1] = chars[unsigned & 0x0f];
        }
        return new String(value);
    }

    private static Trial createTrial(String device, String claim, JSONObject session)
            throws Exception {
        JSONObject request = new JSONObject().put("device", device).put("claim", claim);
        if (session == null) {
            request.put("action", "issue");
        } else {
            request.put("action", "resume").put("username", session.getString("username"))
                    .put("password", session.getString("password"));
        }
        // Timing starts before the request, so network delay counts against the trial rather than
        // extending it.
        long requested = SystemClock.elapsedRealtime();
        // The system property "prime.trial.url" points the trial server elsewhere.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("prime.trial.url", TRIAL_URL)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx status ends in the unexpected-response
            // IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared, so the body streams without being buffered again.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }

            int status = connection.getResponseCode();
            // 409 and 410 mean this device's trial is used up; expired = true makes the caller
            // delete the stored session.
            if (status == HttpURLConnection.HTTP_CONFLICT
                    || status == HttpURLConnection.HTTP_GONE) {
                throw new TrialUnavailable(
                        "O teste deste aparelho já foi utilizado ou expirou. Entre com seu Provedor, Login e Senha.",
                        true);
            }
            if (status == 429) throw new TrialUnavailable(
                    "Aguarde alguns minutos e tente novamente.", false);
            if (status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == HttpURLConnection.HTTP_UNAVAILABLE) {
                throw new TrialUnavailable(
                        "O teste automático está temporariamente indisponível. Tente novamente em instantes.",
                        false);
            }
            String type = connection.getContentType();
            // Anything but a 200 with a JSON content type becomes a generic failure.
            if (status != HttpURLConnection.HTTP_OK || type == null
                    || !type.startsWith("application/json")) throw new IOException("Unexpected trial response");
            String payload;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Replies over 8192 bytes are rejected before parsing.
                    if (output.size() + read > 8192) throw new IOException("Trial response size");
                    output.write(buffer, 0, read);
                }
                payload = output.toString("UTF-8");
            }
            JSONObject response = new JSONObject(payload);
            String username = response.optString("username");
            String password = response.optString("password");
            long issuedAt = response.optLong("issued_at", 0);
            long expiresAt = response.optLong("expires_at", 0);
            long serverTime = response.optLong("server_time", 0);
            // The reply must be ok, match both credential formats, and describe a window of
            // exactly 10,800 seconds (three hours) that contains server_time.
            if (!response.optBoolean("ok")
                    || !username.matches("pm_[a-f0-9]{16}")
                    || !password.matches("[a-f0-9]{24}") || issuedAt <= 0
                    || serverTime < issuedAt || serverTime >= expiresAt
                    || expiresAt - issuedAt != 10_800) throw new IOException("Invalid trial response");
            JSONObject credentials = new JSONObject()
                    .put("username", username).put("password", password);
            // Remaining time comes from server_time, not the device clock; e.g. issued_at 1000,
            // expires_at 11800, server_time 4600 gives 7,200,000 ms, so the deadline is requested
            // plus two hours.
            long serverRemaining = (expiresAt - serverTime) * 1000L;
            return new Trial(credentials, requested + serverRemaining);
        } finally {
            // Runs on every exit, including a thrown TrialUnavailable.
            connection.disconnect();
        }
    }

    /** Adds the free trial button to the panel, below the submit button in focus order. */
    static void attach(Activity activity, LinearLayout panel, SharedPanelGate gate,
                       Button submit) {
        Button trial = button(activity, TRIAL_LABEL, false);
        submit.setNextFocusDownId(trial.getId());
        trial.setNextFocusUpId(submit.getId());
        // Pointing down-focus at itself makes D-pad navigation stop at the trial button instead of
        // leaving the panel.
        trial.setNextFocusDownId(trial.getId());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
        params.topMargin = dp(activity, 8);
        panel.addView(trial, params);
        // Clicks always take the issue path, with a null session.
        trial.setOnClickListener(view -> requestTrial(activity, gate, trial, null));
    }

    /** Enforces the absolute trial boundary independently of wall-clock changes. */
    private static final class Lease implements Runnable, Application.ActivityLifecycleCallbacks {
        /**
         * The application is held strongly for unregistering and storage, while the activity is
         * weak so an expiring lease does not keep a closed screen alive.
         */
        private final Application app;
        private final long deadline;
        private WeakReference<Activity> activity;

        /**
         * Binding, registration and the first post all happen here, so close must undo both the
         * post and the registration.
         */
        Lease(Activity source, long deadline) {
            this.app = source.getApplication();
            this.deadline = deadline;
            bind(source);
            app.registerActivityLifecycleCallbacks(this);
            // Math.max keeps the delay at least 1 ms even when the deadline has already been
            // reached.
            MAIN.postDelayed(this, Math.max(1, remaining()));
        }

        void bind(Activity source) {
            activity = new WeakReference<>(source);
        }

        long remaining() {
            return deadline - SystemClock.elapsedRealtime();
        }

        void close() {
            MAIN.removeCallbacks(this);
            app.unregisterActivityLifecycleCallbacks(this);
        }

        @Override public void run() {
            // A closed or replaced lease ignores stale posts and callbacks.
            if (lease != this) return;
            long remaining = remaining();
            // Early calls, such as from onActivityResumed, drop the pending post and reschedule
            // for exactly the time left.
            if (remaining > 0) {
                MAIN.removeCallbacks(this);
                MAIN.postDelayed(this, remaining);
                return;
            }
            // On expiry: stop callbacks, clear the static lease, delete the stored session, stop
            // the playback service by class name, then end the last bound activity's task.
            close();
            lease = null;
            try { new SecureStore(app).remove(SESSION); }
            catch (Exception ignored) {}
            try {
                Intent intent = new Intent().setClassName(app,
                        "com.arturo254.opentune.playback.MusicService");
                app.stopService(intent);
            } catch (RuntimeException ignored) {}
            Activity source = activity.get();
            // If the bound activity is gone or finishing, the trial still ends, only without the
            // toast.
            if (source == null || source.isFinishing() || source.isDestroyed()) return;
            Toast.makeText(app, "Seu teste de 3 horas terminou.",
                    Toast.LENGTH_LONG).show();
            source.finishAndRemoveTask();
        }

        /**
         * Every resumed activity rechecks the deadline, so a trial that ran out while the app was
         * in the background ends as soon as it returns.
         */
        @Override public void onActivityResumed(Activity source) { run(); }
        @Override public void onActivityCreated(Activity source, Bundle state) {}
        @Override public void onActivityDestroyed(Activity source) {}
        @Override public void onActivityPaused(Activity source) {}
        @Override public void onActivitySaveInstanceState(Activity source, Bundle out) {}
        @Override public void onActivityStarted(Activity source) {}
        @Override public void onActivityStopped(Activity source) {}
    }
}
