package com.bravavio.financeiro;

import org.json.JSONObject;

/** Small pure rules deciding which purchase prompt to show and whether it may be shown. */
public final class PurchaseDisplayPolicy {
    /**
     * 24 h in milliseconds, 86,400,000.
     */
    public static final long POPUP_AGE = 24L * 60L * 60L * 1000L;

    public static JSONObject next(JSONObject data, long now) {
        JSONObject oldest = null;
        for (JSONObject item : Engine.rows(data, "pending")) {
            long created = item.optLong("createdAt");
            // Timestamps in the future or older than a day are skipped; ties keep the first row.
            if (!item.optBoolean("popupPending") || created <= 0
                    || created > now || now - created > POPUP_AGE) continue;
            if (oldest == null || created < oldest.optLong("createdAt")) oldest = item;
        }
        return oldest;
    }

    /** Empty means a system prompt can be shown. */
    public static String blocked(boolean permission, boolean enabled, boolean foreground,
                                 boolean locked, boolean interactive, boolean alreadyShown,
                                 boolean immediate) {
        // Order matters: an open prompt wins, and immediate skips the enabled and foreground
        // checks.
        if (alreadyShown) return "busy";
        if (!permission) return "permission";
        if (!immediate && !enabled) return "disabled";
        if (!immediate && foreground) return "foreground";
        // Only an unlocked device with the screen on (interactive) yields empty; every other case
        // is "locked".
        if (!locked && interactive) return "";
        return "locked";
    }
}
