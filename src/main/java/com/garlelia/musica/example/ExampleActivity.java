/*
 * Lays the AuthOverlay gate in onCreate right after the base call, so it appears on every creation
 * of this Activity, recreation included.
 */
package com.garlelia.musica.example;

import android.app.Activity;
import android.os.Bundle;

import com.garlelia.musica.AuthOverlay;

/** Does the host app's part: lays the login gate over its content. */
public final class ExampleActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AuthOverlay.show(this);
    }
}
