/*
 * Drives IntroSound's sting through its lifecycle. With transient, duck-allowed focus it starts a
 * MediaPlayer, and that player reaches END when the Activity pauses or when the overlay view it
 * was started for leaves the window, with its focus listener abandoned. A refused focus request
 * must create no player at all.
 */
package com.garrilia.music.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import standin.PanelStandIn;
import standin.Start;

/** Runs in a process of its own, so the first gate plays the intro and its sting. */
@RunWith(RobolectricTestRunner.class)
public class IntroSoundTest {
    @Test
    public void stingPlaysWithFocusAndClosesOnPauseAndWhenTheOverlayGoes() throws Exception {
        PanelStandIn panel = PanelStandIn.start();
        System.setProperty("prime.panel.origin", panel.origin());
        // prime_music_impact.wav lasts 600 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Every player created is recorded in order, so players.get(0) is the sting played during
        // launch and each later start adds one.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity activity = Start.launch();
        // The intro's animation frames move the clock on past the sting's end.
        assertEquals(State.END, players.get(0).getState());

        // A bare view added to the content gives IntroSound an attached overlay whose removal the
        // test controls.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = new View(activity);
        content.addView(overlay);
        IntroSound.start(activity, overlay);
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The focus request must be transient and allow other audio to duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(State.STARTED, players.get(1).getState());
        // Runs the Activity's onPause, the first of the two events that close the sting.
        new Instrumentation().callActivityOnPause(activity);
        assertEquals(State.END, players.get(1).getState());
        // The listener abandoned on close must be the very one the focus request used.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());

        IntroSound.start(activity, overlay);
        assertEquals(State.STARTED, players.get(2).getState());
        // Removing the view detaches it, the second event that closes the sting.
        content.removeView(overlay);
        assertEquals(State.END, players.get(2).getState());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        IntroSound.start(activity, overlay);
        // Idling first lets any work posted by the refused start run before the count.
        shadowOf(Looper.getMainLooper()).idle();
        // Three players: the launch sting and the two started above; the refused request added
        // none.
        assertEquals(3, players.size());
        panel.stop();
    }
}
