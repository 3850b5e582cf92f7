/*
 * Turns the stored "allow_screenshots" preference, which defaults to allowed, into FLAG_SECURE,
 * either as a window flag value or applied directly to a window.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/** Controla se telas e capturas do aparelho podem conter dados financeiros. */
public final class ScreenPrivacy {
    public static boolean allowed(Context context) {
        return context.getSharedPreferences("finance", Context.MODE_PRIVATE)
                .getBoolean("allow_screenshots", true);
    }

    public static int flags(Context context) {
        return allowed(context) ? 0 : WindowManager.LayoutParams.FLAG_SECURE;
    }

    /**
     * Clearing the flag when allowed lets re-enabling screenshots take effect on an already
     * secured window.
     */
    public static void apply(Context context, Window window) {
        if (window == null) return;
        if (allowed(context)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
