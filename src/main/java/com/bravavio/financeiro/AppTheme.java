/*
 * Keeps the active colour palette in a static field and copies its colours into MainActivity's
 * static colour fields. Screens therefore see new colours only after `configure` has run. The mode
 * is stored in the "appearance" preferences as light, dark or system, and `night` resolves
 * "system" from the device's night-mode flag. `choose` saves a new mode and then reapplies it
 * everywhere in a set order: overlay dismissed, palette rebuilt, activity theme, window bars,
 * screen re-render, widget refresh. Helpers also expose palette lookups, a mode label and a small
 * version footer.
 */
package com.bravavio.financeiro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/** Isolated appearance boundary for preference, resources, palettes, and window chrome. */
public final class AppTheme {
    /**
     * Starts as the light palette until `configure` replaces it. Being static, it is shared across
     * the whole process.
     */
    static ThemePalette palette = new ThemePalette(false);
    public static String mode(Context context) {
        String value = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("mode", "light");
        // Any other stored string falls back to "light", for example "auto".
        return Arrays.asList("light", "dark", "system").contains(value) ? value : "light";
    }
    public static boolean night(Context context) {
        String mode = mode(context);
        // Only "system" mode consults the configuration, masking `uiMode` down to its night bits.
        return mode.equals("dark") || (mode.equals("system") && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }
    public static int style(Context context) { return night(context) ? R.style.AppThemeDark : R.style.AppTheme; }
    public static void configure(Context context) {
        palette = new ThemePalette(night(context));
        // These assignments are the only way the MainActivity colour fields change here. Code that
        // cached an older value keeps it.
        MainActivity.INK = palette.ink; MainActivity.MUTED = palette.muted; MainActivity.LINE = palette.line;
        MainActivity.SOFT = palette.soft; MainActivity.FOREST = palette.accent; MainActivity.BG = palette.bg; MainActivity.DANGER = palette.danger;
    }
    public static int foreground(int kind) { return palette.foreground(kind); }
    public static int background(int kind) { return palette.background(kind); }
    public static int paint(int kind) { return palette.paint(kind); }
    public static int surface() { return palette.surface; }
    public static int onPrimary() { return palette.onPrimary; }
    public static int accent() { return palette.accent; }
    public static void window(Activity activity) {
        activity.getWindow().setStatusBarColor(palette.bg); activity.getWindow().setNavigationBarColor(palette.surface);
        // A light palette sets the light-bar flags so the system icons turn dark. A dark palette
        // passes 0, which clears every visibility flag, including those set elsewhere.
        int flags = palette.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    public static void choose(MainActivity activity, String mode) {
        // `apply` writes to disk asynchronously, but the in-memory value updates at once, so the
        // `mode()` reads inside `configure` see the new choice.
        activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
        // `configure` must come before `setTheme`, `window` and `render`, because all three read
        // the rebuilt palette or the MainActivity colours.
        PurchaseOverlay.dismiss(); configure(activity); activity.setTheme(style(activity)); window(activity); activity.render(); BalanceWidget.refresh(activity);
    }
    public static String label(Context context) {
        String mode = mode(context); return mode.equals("dark") ? "Escuro · verde neon" : mode.equals("system") ? "Seguir o celular" : "Claro";
    }
    public static void version(MainActivity activity, LinearLayout page) {
        TextView label = activity.text("v" + versionName(activity), 8, MainActivity.MUTED, false);
        label.setGravity(Gravity.RIGHT); label.setPadding(0, 0, activity.dp(12f), activity.dp(3f));
        label.setContentDescription("Versão do Bravavio " + versionName(activity));
        // The footer uses a fixed 15 dp height and is right-aligned with a 12 dp end padding.
        page.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(15f)));
    }
    public static String versionName(Context context) {
        // Any failure, such as a missing package, yields a dash instead of throwing into the UI.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception e) { return "—"; }
    }
}
