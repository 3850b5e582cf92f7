/*
 * Shows a capture's confirmation form as an overlay window above other apps, or hands it to the
 * main activity when that activity is in the foreground. All state lives in static fields and is
 * only touched on the main looper: show and dismiss repost themselves there when called from
 * another thread. resumePending takes the next capture from PurchaseStore. show checks the display
 * policy, adds the PurchaseView window, marks the popup, and registers a screen-off receiver and a
 * five-minute timeout. dismiss undoes those steps and, 350 ms later, looks for the next capture
 * and runs BankSync.
 */
package com.bravavio.financeiro;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONObject;

public final class PurchaseOverlay {

    /**
     * Non-null exactly while a form window is in place. show and resumePending treat it as the
     * busy flag.
     */
    static PurchaseView form;
    static Context owner;
    static WindowManager manager;
    static BroadcastReceiver screenOff;
    /**
     * Built once on API 30+ and reused by every later show.
     */
    static Context windowContext;
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so dismiss can cancel the same callback with removeCallbacks.
     */
    static final Runnable timeout = PurchaseOverlay::dismiss;

    /**
     * Does nothing while a form is shown, the device is locked or the screen is off. With the app
     * in the background the capture goes to the overlay. With the app in front it opens inside the
     * activity only when that activity is unlocked, has no setup or dialog open and has window
     * focus; in any other foreground case nothing happens.
     */
    public static void resumePending(Context context) {
        Context app = context.getApplicationContext();
        handler.post(() -> {
            if (form != null) return;
            KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
            PowerManager power = app.getSystemService(PowerManager.class);
            if (keyguard.isKeyguardLocked() || !power.isInteractive()) return;
            try {
                JSONObject capture = PurchaseStore.nextPopup(app);
                if (capture == null) return;
                MainActivity main = MainActivity.foreground;
                if (!MainActivity.active) {
                    show(app, capture, false);
                } else if (main != null && main.unlocked && !main.setupActive()
                        && main.openDialog == null && main.hasWindowFocus()) {
                    main.reloadState();
                    PurchaseScreens.open(main, capture, false);
                }
            } catch (Exception ignored) {
                CaptureDiagnostics.overlay(app, "window_error");
            }
        });
    }

    /**
     * Only real captures are recorded; previews and null captures return at once. This passes true
     * to PurchaseStore.popup, where show passes false after adding the window.
     */
    static void interrupted(Context application, JSONObject capture, boolean preview) {
        if (preview || capture == null) return;
        try {
            PurchaseStore.popup(application, capture.optString("id"), true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the window was actually added. A call from another thread returns
     * false immediately, and the real attempt then runs later on the main looper.
     */
    public static boolean show(Context sourceContext, JSONObject capture, boolean preview) {
        if (!AccountGate.ready(sourceContext)) return false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> show(sourceContext, capture, preview));
            return false;
        }
        Context app = sourceContext.getApplicationContext();
        if (form != null) {
            CaptureDiagnostics.overlay(app, "busy");
            return false;
        }
        Context base;
        try {
            // On API 30+ the overlay is built from a window context of overlay type on the default
            // display.
            if (Build.VERSION.SDK_INT >= 30) {
                if (windowContext == null) {
                    Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
                    windowContext = app.createDisplayContext(display)
                            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
                }
                base = windowContext;
            } else {
                base = app;
            }
        } catch (Exception error) {
            CaptureDiagnostics.overlay(app, "window_error");
            return false;
        }
        SharedPreferences preferences = base.getSharedPreferences("capture", Context.MODE_PRIVATE);
        // An empty reason allows the window, and any other reason is logged and stops it. The
        // "overlay" preference defaults to off, so the user must opt in.
        String reason = PurchaseDisplayPolicy.blocked(
                Settings.canDrawOverlays(base),
                preferences.getBoolean("overlay", false),
                MainActivity.active,
                base.getSystemService(KeyguardManager.class).isKeyguardLocked(),
                base.getSystemService(PowerManager.class).isInteractive(),
                false,
                preview
        );
        if (!reason.isEmpty()) {
            CaptureDiagnostics.overlay(app, reason);
            return false;
        }
        boolean useFullScreen = base.getSharedPreferences("capture", Context.MODE_PRIVATE)
                .getBoolean("overlay_fullscreen_v2", false);
        try {
            owner = base;
            manager = base.getSystemService(WindowManager.class);
            form = new PurchaseView(base, capture, preview, new PurchaseView.Host() {
                @Override
                public void close() {
                    PurchaseOverlay.dismiss();
                }

                @Override
                public void saved(JSONObject state) {
                    PurchaseOverlay.dismiss();
                }
            }, useFullScreen);
            // Example: a screen 1 080 px wide at density 3 gives min(1 080 − 84, 1 260) = 996 px.
            int width = useFullScreen
                    ? WindowManager.LayoutParams.MATCH_PARENT
                    : Math.min(
                    base.getResources().getDisplayMetrics().widthPixels - dp(base, 28),
                    dp(base, 420)
            );
            int height = useFullScreen
                    ? WindowManager.LayoutParams.MATCH_PARENT
                    : WindowManager.LayoutParams.WRAP_CONTENT;
            WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                    width,
                    height,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    (useFullScreen ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                            | ScreenPrivacy.flags(base),
                    PixelFormat.TRANSLUCENT
            );
            parameters.gravity = Gravity.CENTER;
            parameters.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            parameters.setTitle("Bravavio · registrar compra");
            if (Build.VERSION.SDK_INT >= 30) {
                parameters.setFitInsetsTypes(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
            }
            // Drops touches while another window covers the form.
            form.view.setFilterTouchesWhenObscured(true);
            manager.addView(form.view, parameters);
            // The popup is marked only after addView has succeeded, and previews never write to
            // the store.
            if (!preview) PurchaseStore.popup(app, capture.optString("id"), false);
            screenOff = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    interrupted(app, capture, preview);
                    dismiss();
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            if (Build.VERSION.SDK_INT >= 33) {
                base.registerReceiver(screenOff, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                base.registerReceiver(screenOff, filter);
            }
            // Closes the form after 300 000 ms (five minutes), which also moves on to the next
            // capture.
            handler.postDelayed(timeout, 300_000);
            CaptureDiagnostics.overlay(app, "shown");
            return true;
        } catch (Exception error) {
            CaptureDiagnostics.overlay(app, "window_error");
            // Passing false clears any partly built state without chaining straight to the next
            // capture.
            dismiss(false);
            return false;
        }
    }

    /**
     * Rounds to the nearest pixel: density 2.75 × 28 = 77.0, plus 0.5, truncates to 77.
     */
    static int dp(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static void dismiss() {
        dismiss(true);
    }

    /**
     * The application context is taken before owner is cleared, because the delayed step needs it.
     * Fields are nulled so show can run again. When no window was owned, nothing is scheduled.
     * After 350 ms, resumePending runs only if showNext is true, while BankSync.maybe runs either
     * way.
     */
    static void dismiss(boolean showNext) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> dismiss(showNext));
            return;
        }
        Context application = owner == null ? null : owner.getApplicationContext();
        handler.removeCallbacks(timeout);
        if (form != null) {
            form.shutdown();
            try {
                manager.removeViewImmediate(form.view);
            } catch (Exception ignored) {
            }
        }
        if (owner != null && screenOff != null) {
            try {
                owner.unregisterReceiver(screenOff);
            } catch (Exception ignored) {
            }
        }
        form = null;
        manager = null;
        screenOff = null;
        owner = null;
        if (application != null) {
            handler.postDelayed(() -> {
                if (showNext) resumePending(application);
                BankSync.maybe(application);
            }, 350);
        }
    }
}
