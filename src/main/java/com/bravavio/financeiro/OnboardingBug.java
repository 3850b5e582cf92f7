/*
 * Draws a looping mascot on a flat disc and redraws itself every 50 ms while animation can run and
 * the view is on screen. The time `t` counts from construction. A celebrating instance hops in 2.2
 * s cycles with orbiting dots. Otherwise `write()` opens a 1300 ms window in which the motion
 * speeds up.
 */
package com.bravavio.financeiro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

/** Looping bug-mascot animation: a hop when celebrating, otherwise the "writing" motion. */
final class OnboardingBug extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final boolean celebrate;
    /**
     * Reused on every frame as the output rectangle for `getLocalVisibleRect`, so `onDraw`
     * allocates no rectangle.
     */
    final Rect visible = new Rect();

    OnboardingBug(Context context, boolean celebration) {
        super(context);
        celebrate = celebration;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    final long started = SystemClock.uptimeMillis();
    long writingUntil;
    /**
     * Each call sets the window to end 1300 ms from now instead of adding to it. `invalidate()`
     * restarts drawing if the loop had stopped.
     */
    void write() { writingUntil = SystemClock.uptimeMillis() + 1300; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // When any condition fails, `t` is frozen at 0 and no redraw is posted. The loop then
        // stays idle until something else invalidates the view.
        boolean running = ValueAnimator.areAnimatorsEnabled()
                && (power == null || !power.isPowerSaveMode()) && isShown()
                && getWindowVisibility() == VISIBLE && getLocalVisibleRect(visible);
        long now = SystemClock.uptimeMillis();
        float t = running ? (now - started) / 1000f : 0;
        float size = Math.min(getWidth(), getHeight());
        boolean writing = running && now < writingUntil;
        // A hop fills the first 1.25 s of each 2.2 s cycle. `|sin|` over a full turn gives two
        // bumps of up to 13 units. For example, cycle 0.3125 gives sin(π/2) = 1, a 13-unit rise.
        float cycle = t % 2.2f;
        float hop = celebrate && running && cycle < 1.25f
                ? (float) Math.abs(Math.sin(cycle / 1.25f * Math.PI * 2)) * 13f : 0f;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        // Flat background disc behind the mascot.
        paint.setColor(AppTheme.paint(0xFFE4EFD6));
        canvas.drawCircle(0, 0, size * .46f, paint);
        // Maps a 212-unit drawing square onto the smaller side and centres drawing point (120,
        // 100). For example, size 424 scales by 2.
        canvas.scale(size / 212f, size / 212f);
        canvas.translate(-120, -100);
        if (celebrate) {
            paint.setColor(AppTheme.paint(0x2287A38A));
            // The shadow is drawn before the hop translation, so it stays on the ground while the
            // mascot rises.
            canvas.drawOval(79, 177, 145, 183, paint);
            canvas.save();
            canvas.translate(0, -hop);
            canvas.rotate((float) Math.sin(t * 5) * 2f, 110, 165);
            BugMascot.bug(canvas, paint, false, 100, 0);
            canvas.restore();
            // Four dots a quarter turn apart orbit an 82×64 ellipse around (112, 98), and only
            // during a hop.
            if (running && hop > 0) for (int i = 0; i < 4; i++) {
                double a = t * 1.5f + i * 1.57f;
                float x = 112 + (float) Math.cos(a) * 82, y = 98 + (float) Math.sin(a) * 64;
                paint.setColor(AppTheme.paint(i % 2 == 0 ? 0xFF6FBF6D : 0xFFD5B55E));
                canvas.drawCircle(x, y, 2.6f, paint);
            }
        } else {
            // The phase advances 12 per second while writing and 1.5 otherwise.
            float phase = writing ? t * 12 : t * 1.5f;
            BugMascot.bug(canvas, paint, false, 80, phase, writing ? 3f : 1f, 4f, 0f, true);
        }
        canvas.restore();
        if (running) postInvalidateDelayed(50);
    }
}
