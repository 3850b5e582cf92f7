/*
 * Paints a bug character with Canvas paths in a 240x200 unit space and scales it into one of three
 * layouts picked by the constructor flags: a large hero, a centred badge, or a figure riding a
 * horizontal score track. onDraw picks the layout, decides whether to animate from the animator
 * setting, power-save mode and on-screen visibility, and re-posts itself every 50 ms while
 * animating. Static helpers build paths and strokes, and the bug routine switches wings, halo,
 * smile and prop on score thresholds of 40 and 80. A hero with a visible score under 40 is drawn
 * by sadHero from timed BugMoodMotion frames, which visibility changes and detaching pause.
 */
package com.bravavio.financeiro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

/** Vector-drawn bug mascot, shown as a hero, a badge or riding a score bar. */
public final class BugMascot extends View {
    /**
     * Packed ARGB colours; they go through AppTheme.paint whenever they are set on the paint.
     */
    static final int GREEN = 0xff6fbf6d, CREAM = 0xfff8f7ed, DARK = 0xff17392c;
    /**
     * Fixed at construction; bar wins over hero in onDraw, and hidden draws the bug as score 70
     * with an empty bar.
     */
    final int score; final boolean bar, hidden, hero;
    /**
     * One Paint shared by every helper; helpers that switch to STROKE put it back to FILL, so
     * later fills can rely on FILL.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every frame as the output of getLocalVisibleRect; only the boolean result is used.
     */
    final Rect visibleRect = new Rect();
    /**
     * Supplies the scene frames for sadHero and is paused whenever the sad hero is not drawn
     * animated.
     */
    final BugMoodMotion scenes = new BugMoodMotion();
    /**
     * Time base for onDraw, which counts 700 ms units from here, so sin(time) repeats about every
     * 4.4 s.
     */
    long started = SystemClock.uptimeMillis();

    /**
     * Defaults hero to false, so this form yields a badge or a bar.
     */
    public BugMascot(Context c, int score, boolean bar, boolean hidden) { this(c, score, bar, hidden, false); }
    public BugMascot(Context c, int score, boolean bar, boolean hidden, boolean hero) {
        super(c); this.score = score; this.bar = bar; this.hidden = hidden; this.hero = hero;
        // Kept out of accessibility services; the view exposes no text or actions.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Reads x,y pairs: the first pair is moveTo and each later pair adds a lineTo, so
     * path(95,163,87,175,76,175) gives two segments; an odd count throws when it reads p[i + 1].
     */
    static Path path(float... p) { Path path = new Path(); path.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]); return path; }
    /**
     * Draws the path as a round-capped, round-joined outline; colour and stroke width stay changed
     * afterwards, but the style returns to FILL.
     */
    static void stroke(Canvas c, Paint p, Path path, int color, float width) {
        p.setColor(AppTheme.paint(color)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); c.drawPath(path, p); p.setStyle(Paint.Style.FILL);
    }
    /** Drawn in a 240x200 viewport. */
    static void bug(Canvas c, Paint p, boolean jumping, int score, float bodyTilt) {
        bug(c, p, jumping, score, bodyTilt, 0f, 0f);
    }
    static void bug(Canvas c, Paint p, boolean jumping, int score, float bodyTilt, float eyeOffsetX, float eyeOffsetY) {
        bug(c, p, jumping, score, bodyTilt, eyeOffsetX, eyeOffsetY, 0f);
    }
    /**
     * The shorter overloads fill in zero eye offsets, no blink and reading false.
     */
    static void bug(Canvas c, Paint p, boolean jumping, int score, float bodyTilt, float eyeOffsetX, float eyeOffsetY, float blink) {
        bug(c, p, jumping, score, bodyTilt, eyeOffsetX, eyeOffsetY, blink, false);
    }
    /**
     * Layers are painted back to front: wings, body, legs, antennae, then the head over the
     * antenna stems and the body top, then eyes, smile and the prop in front. Scores of 80 and up
     * add wing outlines, a side arm, antenna rings and a head highlight.
     */
    static void bug(Canvas c, Paint p, boolean jumping, int score, float bodyTilt, float eyeOffsetX, float eyeOffsetY, float blink, boolean reading) {
        // Wings, outlined at high scores.
        p.setColor(AppTheme.paint(0xffeff6e2));
        // Wings appear only when jumping and turn about (65,137) and (153,137); a positive
        // bodyTilt spreads both outward, e.g. tilt 8 gives -43 and 43 degrees.
        if (jumping) for (int side = 0; side < 2; side++) { float pivotX = side == 0 ? 65f : 153f;
            // Each wing saves and restores the canvas so its rotation does not reach the next wing
            // or the body.
            c.save();
            c.rotate(side == 0 ? -35f - bodyTilt : 35f + bodyTilt, pivotX, 137f);
            p.setColor(AppTheme.paint(0xffeff6e2));
            c.drawOval(pivotX - 17f, 105f, pivotX + 17f, 160f, p);
            if (score >= 80) {
                p.setColor(AppTheme.paint(0xff7d9d65));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f);
                c.drawOval(pivotX - 17f, 105f, pivotX + 17f, 160f, p);
                p.setStyle(Paint.Style.FILL);
            }
            c.restore(); }
        Path body = new Path();
        body.moveTo(78f, 129f); body.lineTo(144f, 129f); body.lineTo(144f, 141f);
        // Flat top at y 129 from x 78 to 144; the cubic bottom reaches about y 169.5 at its
        // midpoint.
        body.cubicTo(144f, 179f, 78f, 179f, 78f, 141f); body.close();
        p.setColor(AppTheme.paint(CREAM)); c.drawPath(body, p);
        stroke(c, p, body, DARK, 3.5f);
        stroke(c, p, path(95f, 163f, 87f, 175f, 76f, 175f), DARK, 4f);
        stroke(c, p, path(125f, 163f, 133f, 175f, 144f, 175f), DARK, 4f);
        stroke(c, p, path(111f, 138f, 111f, 160f), 0xffd0dcc0, 2.5f);
        // The arm's control and end points follow bodyTilt; tilt 10 moves them to y 135 and y 117.
        if (score >= 80 && !reading) {
            Path aura = new Path(); aura.moveTo(73f, 140f);
            aura.quadTo(51f, 138f - 0.3f * bodyTilt, 46f, 121f - 0.4f * bodyTilt);
            stroke(c, p, aura, DARK, 3.5f);
        }

        Path antennae = new Path();
        antennae.moveTo(88f, 61f); antennae.quadTo(89f, 39f, 76f, 27f);
        antennae.moveTo(125f, 58f); antennae.quadTo(127f, 36f, 141f, 23f);
        stroke(c, p, antennae, DARK, 3.5f);
        p.setColor(AppTheme.paint(CREAM)); c.drawCircle(75f, 26f, 6f, p); c.drawCircle(142f, 22f, 6f, p);
        if (score >= 80) { p.setStyle(Paint.Style.STROKE); p.setColor(AppTheme.paint(DARK)); p.setStrokeWidth(3f);
            c.drawCircle(75f, 26f, 6f, p); c.drawCircle(142f, 22f, 6f, p); p.setStyle(Paint.Style.FILL); }
        Path head = new Path();
        // The head closes at y 131, below the body top at 129, so filling it after the body hides
        // the body's top edge.
        head.moveTo(58f, 131f); head.cubicTo(39f, 88f, 71f, 54f, 109f, 54f); head.cubicTo(148f, 54f, 178f, 88f, 161f, 131f); head.close();
        p.setColor(AppTheme.paint(CREAM)); c.drawPath(head, p); stroke(c, p, head, DARK, 3.5f);
        if (score >= 80) { Path halo = new Path(); halo.moveTo(67f, 99f); halo.cubicTo(71f, 82f, 82f, 72f, 98f, 69f);
            stroke(c, p, halo, 0xccffffff, 4f); }
        p.setColor(AppTheme.paint(DARK));
        // Eyes flatten as the blink rises and become closed curves near the end.
        float blinkClosed = Math.min(0.92f, blink);
        // Only the eye height shrinks: blink .5 gives halfHeight 5, so each eye is 12 wide and 10
        // tall.
        float widthScale = 1f - blinkClosed, halfHeight = 10f * widthScale;
        // Past .85 the ovals are replaced by upward arcs at the same eye centres.
        if (blink > 0.85f) {
            Path curves = new Path();
            curves.moveTo(eyeOffsetX + 85f, eyeOffsetY + 107f);
            curves.quadTo(eyeOffsetX + 92f, eyeOffsetY + 101f, eyeOffsetX + 99f, eyeOffsetY + 107f);
            curves.moveTo(eyeOffsetX + 119f, eyeOffsetY + 103f);
            curves.quadTo(eyeOffsetX + 126f, eyeOffsetY + 97f, eyeOffsetX + 133f, eyeOffsetY + 103f);
            stroke(c, p, curves, DARK, 3f);
        } else {
            c.drawOval(eyeOffsetX + 86f, eyeOffsetY + 106f - halfHeight, eyeOffsetX + 98f, eyeOffsetY + 106f + halfHeight, p);
            c.drawOval(eyeOffsetX + 120f, eyeOffsetY + 102f - halfHeight, eyeOffsetX + 132f, eyeOffsetY + 102f + halfHeight, p);
        }
        Path smile = new Path(); smile.moveTo(103f, 119f);
        // Curves up at 80 and above, dips below 40, and is a straight line from 40 to 79.
        if (score >= 80) smile.quadTo(111f, 127f, 120f, 118f); else if (score < 40) smile.quadTo(111f, 114f, 119f, 120f);
        else smile.lineTo(118f, 119f);
        stroke(c, p, smile, DARK, 2.5f);
        if (reading) {
            p.setColor(AppTheme.paint(CREAM));
            // A filled page card, then its outline and three ruled lines, sits in front of the
            // lower right body.
            c.drawRoundRect(130f, 140f, 194f, 178f, 6f, 6f, p);
            stroke(c, p, path(132f, 140f, 192f, 140f, 192f, 176f, 132f, 176f, 132f, 140f), DARK, 2.5f);
            for (int line = 0; line < 3; line++) { float y = 150f + line * 8f;
                stroke(c, p, path(143f, y, 181f, y), 0xffc6d9bb, 2f); }
            // Quill held over the book, swaying with the tilt value.
            c.save();
            // bodyTilt is read as radians here, so at tilt 0 the quill is offset by (0, 1.5).
            c.translate((float) Math.sin(bodyTilt) * 3f, (float) Math.cos(bodyTilt) * 1.5f);
            stroke(c, p, path(153f, 145f, 175f, 100f), DARK, 10f);
            stroke(c, p, path(154f, 143f, 175f, 100f), GREEN, 6f);
            p.setColor(AppTheme.paint(0xffe2c594));
            c.drawPath(path(153f, 145f, 149f, 155f, 158f, 148f, 153f, 145f), p);
            stroke(c, p, path(150f, 154f, 153f, 151f), DARK, 2.5f);
            c.restore();
            // Drawn after restore so the holding arm does not sway with the quill.
            stroke(c, p, path(143f, 134f, 154f, 137f, 166f, 126f), DARK, 3.5f);
        } else {
            // Magnifying glass.
            stroke(c, p, path(178f, 149f, 197f, 170f), DARK, 13f);
            stroke(c, p, path(178f, 149f, 197f, 170f), GREEN, 8f);
            // Dark disc of radius 29 under a light lens of 22.5; the 7-wide green ring spans radii
            // 19 to 26, leaving a dark rim from 26 to 29.
            p.setColor(AppTheme.paint(DARK)); c.drawCircle(158f, 129f, 29f, p);
            p.setColor(AppTheme.paint(0xffbce8b5)); c.drawCircle(158f, 129f, 22.5f, p);
            p.setColor(AppTheme.paint(GREEN)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(7f);
            c.drawCircle(158f, 129f, 22.5f, p); p.setStyle(Paint.Style.FILL);
            Path glint = new Path(); glint.moveTo(144f, 125f); glint.quadTo(144f, 113f, 157f, 113f);
            stroke(c, p, glint, 0xfff8fff0, 3.5f);
        }
    }

    /**
     * Clamps to 0..1 and applies smoothstep: .5 stays .5 and .25 gives .15625.
     */
    static float smooth(float value) {
        float x = Math.max(0f, Math.min(1f, value));
        return x * x * (3f - 2f * x);
    }

    /**
     * Rises over the first 16% of progress and falls over the last 20%, staying 1 between; .08 and
     * .9 both give .5, and anything outside 0..1 gives 0.
     */
    static float envelope(float progress) {
        return smooth(progress / 0.16f) * smooth((1f - progress) / 0.2f);
    }

    /**
     * A teardrop from a point at y - radius to a round bottom at y + radius; alpha is capped at 1
     * and scaled to at most 210 in the top byte, so .5 gives 105.
     */
    static void drop(Canvas c, Paint p, float x, float y, float radius, float alpha) {
        if (alpha <= 0f) return;
        p.setColor(AppTheme.paint((Math.round(Math.min(1f, alpha) * 210f) << 24) | 0x68aebd));
        Path path = new Path(); path.moveTo(x, y - radius); path.cubicTo(x - radius, y, x - .7f * radius, y + radius, x, y + radius);
        path.cubicTo(x + .7f * radius, y + radius, x + radius, y, x, y - radius); c.drawPath(path, p);
    }

    /**
     * Rounded base plus three circles around the origin, scaled by size; alpha peaks at 220.
     */
    static void cloud(Canvas c, Paint p, float x, float y, float alpha, float size) {
        if (alpha <= 0f) return;
        p.setColor(AppTheme.paint((Math.round(Math.min(1f, alpha) * 220f) << 24) | 0xb5c9c3));
        c.save(); c.translate(x, y); c.scale(size, size);
        c.drawRoundRect(-26f, -1f, 27f, 13f, 9f, 9f, p);
        c.drawCircle(-14f, 0f, 12f, p); c.drawCircle(2f, -6f, 16f, p); c.drawCircle(19f, 1f, 11f, p);
        c.restore();
    }

    /**
     * When not animating, scenes are paused and IDLE is drawn at t 0, where no scene branch runs
     * and envelope(0) is 0, so the pose is still. Positive lift moves the bug down, negative up.
     */
    void sadHero(Canvas c, long now, boolean animate) {
        BugMoodMotion.Frame frame = animate ? scenes.at(now) : null;
        if (!animate) scenes.pause();
        int scene = frame == null ? BugMoodMotion.IDLE : frame.scene;
        float t = frame == null ? 0f : frame.progress;
        float wave = envelope(t);
        float lift = 0f, tilt = 0f, squash = 1f, squashX = 1f, cover = 0f;
        // Sinks 7 units, leans -12 degrees, squashes 4% and closes the eyes to .9 at the peak.
        if (scene == BugMoodMotion.DROOP) { lift = 7f * wave; tilt = -12f * wave; squash = 1f - .04f * wave; cover = .9f * wave; }
        if (scene == BugMoodMotion.TEAR) { tilt = -3f * wave; cover = .35f * wave; }
        // angle covers 0..π, so the shiver makes five swings; at full wave cover ranges .4 to 1
        // and the eyes become arcs whenever sin(8·angle) exceeds .5.
        if (scene == BugMoodMotion.CRY) { double angle = t * Math.PI; float shiver = (float) Math.sin(angle * 10.0); cover = (.7f + .3f * (float) Math.sin(angle * 8.0)) * wave; tilt = 1.6f * shiver * wave; lift = 1.8f * (shiver + 1f) * wave; }
        // Squashes both axes to 84% and sinks 9 units under the cloud.
        if (scene == BugMoodMotion.RAIN) { float heavy = 1f - .16f * wave; squash = heavy; squashX = heavy; lift = 9f * wave; tilt = -4f * wave; cover = .25f * wave; }
        boolean sitting = false; float readLift = 0f;
        // Crouch until .22, rise to lift -11 by .52, drop to +7 by .76, then settle to rest while
        // the eyes close and reopen.
        if (scene == BugMoodMotion.TRY_FLY) {
            // Wings and book show from .15 to .76; readLift is 22·sin(90t), a fast flap fed in as
            // bodyTilt.
            sitting = t > .15f && t < .76f; readLift = 22f * (float) Math.sin(t * 90f);
            if (t < .22f) { float blend = smooth(t / .22f); lift = 5f * blend; squash = 1f - .05f * blend; cover = .35f * blend; }
            else if (t < .52f) { float blend = smooth((t - .22f) / .3f); tilt = -3f * (float) Math.sin(t * 40f); squash = 1f - .08f * blend; lift = 5f - 16f * blend; squashX = squash; }
            else if (t < .76f) { float blend = smooth((t - .52f) / .24f); squash = .92f + .03f * blend; lift = -11f + 18f * blend; squashX = .92f + .08f * blend; }
            else { float blend = smooth((t - .76f) / .24f); lift = 7f * (1f - blend); tilt = -8f * (float) Math.sin((1f - blend) * Math.PI); cover = .95f * (1f - blend); squash = .95f + .05f * blend; }
        }
        p.setColor(AppTheme.paint(0x1987a38a));
        // The shadow narrows only when lifted: lift -11 gives contact about .817 and an inset near
        // 4.95 on each side.
        float contact = scene == BugMoodMotion.TRY_FLY ? 1f + Math.min(0f, lift) / 60f : 1f;
        float inset = (1f - contact) * 27f;
        c.drawOval(76f + inset, 175f, 146f - inset, 181f, p);
        if (scene == BugMoodMotion.RAIN) cloud(c, p, 110f + 7f * (float) Math.sin(t * 5f), 28f + 6f * wave, wave, 1.1f);
        c.save(); float wobble = scene == BugMoodMotion.CRY ? wave * (float) Math.sin(t * 35f) : 0f;
        // Scaling is about (120,110) and rotation about (111,168) near the feet, so the bug pivots
        // on its base.
        c.translate(wobble, lift); c.scale(squashX, squash, 120f, 110f); c.rotate(tilt, 111f, 168f);
        // The sitting flag goes in as "jumping" and as "reading", so wings, book and quill show
        // while seated. cover is the blink amount, so scenes half-close the eyes, and above .85
        // they become closed curves.
        bug(c, p, sitting, score, readLift, 0f, 2f, cover, sitting);
        // The tear starts at t .23, runs .6 of the scene from under the left eye down 49 units,
        // and fades over the last 20% of its path.
        if (scene == BugMoodMotion.TEAR) { float phase = (t - .23f) / .6f; if (phase > 0f && phase < 1f) drop(c, p, 92f - 3f * phase, 117f + 49f * phase, 3.5f, wave * smooth((1f - phase) / .2f)); }
        // Three drops start .42 apart in phase, each crossing in about .357 of the scene.
        if (scene == BugMoodMotion.CRY) for (int i = 0; i < 3; i++) { float phase = t * 2.8f - i * .42f; if (phase > 0f && phase < 1f) drop(c, p, 92f - 6f * phase, 117f + 49f * phase, 3.5f, wave * smooth((1f - phase) / .2f)); }
        c.restore();
        // Drawn after restore so the rain ignores the bug's motion: six columns 12 units apart
        // each fall 101 units three times per scene, offset by sixths and fading as they fall.
        if (scene == BugMoodMotion.RAIN) for (int i = 0; i < 6; i++) { float phase = (t * 3f + i / 6f) % 1f; drop(c, p, 81f + i * 12f, 48f + 101f * phase, 1.8f, wave * (1f - phase) * .8f); }
        // A small puff drifts up and right after t .4, fading as it goes.
        if (scene == BugMoodMotion.DROOP) { float phase = smooth((t - .4f) / .4f); cloud(c, p, 153f + 19f * phase, 91f - 8f * phase, wave * (1f - phase) * .6f, .26f); }
        // Two dust puffs at the landing spread outward, grow and fade out from t .68 to the end.
        if (scene == BugMoodMotion.TRY_FLY && t > .68f) { float done = (t - .68f) / .32f; cloud(c, p, 77f - 13f * done, 176f - 4f * done, .5f * (1f - done), .3f + .15f * done); cloud(c, p, 145f + 15f * done, 176f - 4f * done, .5f * (1f - done), .28f + .15f * done); }
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth(), height = getHeight();
        PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as no power saving.
        boolean animate = ValueAnimator.areAnimatorsEnabled()
                && (power == null || !power.isPowerSaveMode()) && isShown()
                && getWindowVisibility() == VISIBLE && getLocalVisibleRect(visibleRect);
        long now = SystemClock.uptimeMillis();
        // Frozen at 0 when not animating, so every sin(time) term is 0 and the pose is still.
        float time = animate ? (now - started) / 700f : 0f;
        if (!bar && hero) {
            float size = Math.min(width, height);
            // Mood 1, the sad scenes, only for a visible score under 40.
            int mood = hidden || score >= 40 ? 0 : 1;
            c.save(); c.translate(width / 2f, height / 2f);
            p.setColor(AppTheme.paint(0xffe0edce));
            c.drawCircle(0f, 0f, size * .43f, p);
            // The sad bug fits 180 units instead of 200, so it is drawn about 11% larger; e.g. a
            // 360 px happy view scales by 1.8, and translating by -120,-100 centres the viewport.
            float dimension = mood == 0 ? 200f : 180f;
            c.scale(size / dimension, size / dimension);
            c.translate(-120f, -100f);
            // Scenes are paused whenever the happy pose is drawn.
            if (mood == 0) { scenes.pause();
                if (!hidden && score >= 80) { p.setColor(AppTheme.paint(0x1987a38a)); c.drawOval(70f, 181f, 171f, 187f, p);
                    p.setColor(AppTheme.paint(0x6687a969));
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f);
                    p.setPathEffect(new DashPathEffect(new float[]{3f, 8f}, 0f));
                    c.drawArc(28f, 14f, 212f, 188f, 185f, 160f, false, p);
                    p.setPathEffect(null); p.setStyle(Paint.Style.FILL);
                    p.setColor(AppTheme.paint(0xff8fb96b)); c.drawCircle(29f, 86f, 4f, p);
                    stroke(c, p, path(200f, 34f, 200f, 46f), 0xff6a9851, 2.5f);
                    stroke(c, p, path(194f, 40f, 206f, 40f), 0xff6a9851, 2.5f); }
                // Gentle bob while the wings flap.
                c.save();
                c.translate(0f, (float) Math.sin(time) * 4f);
                // Hidden draws as 70, so no high-score extras and a flat smile.
                bug(c, p, true, hidden ? 70 : score, (float)Math.sin(time*1.6f)*8f);
                c.restore();
            } else sadHero(c, now, animate);
            c.restore();
        } else if (!bar) {
            // size keeps the 240x200 ratio: a 120x80 view gives size 96, scale .4, left 12 and top
            // 0, plus a 2 dp bob.
            float size = Math.min(width, height * 1.2f); float left = (width-size)/2f, top=(height-size/1.2f)/2f + (float)Math.sin(time) * 2f * density; float scale=size/240f;
            c.save(); c.translate(left,top); c.scale(scale,scale); p.setColor(AppTheme.paint(0xffe4efd6)); c.drawCircle(119f,105f,78f,p);
            bug(c,p,true,hidden?70:score,(float)Math.sin(time)*5f); c.restore();
        } else {
            // Score bar with the bug riding along its fill.
            float trackLeft=6f*density, trackRight=width-trackLeft, trackTop=height-32f*density, trackHeight=14f*density;
            // Score is clamped to 0..100 before scaling, so out-of-range scores still fit the
            // track.
            float fraction=hidden?0f:Math.max(0,Math.min(100,score))/100f;
            p.setColor(AppTheme.paint(0xffe1e8d9)); c.drawRoundRect(trackLeft, trackTop, trackRight, trackTop+trackHeight, trackHeight/2f, trackHeight/2f, p);
            // Fill is red below 40, amber below 60, dark from 60 up.
            if (fraction>0f) { p.setColor(AppTheme.paint(score<40 ? 0xffa34835 : score<60 ? 0xffb78341 : DARK)); c.drawRoundRect(trackLeft,trackTop,trackLeft+(trackRight-trackLeft)*fraction,trackTop+trackHeight,trackHeight/2f,trackHeight/2f,p); }
            // The bug is 100 dp wide (240 viewport units times targetScale), and raisedShare is the
            // share of its height raised above the track: score 0 gives .18 and score 100 gives
            // 1.0. For example, at density 2 bugHeight is about 151.7 px, so score 50 shows about
            // 89.5 px.
            float targetScale=100f*density/240f, raisedShare=hidden?.65f:fraction*.82f+.18f, bugHeight=182f*targetScale;
            // Centres the 100 dp bug on the fill end but keeps it inside the track: at width 300
            // px, density 2 and score 50 it gives 12 + 138 - 100 = 50.
            float bugX=Math.max(trackLeft, Math.min(trackRight-100f*density, trackLeft+(trackRight-trackLeft)*fraction-50f*density));
            // clipTop sets the bug's top so raisedShare of its height sits above the track; the
            // clip at trackTop hides the rest, so the bug seems to sink into the bar.
            float clipTop=trackTop-bugHeight*raisedShare;
            c.save(); c.clipRect(0f, 0f, width, trackTop);
            // A full score lifts the bug into a gentle hover.
            float jump=score>=100&&!hidden ? (float)Math.sin(time)*4f*density+10f*density : 0f;
            // Wings show from score 80 up, which the jump case at 100 also meets.
            c.translate(bugX, clipTop-jump); c.scale(targetScale,targetScale); bug(c,p,score>=80&&!hidden, hidden?70:score, (float)Math.sin(time*2f)*10f); c.restore();
            // End labels sit 3 dp above the bottom, with "100" right-aligned by its measured
            // width.
            p.setColor(AppTheme.paint(MainActivity.MUTED)); p.setTextSize(10f*getResources().getDisplayMetrics().scaledDensity); c.drawText("0",trackLeft,height-3f*density,p); String top100="100"; c.drawText(top100,trackRight-p.measureText(top100),height-3f*density,p);
        }
        // Redraws about every 50 ms only while animating and still visible; otherwise the loop
        // stops until something invalidates again.
        if (animate && getLocalVisibleRect(visibleRect)) postInvalidateDelayed(50L);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any visibility change pauses the scenes; turning visible again calls invalidate, which
        // restarts the draw loop that onDraw stopped.
        if (scenes != null) scenes.pause();
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Scenes are paused before the view leaves the window.
        scenes.pause(); super.onDetachedFromWindow();
    }
}
