/*
 * Draws an animated mascot that either slides back and forth across the view or bobs inside a pale
 * circle, with the figure drawn by BugMascot. onDraw schedules itself again every 50 ms while
 * animation is allowed, the view is shown and part of it is on screen. react changes eye offset
 * and mood and speeds up the bob for 1.2 s; stop ends all drawing.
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

/** Animated bug mascot; walks across the view when walking, otherwise bobs inside a circle. */
final class PurchaseCompanion extends View {
    final boolean walking; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Rect visible = new Rect(); final long started = SystemClock.uptimeMillis();
    /**
     * field sets the eye offset: 3 shifts the eyes by -3, 4 by +3, 0 keeps them level and any
     * other value lowers them by 3; mood starts at 80 and goes to BugMascot.bug.
     */
    boolean stopped; int field, mood = 80; long reactingUntil;

    PurchaseCompanion(Context context, boolean walking) {
        super(context); this.walking = walking;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Animation runs only when system animators are on and power save is off; otherwise onDraw
     * draws a still frame.
     */
    static boolean motion(Context context) {
        return ValueAnimator.areAnimatorsEnabled()
                && !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    void react(int mode, int transitionMood) {
        field = mode; mood = transitionMood;
        reactingUntil = SystemClock.uptimeMillis() + 1200; invalidate();
    }

    void stop() { stopped = true; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (stopped) return;
        // When inactive, time stays 0, amount .5 centres the walker, the bob is 0 and no redraw is
        // scheduled.
        boolean active = motion(getContext()) && isShown() && getWindowVisibility() == VISIBLE;
        float time = active ? (SystemClock.uptimeMillis() - started) / 1000f : 0;
        boolean reacting = active && SystemClock.uptimeMillis() < reactingUntil;
        float orientedLength = walking ? getHeight() : getWidth();
        float orientedBreadth = walking ? getWidth() : getHeight();
        float avatar = Math.min(orientedLength, orientedBreadth);
        // amount follows a cosine from 0 to 1 and back over about 12.6 s (2π / 0.5), so a walking
        // mascot sweeps from the left edge to the right and back; at time 0 it is 0.
        float amount = active ? (float) (.5 - Math.cos(time * .5) * .5) : .5f;
        float x = walking ? (getWidth() - avatar) * amount : (getWidth() - avatar) / 2f;
        float bob = active ? (float) Math.sin(time * (reacting ? 12 : 4))
                * (walking ? 1.2f : reacting ? 1.5f : .4f) : 0;
        canvas.save(); canvas.translate(x, (getHeight() - avatar) / 2f + bob);
        if (!walking) {
            paint.setColor(AppTheme.paint(0xFFE9F2DD));
            canvas.drawCircle(avatar / 2f, avatar / 2f, avatar * .48f, paint);
        }
        // The figure is drawn in a 205-unit space, and (120, 100) lands at the avatar centre; e.g.
        // a 102.5 px avatar scales it by 0.5.
        canvas.translate(avatar / 2f, avatar / 2f); float scale = avatar / 205f;
        canvas.scale(scale, scale); canvas.translate(-120f, -100f);
        float eyeOffsetX = field == 3 ? -3 : field == 4 ? 3 : reacting ? (float) Math.sin(time * 5) * 2 : 0;
        float eyeOffsetY = field == 0 ? 0 : 3;
        BugMascot.bug(canvas, paint, false, mood, 0, eyeOffsetX, eyeOffsetY);
        if (walking && active) {
            // Legs swing ±5 units in opposite directions at about 1.4 Hz (9 rad/s).
            float step = (float) Math.sin(time * 9) * 5;
            BugMascot.stroke(canvas, paint, BugMascot.path(
                    93, 166, 85 + step, 176, 76 + step, 176), 0xFF17392C, 4);
            BugMascot.stroke(canvas, paint, BugMascot.path(
                    129, 166, 137 - step, 176, 145 - step, 176), 0xFF17392C, 4);
        }
        canvas.restore();
        // The loop continues only while some part of the view is on screen; off screen it stops
        // until the view is redrawn.
        if (active && getLocalVisibleRect(visible)) postInvalidateDelayed(50);
    }

}
