/*
 * Runs the in-app tutorial: a three-card welcome shown once, then per-tab lessons read from the
 * bug-lessons.json asset and keyed by mode (integrated or manual) and topic. Progress lives in the
 * "bug_lessons_v1" preferences as the news-1.7 flag plus "<mode>:<topic>:step" and ":done"
 * entries. Each step opens a full-screen Dialog through show, with a Spotlight overlay around the
 * view whose text matches the lesson's target. The next and skip callbacks either chain to the
 * following step or mark the topic finished, and visible tracks the one open dialog.
 */
package com.bravavio.financeiro;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BugCoach {
    /**
     * Parsed "topics" object, loaded on first use and kept for the life of the process.
     */
    static JSONObject lessons;
    static Dialog visible;

    static String topic(MainActivity a) {
        // Example: tab "data" with section "cards" gives "cards", tab "account" gives "settings",
        // and any other tab is returned as is.
        if (a.tab.equals("data")) return a.section;
        if (a.tab.equals("account")) return "settings";
        if (a.tab.equals("cashPlan")) return "planning";
        return a.tab;
    }

    static String mode(MainActivity a) {
        // Lessons are "integrated" only on the api plan with "master" selected; every other case
        // uses the manual lessons.
        return Plans.api(a)
                && "master".equals(Plans.status(a).optString("selectedPlan"))
                ? "integrated" : "manual";
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("bug_lessons_v1", Context.MODE_PRIVATE);
    }

    static void maybe(MainActivity a) {
        // Any open dialog, setup flow, unready account gate or lost focus postpones the lessons
        // until a later call.
        if (visible != null || a.openDialog != null || a.setupActive()
                || !AccountGate.ready(a) || !a.hasWindowFocus()) return;
        if (!prefs(a).getBoolean("news-1.7", false)) { welcome(a, 0); return; }
        String key = mode(a) + ":" + topic(a);
        // Example key: "manual:planning", so progress resumes from "manual:planning:step" until
        // "manual:planning:done" is set.
        if (!prefs(a).getBoolean(key + ":done", false)) lesson(a, topic(a), prefs(a).getInt(key + ":step", 0));
    }

    static void welcome(MainActivity a, int index) {
        String[] titles = {
                "Seu dinheiro, mais fácil de entender",
                "O BUG virou seu professor",
                "Escolha o que combina com você"
        };
        String[] messages = {
                "Entradas, contas e cartões em uma visão para acompanhar o mês e planejar com mais clareza.",
                "Vou mostrar o que cada campo significa, como preencher e o que revisar. Você pode pular ou rever as aulas em Seu plano.",
                "Basic para o controle manual. Plus para análises, histórico e simulações. Master em preparação para automação bancária."
        };
        // Next moves through welcome cards 0, 1 and 2, then marks the welcome as seen and starts
        // the current tab's first lesson; skip only marks it as seen.
        show(a, titles[index], messages[index], null, index + 1, 3, () -> {
            if (index < 2) welcome(a, index + 1);
            else { prefs(a).edit().putBoolean("news-1.7", true).apply(); lesson(a, topic(a), 0); }
        }, () -> prefs(a).edit().putBoolean("news-1.7", true).apply());
    }

    static JSONObject load(Context c) throws Exception {
        if (lessons == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getAssets().open("bug-lessons.json")) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            }
            lessons = new JSONObject(out.toString("UTF-8")).getJSONObject("topics");
        }
        return lessons;
    }

    // Finds the first text view whose text contains the given text, ignoring case
    static View target(View view, String text) {
        // Every string contains the empty string, so without this check the first TextView would
        // always be chosen.
        if (text.isEmpty()) return null;
        // Depth-first search that checks each view before its children, so the topmost match in
        // tree order wins.
        if (view instanceof TextView
                && ((TextView) view).getText().toString()
                .toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = target(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void lesson(MainActivity a, String topic, int step) {
        try {
            JSONObject topicLessons = load(a).optJSONObject(topic);
            if (topicLessons == null) return;
            // A topic without lessons for the current mode throws here, and the catch below
            // silently skips the lesson.
            JSONArray steps = topicLessons.getJSONArray(mode(a));
            String key = mode(a) + ":" + topic;
            // Moving past the last step marks the topic done, which ends the chain.
            if (step >= steps.length()) { prefs(a).edit().putBoolean(key + ":done", true).apply(); return; }
            JSONObject item = steps.getJSONObject(step);
            View target = target(a.content, item.optString("target"));
            // Scrolls the target on screen before the spotlight reads its position.
            if (target != null) target.requestRectangleOnScreen(new Rect(
                    0, 0, target.getWidth(), target.getHeight()), true);
            show(a, item.getString("title"), item.getString("speech"), target, step + 1,
                    steps.length(), () -> {
                // Stores the next index before showing it, so an interrupted sequence resumes at
                // the first unseen step.
                prefs(a).edit().putInt(key + ":step", step + 1).apply();
                lesson(a, topic, step + 1);
            }, () -> prefs(a).edit().putBoolean(key + ":done", true).apply());
        } catch (Exception ignored) {}
    }

    static void show(MainActivity a, String title, String speech, View target,
                     int number, int count, Runnable next, Runnable skip) {
        // Keeps only one coach dialog open; the identity check in the dismiss listener stops the
        // old dialog from clearing the new reference.
        if (visible != null) visible.dismiss();
        Dialog dialog = new Dialog(a);
        visible = dialog;
        FrameLayout root = new FrameLayout(a);
        root.addView(new Spotlight(a, target), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout card = a.col(); card.setPadding(a.dp(20), a.dp(12), a.dp(20), a.dp(18));
        card.setBackground(a.bg(AppTheme.background(MainActivity.BG), 24));
        card.addView(new BugTeacher(a), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(108)));
        a.addText(card, "AULA " + number + " DE " + count, 10, MainActivity.FOREST, true);
        a.addText(card, title, 21, MainActivity.INK, true); a.space(card, 10);
        a.addText(card, speech, 14, MainActivity.INK, false); a.space(card, 14);
        // The last step gets a different button label, and both buttons dismiss before running
        // their callback.
        card.addView(a.button(number == count ? "Entendi · explorar" : "Próximo", true, () -> { dialog.dismiss(); next.run(); }));
        card.addView(a.link("Pular esta apresentação", () -> { dialog.dismiss(); skip.run(); }));
        ScrollView scroll = new ScrollView(a); scroll.addView(card);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        layout.setMargins(a.dp(12), a.dp(24), a.dp(12), a.dp(20)); root.addView(scroll, layout);
        dialog.setContentView(root); Window window = dialog.getWindow();
        // The window is transparent and undimmed because Spotlight draws the dimming itself.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0f); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back or an outside tap counts as skipping.
        dialog.setOnCancelListener(v -> skip.run());
        dialog.setOnDismissListener(v -> {
            if (visible == dialog) visible = null;
            // Returns the target to normal scale when the dialog goes away.
            if (target != null) target.animate().scaleX(1).scaleY(1).setDuration(150).start();
        });
        dialog.show(); window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The target is only enlarged when system animations are enabled.
        if (target != null && ValueAnimator.areAnimatorsEnabled()) {
            target.animate().scaleX(1.035f).scaleY(1.035f).setDuration(200).start();
        }
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        card.announceForAccessibility(title + ". " + speech);
    }

    static void replay(MainActivity a) {
        // Clearing everything, including news-1.7, makes the welcome cards show again too.
        prefs(a).edit().clear().apply();
        a.toast("As aulas foram reiniciadas. Elas aparecem ao visitar cada aba.");
        a.go("overview");
    }

    // Dims the screen except for an outlined hole around the target view
    static final class Spotlight extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final View target;
        Spotlight(Context c, View target) {
            super(c); this.target = target;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(0xC9091C17);
            if (target != null && target.isShown()) {
                int[] targetPoint = new int[2], ownPoint = new int[2];
                target.getLocationOnScreen(targetPoint);
                getLocationOnScreen(ownPoint);
                // The target's screen position is converted into overlay coordinates and padded by
                // 8 px; a target at (100,300) of size 200x50 over an overlay at (0,0) gives a hole
                // from (92,292) to (308,358).
                RectF hole = new RectF(
                        targetPoint[0] - ownPoint[0] - 8, targetPoint[1] - ownPoint[1] - 8,
                        targetPoint[0] - ownPoint[0] + target.getWidth() + 8,
                        targetPoint[1] - ownPoint[1] + target.getHeight() + 8);
                // Dims everything outside the hole, then draws a 3 px outline with 12 px corners
                // and resets the style to FILL for the next frame.
                canvas.save(); canvas.clipOutRect(hole);
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint); canvas.restore();
                paint.setColor(0xFFD4EC8C); paint.setStrokeWidth(3f);
                paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(hole, 12, 12, paint);
                paint.setStyle(Paint.Style.FILL);
            } else canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
