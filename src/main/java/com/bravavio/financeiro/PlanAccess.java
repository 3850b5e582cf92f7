/*
 * Decides whether plan data grants paid features: valid checks the shape of a raw plan reply, and
 * plus checks a cached record against the current boot count and elapsed time.
 */
package com.bravavio.financeiro;

import java.util.Arrays;

import org.json.JSONObject;

public final class PlanAccess {
    public static final long CACHE = 86_400_000L;

    public static boolean plus(JSONObject access, long now, int boot) {
        if (access == null || boot < 0 || access.optInt("boot", -1) != boot) return false;
        // A missing "elapsed" defaults to Long.MAX_VALUE, which makes the difference negative for
        // any non-negative now; records older than CACHE (one day in milliseconds) are also
        // rejected.
        long elapsed = now - access.optLong("elapsed", Long.MAX_VALUE);
        if (elapsed < 0 || elapsed > CACHE) return false;
        String plan = access.optString("plan");
        if (!Arrays.asList("trial", "plus", "owner").contains(plan)
            || !access.optBoolean("plus")) return false;
        // "owner" never expires; other plans need expiresAt beyond serverTime plus elapsed, e.g.
        // serverTime 1000, elapsed 500, expiresAt 1400 gives false.
        return plan.equals("owner")
            || access.optLong("expiresAt") > access.optLong("serverTime") + elapsed;
    }

    public static boolean valid(JSONObject raw) {
        String plan = raw.optString("plan");
        if (!Arrays.asList("free", "trial", "plus", "owner").contains(plan)
            || raw.optLong("serverTime") <= 0 || raw.optLong("expiresAt") < 0
            || !(raw.opt("plus") instanceof Boolean)) return false;
        return true;
    }
}
