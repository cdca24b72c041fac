/*
 * Plays a short asset sound next to an overlay view while holding transient audio focus, and
 * routes every way of stopping it through one idempotent close(). start() first closes any earlier
 * session held in the static current. It then requests focus, prepares a MediaPlayer from an
 * asset, and registers lifecycle callbacks, a detach listener and an 8.1 s timeout before it
 * starts playback. Completion, a playback error, focus loss, overlay detach, the timeout, or the
 * owner pausing, stopping or being destroyed all call close(). close() releases the player,
 * abandons focus and clears current if it still points to this session.
 */
package com.garrilia.music.branding;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

/**
 * Low-volume sting played with the intro. Failures close the player and abandon
 * audio focus immediately; they never prevent the animation.
 */
public final class IntroSound
implements Application.ActivityLifecycleCallbacks,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
AudioManager.OnAudioFocusChangeListener,
View.OnAttachStateChangeListener,
Runnable {
    /**
     * Only this activity's pause, stop or destroy ends the sound; lifecycle events from other
     * activities are ignored.
     */
    private final Activity owner;
    private final Application app;
    private final View overlay;
    /**
     * Set in start() and nulled by close(), so release and abandon happen at most once.
     */
    private AudioManager audio;
    private MediaPlayer player;
    /**
     * Becomes true only after registration succeeds, so close() never unregisters callbacks that
     * were never added.
     */
    private boolean registered;
    /**
     * Several listeners can fire for one session; this flag makes every close() after the first
     * return early.
     */
    private boolean closed;
    /**
     * At most one session plays at a time; a newer start() closes the old one before replacing it.
     */
    private static IntroSound current;

    private IntroSound(Activity activity, View overlayView) {
        owner = activity;
        app = activity.getApplication();
        overlay = overlayView;
    }

    public static void start(Activity activity, View overlay) {
        if (current != null) {
            current.close();
        }
        IntroSound session = new IntroSound(activity, overlay);
        current = session;
        try {
            session.audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Without the service, or when focus is refused, the session closes without ever
            // creating a player.
            if (session.audio == null || session.audio.requestAudioFocus(
                    session, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            ) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                session.close();
                return;
            }
            session.player = new MediaPlayer();
            session.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            session.player.setVolume(0.80F, 0.80F);
            session.player.setOnCompletionListener(session);
            session.player.setOnErrorListener(session);
            // openFd needs the asset stored uncompressed; otherwise it throws, and the catch below
            // closes the session.
            final AssetFileDescriptor descriptor =
                    activity.getAssets().openFd("prime_music_impact.wav");
            try {
                session.player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The caller may close the descriptor as soon as setDataSource returns.
                descriptor.close();
            }
            // Synchronous prepare, so any decode failure surfaces here as an exception, before any
            // listeners are registered.
            session.player.prepare();
            session.app.registerActivityLifecycleCallbacks(session);
            session.registered = true;
            overlay.addOnAttachStateChangeListener(session);
            // Stop the sound after 8.1 seconds at the latest.
            overlay.postDelayed(session, 8100L);
            // Playback begins last, so every stop path is already in place when sound starts.
            session.player.start();
        } catch (Exception ignored) {
            session.close();
        }
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Removing a runnable or listener that was never added has no effect, so this is fine
        // after an early failure.
        overlay.removeCallbacks(this);
        overlay.removeOnAttachStateChangeListener(this);
        if (registered) {
            app.unregisterActivityLifecycleCallbacks(this);
            registered = false;
        }
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
                // Player may already be in an invalid state.
            }
            player = null;
        }
        if (audio != null) {
            try {
                audio.abandonAudioFocus(this);
            } catch (RuntimeException ignored) {
            }
            audio = null;
        }
        // Clears the static slot only if no newer session has taken it.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Runs when the 8100 ms timeout posted on the overlay fires.
     */
    @Override public void run() { close(); }

    @Override public void onCompletion(MediaPlayer mp) {
        close();
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        close();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override public void onAudioFocusChange(int focusChange) {
        // Any focus loss stops the sting.
        if (focusChange < 0) {
            close();
        }
    }

    @Override public void onViewAttachedToWindow(View view) {
    }

    @Override public void onViewDetachedFromWindow(View view) {
        close();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityResumed(Activity activity) {}

    @Override public void onActivityPaused(Activity activity) {
        // Cut the sting immediately if the host moves away during the animation.
        if (activity == owner) {
            close();
        }
    }

    /**
     * Stop and destroy repeat the owner check; whichever event comes first closes the session, and
     * the later ones return early.
     */
    @Override public void onActivityStopped(Activity activity) {
        if (activity == owner) {
            close();
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override public void onActivityDestroyed(Activity activity) {
        if (activity == owner) {
            close();
        }
    }

}
