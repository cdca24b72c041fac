/*
 * Tests the free-trial button and the trial session kept in SecureStore under
 * "prime_music_trial_session". Both servers are reached through system properties set before each
 * launch. The tests read trial.requests to see the action sent: "issue" for a tap, and "resume" at
 * boot when a trial session is kept. After each refusal the kept session must be gone and the gate
 * must still ask for login.
 */
package com.velderel.prime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PanelStandIn;
import standin.Start;
import standin.TrialStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrialAccessTest {
    private PanelStandIn panel;
    private TrialStandIn trial;

    @Before
    public void standIns() throws Exception {
        panel = PanelStandIn.start();
        trial = TrialStandIn.start();
        System.setProperty("prime.panel.origin", panel.origin());
        System.setProperty("prime.trial.url", trial.url());
    }

    @After
    public void stopStandIns() {
        panel.stop();
        trial.stop();
    }

    private static String message(Activity activity) {
        return Start.message(activity).getText().toString();
    }

    private static SecureStore store() {
        // Opens the same preferences file the app uses, on the application context, so tests can
        // plant or inspect the kept trial session.
        return new SecureStore(RuntimeEnvironment.getApplication());
    }

    /** Taps the trial button, which waits for the request, and returns the dialog that follows. */
    private static ShadowAlertDialog tap(Button button) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        // Checked right after the click: the busy label and disabled state show the request runs
        // off the main thread while the button waits.
        assertEquals("Gerando seu teste…", button.getText().toString());
        assertFalse(button.isEnabled());
        // Waits for a dialog other than the one present before the tap, since an older dialog
        // would otherwise match at once.
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void trialButtonIsRefusedOrUnreachableAndGivesTheButtonBack() throws Exception {
        Activity activity = Start.launch();
        Start.await(() -> message(activity).equals("Entre com seu Login e Senha."));
        // Written after the gate settled, so boot never saw it; the refused tap must drop it.
        store().write("prime_music_trial_session",
                new JSONObject().put("username", "pm_0123456789abcdef").put("password", "0123456789abcdef01234567"));
        // Button 1 in layout order is the trial button; button 0 is sign-in.
        Button button = Start.views(activity, Button.class).get(1);

        ShadowAlertDialog refused = tap(button);
        assertEquals("Teste grátis", refused.getTitle().toString());
        assertEquals("O teste deste aparelho já foi utilizado ou expirou. Entre com seu Provedor, Login e Senha.",
                refused.getMessage().toString());
        assertEquals("Teste grátis por 3 horas", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals("Entre com seu Login e Senha.", message(activity));
        assertFalse(Start.views(activity, EditText.class).isEmpty());
        assertNull(store().read("prime_music_trial_session"));
        assertEquals("issue", trial.requests.get(0).getString("action"));

        // With the trial server stopped, the next tap fails to connect and gets the connection
        // message instead.
        trial.stop();
        assertEquals("Não foi possível gerar o teste agora. Confira sua conexão e tente novamente.",
                tap(button).getMessage().toString());
    }

    @Test
    public void trialButtonWaitsForTheBootCheck() throws Exception {
        // This socket accepts connections into its backlog but never answers, so the gate's boot
        // check stays pending for the whole test.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("prime.panel.origin", "http://127.0.0.1:" + silent.getLocalPort());
            Activity activity = Start.launch();
            Start.views(activity, Button.class).get(1).performClick();
            // While the check is pending, the tap is turned away with a toast and no trial request
            // is sent.
            assertEquals("Aguarde a verificação de acesso.", ShadowToast.getTextOfLatestToast());
            assertTrue(trial.requests.isEmpty());
        }
    }

    @Test
    public void bootResumesAKeptTrialSessionAndDropsItWhenRefused() throws Exception {
        // Written before launch, so boot finds it and sends "resume" with these credentials.
        store().write("prime_music_trial_session",
                new JSONObject().put("username", "pm_0123456789abcdef").put("password", "0123456789abcdef01234567"));
        Activity activity = Start.launch();
        Start.await(() -> message(activity).equals("Entre com seu Login e Senha.") && !trial.requests.isEmpty());
        JSONObject request = trial.requests.get(0);
        assertEquals("resume", request.getString("action"));
        assertEquals("pm_0123456789abcdef", request.getString("username"));
        assertEquals("0123456789abcdef01234567", request.getString("password"));
        // Refused at boot, the kept session is dropped quietly, without any dialog.
        assertNull(store().read("prime_music_trial_session"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
