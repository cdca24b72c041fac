/*
 * Runs the gate against a loopback PanelStandIn holding one account: id "1", user "ana", password
 * "segredo". It checks sign-in, refusal, boot with a kept session or an unreachable panel,
 * branding images and periodic revalidation. The helpers read the gate only through its window:
 * fields and buttons in layout order, the message line, and the HTML last loaded into each
 * WebView. The gate counts as open once no EditText is left in the window.
 */
package com.velderel.prime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PanelStandIn;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SharedPanelGateTest {
    private PanelStandIn panel;

    @Before
    public void panel() throws Exception {
        panel = PanelStandIn.start();
        panel.addAccount("1", "ana", "segredo");
        // Set after every start because each server listens on a newly chosen free port.
        System.setProperty("prime.panel.origin", panel.origin());
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    private static Activity gate() throws Exception {
        Activity activity = Start.launch();
        // Returns only once the boot check has ended on the login prompt, so each test starts from
        // a settled gate.
        Start.await(() -> Start.message(activity).getText().toString().startsWith("Entre com"));
        return activity;
    }

    private static boolean open(Activity activity) {
        return Start.views(activity, EditText.class).isEmpty();
    }

    private static void fill(Activity activity, String user, String password) {
        List<EditText> fields = Start.views(activity, EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
    }

    private static void signIn(Activity activity) throws Exception {
        fill(activity, "ana", "segredo");
        Start.views(activity, Button.class).get(0).performClick();
        Start.await(() -> open(activity));
    }

    private static String page(WebView view) {
        // Gives an empty string when nothing was loaded, so contains() checks simply fail until
        // content arrives.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static String image(byte[] png) {
        // The exact src attribute, single quotes included, that the page must hold for these
        // bytes; a match shows the served image reached the page unchanged.
        return "src='data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "'";
    }

    @Test
    public void loginOpensTheAppClearsThePasswordAndRemembersThePanel() throws Exception {
        Activity activity = gate();
        // Taken before signing in, since an open gate leaves no EditText to find.
        EditText password = Start.views(activity, EditText.class).get(1);
        signIn(activity);
        assertEquals("", password.getText().toString());
        // The account's panel id, "1", is expected under "provider" in the gate's own preferences
        // file.
        assertEquals("1", activity.getSharedPreferences("nexo_gate_device", Context.MODE_PRIVATE)
                .getString("provider", null));
    }

    @Test
    public void refusedOrIncompleteLoginKeepsTheGate() throws Exception {
        Activity activity = gate();
        fill(activity, "ana", "errada");
        EditText password = Start.views(activity, EditText.class).get(1);
        // The keyboard's Done action must submit like the button.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // This text is the panel's own invalid_credentials message, passed through to the message
        // line.
        Start.await(() -> Start.message(activity).getText().toString().equals("Login ou senha inválidos."));
        assertTrue(password.isEnabled());

        password.setText("");
        Start.views(activity, Button.class).get(0).performClick();
        // Read without waiting: an empty field is refused on the spot, before any request is made.
        assertEquals("Preencha Login e Senha.", Start.message(activity).getText().toString());
        assertTrue(password.isEnabled());
        assertFalse(open(activity));
    }

    @Test
    public void bootOpensWithAKeptSessionAndStaysClosedWhenThePanelIsAway() throws Exception {
        signIn(gate());
        // A new launch in the same test finds the session kept by the sign-in above and opens
        // without input.
        Activity restarted = Start.launch();
        Start.await(() -> open(restarted));

        panel.stop();
        Activity away = Start.launch();
        // With the server stopped, the boot call fails to connect and the gate shows the network
        // message, with its fields enabled for a retry.
        Start.await(() -> Start.message(away).getText().toString().startsWith("Não foi possível conectar"));
        assertTrue(Start.views(away, EditText.class).get(0).isEnabled());
    }

    @Test
    public void brandingLoadsTheLogoAndBackgroundTheStandInServes() throws Exception {
        byte[] logo = png(0xffba83ff), background = png(0xff241738);
        panel.addBrand("1", new JSONObject().put("logo", panel.serve("logo.png", logo))
                .put("background", panel.serve("background.png", background)));
        Activity activity = gate();
        // 600 ms of looper time lets delayed branding work run; view 0 holds the background page
        // and view 1 the logo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<WebView> views = Start.views(activity, WebView.class);
        Start.await(() -> page(views.get(0)).contains(image(background))
                && page(views.get(1)).contains(image(logo)));
        assertTrue(page(views.get(0)).contains("object-fit:cover"));
    }

    @Test
    public void brandingSkipsFailedCandidatesAndKeepsTheFallbackLogo() throws Exception {
        byte[] background = png(0xff241738);
        // Every logo candidate fails, one with a 404 and one with a body that is not an image. The
        // first background candidate has an ftp URL, so only the last background is usable.
        panel.addBrand("1", new JSONObject()
                .put("logoCandidates", new JSONArray().put(panel.origin() + "/img/missing.png")
                        .put(panel.serve("text.png", "no image".getBytes())))
                .put("backgroundCandidates", new JSONArray().put("ftp://127.0.0.1/background.png")
                        .put(panel.serve("background.png", background))));
        Activity activity = gate();
        List<WebView> views = Start.views(activity, WebView.class);
        // Read before idling: the logo page present at first must stay, and it already embeds a
        // PNG data URL.
        String fallback = page(views.get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Start.await(() -> page(views.get(0)).contains(image(background)));
        assertEquals(fallback, page(views.get(1)));
        assertTrue(fallback.contains("data:image/png;base64,"));
    }

    @Test
    public void revalidationClosesARevokedSessionButNotAnUnreachablePanel() throws Exception {
        Activity activity = gate();
        signIn(activity);
        panel.revoke("1", "ana");
        // Five minutes of looper time make the gate recheck the session. The revoked token gets
        // the session_revoked answer, so the gate closes with that message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Start.await(() -> !open(activity)
                && Start.message(activity).getText().toString().equals("Sua sessão foi encerrada. Entre novamente."));

        signIn(activity);
        panel.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // With the panel stopped, the real sleep lets the background recheck fail on the network,
        // and the idle delivers that failure, which must leave the gate open.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open(activity));
    }
}
