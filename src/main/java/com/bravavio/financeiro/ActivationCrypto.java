/*
 * Opens an activation envelope in two layers and checks what it says. RSA-OAEP, with SHA-256 for
 * both the digest and MGF1, unwraps a 32-byte AES key. That key then AES-GCM-decrypts the `data`
 * field into a JSON payload. `requireBinding` is a separate check that the payload carries the
 * same non-empty nonce as a pending record, names the expected server and has not expired. The two
 * static methods share no state.
 */
package com.bravavio.financeiro;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Decrypts an activation and verifies that it is bound to the pending nonce. */
public final class ActivationCrypto {
    /**
     * Rejects any format or version other than version 1 before doing any cryptography. All binary
     * fields are base64url. A missing field throws from `getString`.
     */
    public static JSONObject open(JSONObject activation, PrivateKey privateKey) throws Exception {
        if (!activation.optString("format").equals("bravavio-activation") || activation.optInt("version") != 1) {
            throw new IllegalArgumentException("Formato de ativação inválido.");
        }
        Base64.Decoder decoder = Base64.getUrlDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The explicit spec is needed because plain "OAEPPadding" otherwise defaults to SHA-1.
        // Both digests must match the ones the wrapper used, or unwrapping throws.
        rsa.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] key = rsa.doFinal(decoder.decode(activation.getString("wrappedKey")));
        byte[] iv = decoder.decode(activation.getString("iv"));
        // A 32-byte key means AES-256, and a 12-byte IV is the standard GCM nonce size.
        if (key.length != 32 || iv.length != 12) throw new IllegalArgumentException("Ativação inválida.");
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The AAD label must be fed before `doFinal` and must equal the encryptor's, or the tag
        // check fails.
        aes.updateAAD("bravavio-activation-v1".getBytes(StandardCharsets.UTF_8));
        // `doFinal` checks the 128-bit tag appended to the ciphertext and throws before any
        // plaintext is returned.
        return new JSONObject(new String(aes.doFinal(decoder.decode(activation.getString("data"))), StandardCharsets.UTF_8));
    }

    /**
     * `optLong` yields 0 when a field is missing, so a missing expiry always counts as expired for
     * a positive `now`. With `now` = 1,000,000, a payload expiry of 2,300,000 fails because it
     * exceeds 1,000,000 + 1,200,000.
     */
    public static void requireBinding(JSONObject payload, JSONObject pending, long now, String server) {
        if (pending.optLong("expiresAt") < now || pending.optString("nonce").isEmpty()
            || !payload.optString("nonce").equals(pending.optString("nonce"))
            || payload.optLong("expiresAt") < now
            || payload.optLong("expiresAt") > now + 20L * 60_000L
            || !payload.optString("server").equals(server)) {
            throw new IllegalArgumentException("Vínculo inválido ou expirado.");
        }
    }
}
