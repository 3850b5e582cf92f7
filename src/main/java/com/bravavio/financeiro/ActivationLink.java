package com.bravavio.financeiro;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONObject;

/** Extracts and strictly bounds the public encrypted activation carried by an app-scheme link. */
public final class ActivationLink {
    public static JSONObject envelope(String text) throws Exception {
        return envelope(text, "activate");
    }

    public static JSONObject envelope(String text, String action) throws Exception {
        return envelope(text, action, "bravavio");
    }

    /**
     * The scheme whitelist and the 32 KiB text cap both run before `URI` parsing. Malformed text
     * then throws `URISyntaxException` from the constructor.
     */
    public static JSONObject envelope(String text, String action, String schemeValue) throws Exception {
        if (!Arrays.asList("bravavio", "bravavio-admin").contains(schemeValue)) { throw new IllegalArgumentException("Canal inválido."); }
        if (text == null || text.length() > 32 * 1024) throw new IllegalArgumentException("Link de ativação inválido.");
        URI uri = new URI(text);
        String path = uri.getPath(); String query = uri.getRawQuery();
        if (!Arrays.asList("activate", "account", "login").contains(action) || !schemeValue.equals(uri.getScheme()) || !action.equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null
                || (path != null && !path.isEmpty() && !path.equals("/")) || query == null || !query.startsWith("data=")
                || !query.substring(5).matches("[A-Za-z0-9_-]{1,32000}")) {
            throw new IllegalArgumentException("Link de ativação inválido.");
        }
        // `substring(5)` skips "data=". The URL decoder accepts unpadded input but throws
        // `IllegalArgumentException` when the length leaves a remainder of 1 modulo 4.
        byte[] bytes = Base64.getUrlDecoder().decode(query.substring(5));
        if (bytes.length > 24_000) throw new IllegalArgumentException("Ativação muito grande.");
        JSONObject obj = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Sixteen base64url characters decode to exactly 12 bytes, matching the IV length that
        // `open` demands.
        if (!obj.optString("format").equals("bravavio-activation") || obj.optInt("version") != 1
                || !obj.optString("wrappedKey").matches("[A-Za-z0-9_-]{100,2000}")
                || !obj.optString("iv").matches("[A-Za-z0-9_-]{16}")
                || !obj.optString("data").matches("[A-Za-z0-9_-]{1,20000}")) {
            throw new IllegalArgumentException("Use uma ativação protegida válida.");
        }
        // Any key outside the six listed rejects the envelope. "fingerprint" is allowed but
        // neither required nor checked.
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            if (!Arrays.asList("format", "version", "fingerprint", "wrappedKey", "iv", "data").contains(keys.next())) {
                throw new IllegalArgumentException("Use somente a ativação cifrada.");
            }
        }
        return obj;
    }
}
