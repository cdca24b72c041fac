package com.garlelia.musica;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import com.garrilia.music.branding.PrimeMusicIntro;
import com.velderel.prime.mobile.SharedPanelGate;

/**
 * Show the standard gate overlay over an Activity. Idempotent — if a gate is
 * still alive for this Activity it does nothing.
 */
public final class AuthOverlay {

    private static final WeakHashMap<Activity, WeakReference<SharedPanelGate>> gates =
            new WeakHashMap<>();

    public static void show(final Activity activity) {
        // Work runs on a later UI message, so the finishing state is rechecked there.
        activity.runOnUiThread(() -> activity.getWindow().getDecorView().post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // An entry counts only while its weak reference resolves; once it is cleared, a new
            // gate is created.
            if (gates.containsKey(activity) && gates.get(activity).get() != null) {
                return; // already attached
            }
            SharedPanelGate gate = new SharedPanelGate(activity, "Nexo Music",
                    () -> {},
                    true);
            gates.put(activity, new WeakReference<>(gate));
            PrimeMusicIntro.play(activity);
        }));
    }

    public static void markDismissed() {}
}
