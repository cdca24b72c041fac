/*
 * Checks the intro overlay's timing. With animations scaled to zero, the first launch ends with
 * the gate alone in the content. With normal scale the next launch shows the intro as a second
 * child over the gate, still there 7500 ms after it was laid and gone by 8050 ms, and a later
 * play() adds nothing.
 */
package com.garrilia.music.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PanelStandIn;
import standin.Start;

/** Runs in a process of its own: the intro is shown once per process. */
@RunWith(RobolectricTestRunner.class)
public class PrimeMusicIntroTest {
    @Test
    public void introShowsOnceOverTheGateAndIsGoneAt8050ms() throws Exception {
        PanelStandIn panel = PanelStandIn.start();
        System.setProperty("prime.panel.origin", panel.origin());
        // A zero scale makes animations end at once, so this launch finishes with only the gate
        // laid.
        ValueAnimator.setDurationScale(0);
        ViewGroup content = Start.launch().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        ValueAnimator.setDurationScale(1);
        long laid = SystemClock.uptimeMillis();
        Activity activity = Start.launch();
        content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        ViewGroup intro = (ViewGroup) content.getChildAt(1);
        // The intro's second child must be an ImageView with its image set, and the gate's two
        // fields still sit beneath it.
        assertNotNull(((ImageView) intro.getChildAt(1)).getDrawable());
        assertEquals(2, Start.views(activity, EditText.class).size());

        // The intro's animation frames move the main looper's clock on while it is laid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(laid + 7500 - SystemClock.uptimeMillis()));
        // The clock now stands 7500 ms after laid, because the idle above subtracted what frames
        // had already moved: laid 1000 and now 1300 idle 7200 ms to reach 8500.
        assertEquals(2, content.getChildCount());
        // 550 ms more reaches 8050 ms after laid, by which the intro has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
        assertEquals(1, content.getChildCount());
        // A further play in the same process lays no new intro.
        PrimeMusicIntro.play(activity);
        assertEquals(1, content.getChildCount());
        panel.stop();
    }
}
