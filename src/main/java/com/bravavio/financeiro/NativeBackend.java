/*
 * Holds the service origin constant and tests whether an origin string equals the legacy one.
 */
package com.bravavio.financeiro;

public final class NativeBackend {
    public static final String ORIGIN = "https://service.example";
    private static final String LEGACY_PRIVATE_ORIGIN =
            "https://legacy-origin.example";

    static boolean privateOrigin(String origin) { return LEGACY_PRIVATE_ORIGIN.equals(origin); }
}
