/*
 * Checks that AuthOverlay.show on a launched Activity leaves one gate with exactly two text
 * fields. With no session on the PanelStandIn server, that gate must settle on the login prompt
 * with both fields enabled.
 */
package com.garlelia.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PanelStandIn;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AuthOverlayTest {
    @Test
    public void showLaysOneGateThatAsksForLoginWhenNotSignedIn() throws Exception {
        PanelStandIn panel = PanelStandIn.start();
        // Set before the launch so the gate's panel calls reach this loopback server.
        System.setProperty("prime.panel.origin", panel.origin());
        Activity activity = Start.launch();
        AuthOverlay.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Start.launch already lays the launcher's gate, so two fields after the extra show() mean
        // no second gate was stacked.
        assertEquals(2, Start.views(activity, EditText.class).size());

        TextView message = Start.message(activity);
        // The boot check answers asynchronously; waiting for the "Verificando" text to change
        // keeps the assertion from racing it.
        Start.await(() -> !message.getText().toString().startsWith("Verificando"));
        assertEquals("Entre com seu Login e Senha.", message.getText().toString());
        for (EditText field : Start.views(activity, EditText.class)) assertTrue(field.isEnabled());
        panel.stop();
    }
}
