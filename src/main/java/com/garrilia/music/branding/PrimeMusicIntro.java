/*
 * Shows a full-screen intro at most once while the class stays loaded. The intro is a dark layer
 * with a radial glow and a centred asset image, with IntroSound started alongside it. play()
 * returns early if the intro already ran, the activity is going away or animators are disabled.
 * The overlay is added as extra content and then animated inside a post. It fades out at 7.6 s and
 * is removed at the end of the fade, with a second removal at 8.05 s as a fallback.
 */
package com.garrilia.music.branding;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** One-shot Prime Music intro overlay. */
public final class PrimeMusicIntro {
  /**
   * Set before the image loads, so a missing or undecodable asset still uses up the single
   * showing.
   */
  private static boolean played;

  private PrimeMusicIntro() {}

  public static void play(final Activity activity) {
    if (played || activity.isDestroyed() || activity.isFinishing()
        || !ValueAnimator.areAnimatorsEnabled()) return;
    played = true;

    final Bitmap imageBitmap;
    try (InputStream input = activity.getAssets().open("prime_music_intro.png")) {
      imageBitmap = BitmapFactory.decodeStream(input);
    } catch (IOException err) {
      return;
    }
    if (imageBitmap == null) return;

    final FrameLayout overlay = new FrameLayout(activity);
    // Same opaque colour as the glow's outer gradient stop, so the edges blend into the
    // background.
    overlay.setBackgroundColor(0xFF080610);
    // A clickable layer takes touches, so views beneath it get none while the intro shows.
    overlay.setClickable(true);
    overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    final Glow glow = new Glow(activity);
    // Starts dim and is animated up to full opacity over 1.6 s.
    glow.setAlpha(0.25F);
    overlay.addView(glow, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // Example: 1080x2400 px at density 2.75 gives available 1080, 0.67*1080 = 723.6 rounded to
    // 724, and 360*2.75 = 990, so artSize is 724.
    final int available = Math.min(metrics.widthPixels, metrics.heightPixels);
    final int artSize = Math.min(
        Math.round(available * 0.67F), Math.round(360.0F * metrics.density));
    final ImageView art = new ImageView(activity);
    art.setImageBitmap(imageBitmap);
    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Begins small and faded, then grows to 1.045 over 1.2 s and settles back to 1.0 over 600 ms.
    art.setScaleX(0.87F);
    art.setScaleY(0.87F);
    art.setAlpha(0.70F);
    overlay.addView(art, new FrameLayout.LayoutParams(artSize, artSize, Gravity.CENTER));

    activity.addContentView(overlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    overlay.bringToFront();
    // The sound's detach listener and 8.1 s timeout tie it to the overlay's lifetime, so removing
    // the overlay also stops the sound.
    IntroSound.start(activity, overlay);

    // The parent check lets this run twice; the second run finds no parent and does nothing.
    final Runnable remove = () -> {
      if (overlay.getParent() instanceof ViewGroup) {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
      }
    };
    overlay.post(() -> {
      // If the overlay was detached before this post ran, no animation or removal is scheduled.
      if (!overlay.isAttachedToWindow()) return;
      DecelerateInterpolator punch = new DecelerateInterpolator(1.35F);
      art.animate().alpha(1.0F).scaleX(1.045F).scaleY(1.045F)
          .setInterpolator(punch).setDuration(1200L)
          .withEndAction(() -> art.animate()
              .scaleX(1.0F).scaleY(1.0F).setDuration(600L).start())
          .start();
      glow.animate().alpha(1.0F).setInterpolator(punch).setDuration(1600L).start();
      // The fade starts at 7600 ms and lasts 400 ms, ending near 8000 ms with removal.
      overlay.postDelayed(() -> overlay.animate().alpha(0.0F).setDuration(400L)
          .withEndAction(remove).start(), 7600L);
      // withEndAction does not run when an animation is cancelled, so this removal still happens
      // in that case.
      overlay.postDelayed(remove, 8050L);
    });
  }

  private static final class Glow extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glow(Activity activity) {
      super(activity);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // RadialGradient rejects a radius of zero, so empty sizes keep the previous shader.
      if (width <= 0 || height <= 0) return;
      // Example: at 1080x2400 the centre is (540, 1200) and the radius is 1080*0.61 = 658.8; CLAMP
      // fills everything beyond that radius with the outer colour.
      paint.setShader(new RadialGradient(
          width / 2.0F, height / 2.0F, Math.min(width, height) * 0.61F,
          new int[] {0xFF452070, 0xFF1F0D36, 0xFF080610},
          new float[] {0.0F, 0.48F, 1.0F},
          Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
  }
}
