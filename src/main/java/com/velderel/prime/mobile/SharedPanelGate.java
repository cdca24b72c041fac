/*
 * Puts a full-screen sign-in overlay on top of an activity and keeps it there until the backend
 * reports an authenticated session, a login succeeds or a trial is granted. The constructor builds
 * the views, persists a device id and asks the backend for "boot" on a two-thread pool. Results
 * always come back to the main thread through a Handler. Typing a provider id triggers a debounced
 * "preview" whose image URLs are downloaded, turned into data URIs and shown in script-less
 * WebViews. A revision counter discards stale previews. When persistent, a five-minute loop calls
 * "refresh" and re-attaches the overlay on non-network failures, and stop() ends all of it for
 * good.
 */
package com.velderel.prime.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SharedPanelGate {
    private final Activity activity;
    private String defaultLogo;
    private final Backend backend;
    private final FrameLayout root;
    private final WebView background;
    private final WebView logo;
    private final TextView title;
    private final EditText provider;
    private final EditText user;
    private final EditText password;
    private final Button submit;
    private final TextView message;
    /**
     * Shared by the boot, login, preview and refresh requests and by the image downloads; views
     * are only touched from tasks posted to main.
     */
    private final ExecutorService tasks = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable approved;
    private final boolean persistent;
    /**
     * Pending debounced preview, kept so the next keystroke can cancel it before it fires.
     */
    private Runnable preview;
    /**
     * True while a boot, login or trial request is in flight; login() and the keyboard action
     * ignore input then.
     */
    private boolean busy;
    private boolean authorized;
    /**
     * Incremented by every scheduleBrand(); preview results tagged with an older value are
     * dropped, so a slow reply for a previous id cannot replace the current images.
     */
    private int revision;
    /**
     * Set once by stop() and never cleared; most entry points return early when it is true.
     */
    private boolean stopped;
    /**
     * Whether root is currently in the activity's content; guards against adding it twice and
     * tells allow() whether there is anything to remove.
     */
    private boolean attached;

    /**
     * Set by allowTrial(); makes allow() skip paidAccess() and revalidate() skip the refresh call.
     */
    private boolean trialActive;

    public SharedPanelGate(Activity activity, String name, Runnable approved, boolean persistent) {
        this.activity = activity;
        this.approved = approved;
        this.persistent = persistent;
        SharedPreferences deviceState = activity.getSharedPreferences("nexo_gate_device", Context.MODE_PRIVATE);
        String device = deviceState.getString("id", "");
        // Only exactly 32 lowercase hex characters pass, which is what a UUID without hyphens
        // gives; commit() writes synchronously so the id is stored before Backend is built.
        if (!device.matches("[a-f0-9]{32}")) {
            device = UUID.randomUUID().toString().replace("-", "");
            deviceState.edit().putString("id", device).commit();
        }
        backend = new Backend(new SecureStore(activity), device);

        root = new FrameLayout(activity);
        root.setBackgroundColor(0xff08090c);
        root.setClickable(true);
        root.setFocusableInTouchMode(true);
        // The background WebView is added first so the 0xd4-alpha shade, about 83% opaque, darkens
        // it beneath the form.
        background = imageView();
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(activity);
        shade.setBackgroundColor(0xd408090c);
        root.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout centre = new LinearLayout(activity);
        centre.setOrientation(LinearLayout.VERTICAL);
        centre.setGravity(Gravity.CENTER);
        // On TV the padding scales with the screen: a 1920 px wide display gives 1920/20 = 96 px,
        // used when that exceeds dp(24).
        int pad = DeviceMode.tv(activity) ? Math.max(dp(24), activity.getResources().getDisplayMetrics().widthPixels / 20) : dp(24);
        int vertical = DeviceMode.tv(activity) ? Math.max(dp(16), activity.getResources().getDisplayMetrics().heightPixels / 20) : dp(16);
        centre.setPadding(pad, vertical, pad, vertical);
        scroll.addView(centre, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Screen width minus both paddings, capped at 440dp; for example 1080 px at density 3
        // gives 1080 − 144 = 936 px, below dp(440) = 1320.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - pad * 2, dp(440));
        centre.addView(panel, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        logo = imageView();
        logo.setContentDescription("Logo da revenda");
        panel.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
        title = text(name, 23);
        panel.addView(title);
        // This field is never added to a layout, yet login() sends its text as the id and
        // scheduleBrand() reads it; it starts as "1".
        provider = new EditText(activity);
        provider.setId(View.generateViewId());
        provider.setText("1");
        user = field(panel, "Login", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        user.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        password = field(panel, "Senha", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        submit = new Button(activity); submit.setId(View.generateViewId());
        // Explicit up/down focus links give key navigation the order provider, user, password,
        // submit.
        provider.setNextFocusDownId(user.getId());
        user.setNextFocusUpId(provider.getId());
        user.setNextFocusDownId(password.getId());
        password.setNextFocusUpId(user.getId());
        password.setNextFocusDownId(submit.getId());
        submit.setNextFocusUpId(password.getId());
        submit.setText("Entrar");
        submit.setAllCaps(false);
        // Only an exact match of this name gives the purple tint with dark text; otherwise the
        // unfocused button is red with white text, while the focused state is always pale with
        // dark text.
        boolean musicBrand = name.equals("Nexo Music");
        submit.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}}, new int[]{0xff08090c, musicBrand ? 0xff08090c : 0xffffffff}));submit.setBackgroundTintList(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}}, new int[]{0xffebd5ff, musicBrand ? 0xffba83ff: 0xffff0033}));
        panel.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        TrialAccess.attach(activity, panel, this, submit);
        message = text("", 14); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(message);
        submit.setOnClickListener(v -> login());
        // Returning true consumes every editor action; the busy check stops a second request while
        // one is running.
        password.setOnEditorActionListener((v, id, e) -> { if (!busy) login(); return true; });
        provider.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { scheduleBrand(); }
            public void afterTextChanged(Editable s) {}
        });
        // Needed because the preset "1" was written before the watcher was registered, so no text
        // change fired for it.
        scheduleBrand();
        attach();
        // The form stays disabled until boot answers; both the success and failure branches
        // re-enable it or leave the overlay.
        setBusy(true);
        message.setText("Verificando seu acesso…");
        tasks.submit(() -> {
            try {
                // The reply must be a JSONObject; anything else throws and lands in the catch
                // branch.
                JSONObject state = (JSONObject) backend.call("boot", new JSONObject());
                if (state.optBoolean("authenticated")) {
                    // Throws when an authenticated reply has no "session" object, so such a reply
                    // shows an error instead of granting access.
                    state.getJSONObject("session");
                    main.post(this::allow);
                } else {
                    main.post(() -> { setBusy(false); provider.requestFocus(); message.setText("Entre com seu Login e Senha."); TrialAccess.resume(activity, this); });
                }
            } catch (Exception error) {
                main.post(() -> {
                    setBusy(false);
                    message.setText(error.getMessage() == null ? "Não foi possível verificar o acesso." : error.getMessage());
                    TrialAccess.resume(activity, this);
                });
            }
        });
        // The first revalidation runs five minutes (300000 ms) after construction; each run
        // schedules the next one.
        if (persistent) main.postDelayed(this::revalidate, 300000);
    }

    /**
     * Truncates toward zero: 24 at density 2.75 is 66 px.
     */
    int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density); }
    TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xffffffff);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(5), dp(6), dp(5), dp(6));
        return view;
    }
    /**
     * Adds a label above the field as well as the hint; the generated id lets the constructor wire
     * the focus links.
     */
    EditText field(LinearLayout panel, String hint, int inputType) {
        TextView label = text(hint, 14);
        label.setGravity(Gravity.START);
        panel.addView(label);
        EditText field = new EditText(activity);
        field.setId(View.generateViewId());
        field.setSingleLine(true);
        field.setTextColor(0xffffffff);
        field.setHintTextColor(0xffa6adba);
        field.setHint(hint);
        field.setTextSize(17);
        field.setInputType(inputType);
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setBackgroundTintList(ColorStateList.valueOf(0xffa6adba));
        panel.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        return field;
    }

    /**
     * addContentView layers root over the existing content; bringToFront and requestFocus make it
     * receive touches and keys first.
     */
    void attach() {
        if (stopped || activity.isFinishing() || activity.isDestroyed() || attached) return;
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        attached = true;
        root.bringToFront();
        root.requestFocus();
    }
    void setBusy(boolean value) {
        if (stopped) return;
        busy = value;
        submit.setEnabled(!value); provider.setEnabled(!value); user.setEnabled(!value); password.setEnabled(!value);
        submit.setText(value ? "Aguarde…" : "Entrar");
    }
    /**
     * Username and id are trimmed but the password is not, so leading or trailing spaces in it are
     * sent.
     */
    void login() {
        if (busy || stopped) return;
        String server = provider.getText().toString().trim(), username = user.getText().toString().trim(), secret = password.getText().toString();
        if (server.isEmpty() || username.isEmpty() || secret.isEmpty()) { message.setText("Preencha Login e Senha."); return; }
        setBusy(true); message.setText("Validando no painel…");
        tasks.submit(() -> {
            try {
                // The provider id is stored only after this call returns without throwing.
                backend.login(new JSONObject().put("id", server).put("user", username).put("pass", secret).put("remember", true));
                activity.getSharedPreferences("nexo_gate_device", Context.MODE_PRIVATE).edit().putString("provider", server).apply();
                main.post(this::allow);
            } catch (Exception error) {
                main.post(() -> { setBusy(false); message.setText(error.getMessage() == null ? "Não foi possível entrar. Confira sua conexão." : error.getMessage()); });
            }
        });
    }
    /**
     * Each call cancels any pending preview, bumps the revision, and at once shows the app icon
     * and a blank background.
     */
    void scheduleBrand() {
        if (preview != null) main.removeCallbacks(preview); final int current = ++revision;
        fallbackLogo();
        background.loadUrl("about:blank");
        String server = provider.getText().toString().trim();
        // Only 1 to 10 digits with no leading zero continue: "1" and "1234567890" pass, while "",
        // "0" and "01" stop here with the defaults shown.
        if (!server.matches("[1-9][0-9]{0,9}")) return;
        preview = () -> { if (stopped) return; tasks.submit(() -> {
            try { JSONObject brand = (JSONObject) backend.call("preview", new JSONObject().put("id", server)); if (current == revision) brand(brand, current); } catch (Exception ignored) {}
        }); };
        // The 600 ms delay means only the last of several quick keystrokes reaches the backend.
        main.postDelayed(preview, 600);
    }

    /**
     * Uses the current revision, so the result is applied unless scheduleBrand() runs before the
     * downloads finish; the downloads run on the calling thread.
     */
    void brand(JSONObject brand) {
        brand(brand, revision);
    }

    void brand(JSONObject brand, final int current) {
        if (brand == null || stopped || current != revision) return;
        for (String kind : new String[]{"logo", "background"}) {
            // Prefers the candidate arrays; without one, a single-element array of the plain
            // "logo" or "background" string is used, and a missing value becomes "", which
            // download() rejects.
            JSONArray values = brand.optJSONArray(kind.equals("logo") ? "logoCandidates" : "backgroundCandidates");
            if (values == null) values = new JSONArray().put(brand.optString(kind));
            // At most six candidates per kind are tried in order; the first that downloads is
            // shown and break moves on to the next kind.
            for (int i = 0; i < values.length() && i < 6; i++) {
                if (stopped || current != revision) return;
                String url = download(values.optString(i));
                if (url == null) continue;
                final boolean logoImage = kind.equals("logo");
                // The logo is fitted whole ("contain"); the background fills the view and is
                // cropped ("cover").
                main.post(() -> { if (!stopped && current == revision) renderImage(logoImage ? logo : background, url, !logoImage); });
                break;
            }
        }
    }

    /**
     * The app icon is drawn once into a 160×160 PNG data URI and cached in defaultLogo; later
     * calls reuse it, and any failure just blanks the logo.
     */
    void fallbackLogo() {
        try {
            if (defaultLogo == null) {
                Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
                Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, 160, 160);
                icon.draw(canvas);
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded);
                bitmap.recycle();
                defaultLogo = "data:image/png;base64," + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
            }
            renderImage(logo, defaultLogo, false);
        } catch (Exception ignored) {
            logo.loadUrl("about:blank");
        }
    }

    /**
     * Clears the password, hides the keyboard, detaches the overlay and runs the approved
     * callback; a non-persistent gate then stops itself, which also ends revalidation.
     */
    void allow() {
        if (stopped || activity.isDestroyed()) return;
        if (!trialActive) TrialAccess.paidAccess(); authorized = true; password.setText("");
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(password.getWindowToken(), 0);
        if (attached) { ((ViewGroup) root.getParent()).removeView(root); attached = false; }
        setBusy(false); approved.run(); if (!persistent) stop();
    }
    void revalidate() {
        if (stopped) return;
        // A finishing activity ends the gate instead of scheduling more checks.
        if (activity.isFinishing() || activity.isDestroyed()) {
            stop();
            return;
        }
        if (!trialActive && authorized) tasks.submit(() -> {
            // A Backend.Failure with code "network" keeps the session; any other error clears
            // authorized and re-attaches the overlay with the error message.
            try { backend.call("refresh", new JSONObject()); }
            catch (Exception error) { if (!(error instanceof Backend.Failure) || !((Backend.Failure) error).code.equals("network")) { authorized = false; main.post(() -> { attach(); setBusy(false); message.setText(error.getMessage() == null ? "Entre novamente para continuar." : error.getMessage()); }); } }
        });
        // Reposted on every run, whether or not a refresh was sent, until stop() removes it.
        main.postDelayed(this::revalidate, 300000);
    }
    public void stop() {
        // Removing all callbacks drops the pending preview and revalidation; the WebView teardown
        // is posted afterwards so that step survives the removal.
        if (stopped) return; stopped = true; main.removeCallbacksAndMessages(null);
        main.post(() -> { logo.destroy(); background.destroy(); });
        // shutdownNow interrupts running requests and rejects new submissions to the pool.
        tasks.shutdownNow();
    }

    /**
     * Re-enables the form after beginTrial() when no trial is granted.
     */
    void abortTrial() {
        if (stopped)
            return;
        setBusy(false);
        message.setText("Entre com seu Login e Senha.");
    }

    /**
     * Clearing the id and calling scheduleBrand() bumps the revision, which cancels any pending
     * preview and restores the default images; trialActive is set before allow() so paidAccess()
     * is skipped.
     */
    boolean allowTrial() {
        if (stopped)
            return false;
        trialActive = true;
        provider.setText("");
        user.setText("");
        scheduleBrand();
        allow();
        return true;
    }

    /**
     * Refuses while another request is in flight; after a true return the form stays disabled
     * until abortTrial() or allowTrial() runs.
     */
    boolean beginTrial() {
        if (stopped || busy)
            return false;
        setBusy(true);
        message.setText("Solicitando acesso de teste…");
        return true;
    }

    /**
     * WebViews serve only as image surfaces: no JavaScript, file or content access, and they are
     * skipped by focus and accessibility.
     */
    WebView imageView() {
        WebView view = new WebView(activity);
        view.setBackgroundColor(0);
        view.getSettings().setJavaScriptEnabled(false);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    void renderImage(WebView view, String encoded, boolean cover) {
        String style = cover ? "cover" : "contain";
        // The Content-Security-Policy allows only data: images and inline styles, so the page can
        // display only the embedded URI.
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'\">"
                + "</head><body style='margin:0;background:transparent'><img "
                + "style='width:100%;height:100%;object-fit:" + style
                + "' src='" + encoded + "'></body></html>";
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Returns a data URI or null on every failure: only http/https without user info, 4 s connect
     * and 5 s read timeouts, redirects not followed so any 3xx yields null, and a 4 MiB cap.
     */
    String download(String source) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(source);
            if (!Arrays.asList("https", "http").contains(url.getProtocol())
                    || url.getUserInfo() != null) {
                return null;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before writing: 4,190,000 bytes held plus an 8,192-byte chunk
                    // exceeds 4,194,304, so the image is rejected.
                    if (output.size() + read > 4 * 1024 * 1024) {
                        return null;
                    }
                    output.write(chunk, 0, read);
                }
            }

            // Read only the image bounds to detect the type; non-bitmaps must be SVG
            byte[] bytes = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            bounds.inSampleSize = 1;
            // Doubles until both sides fit 1920×1080: 4000×3000 ends at 4, giving 1000×750.
            while (bounds.outWidth / bounds.inSampleSize > 1920 || bounds.outHeight / bounds.inSampleSize > 1080) {
                bounds.inSampleSize *= 2;
            }
            bounds.inJustDecodeBounds = false;

            String contentType;
            // Bytes the decoder cannot size are kept only if their first 2048 bytes contain
            // "<svg"; decodable images with no reported type are labelled PNG.
            if (bounds.outWidth < 1) {
                String head = new String(bytes, 0, Math.min(bytes.length, 2048), "UTF-8");
                if (!head.contains("<svg")) {
                    return null;
                }
                contentType = "image/svg+xml";
            } else {
                contentType = bounds.outMimeType == null ? "image/png" : bounds.outMimeType;
            }
            // The downloaded bytes are encoded unchanged.
            return "data:" + contentType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);

        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
