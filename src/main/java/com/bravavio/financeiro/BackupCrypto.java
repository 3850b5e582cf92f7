/*
 * Encrypts the whole state JSON into a version-2 envelope and reverses it. PBKDF2-HMAC-SHA256 with
 * 600000 iterations and a fresh 16-byte random salt derives a 256-bit AES-GCM key, and a fixed AAD
 * label ties the ciphertext to this format. Salt, IV and ciphertext are stored as standard (not
 * URL) base64. `decrypt` first checks the header fields that `encrypt` writes, then re-derives the
 * key and lets the GCM tag decide. Every later failure becomes a single message, so a wrong
 * password and a corrupted file look the same.
 */
package com.bravavio.financeiro;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Password-protected backup (format v2): PBKDF2-SHA256 derives the AES-256-GCM key. */
public final class BackupCrypto {
    /**
     * Written into each envelope and required to match exactly on decrypt. Changing it makes older
     * backups unreadable.
     */
    public static final int ITERATIONS = 600000;

    /**
     * Requests a 256-bit output. `clearPassword` in `finally` wipes only the spec's internal copy,
     * even when derivation throws. The caller's array is left as is.
     */
    private static SecretKey derive(char[] password, byte[] salt, int iterations) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } finally { spec.clearPassword(); }
    }

    public static JSONObject encrypt(JSONObject state, char[] password) throws Exception {
        // The 12-character minimum applies only when encrypting. `decrypt` accepts any length.
        if (password.length < 12) throw new IllegalArgumentException("Use uma senha de backup com pelo menos 12 caracteres.");
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider generates one, and `getIV` reads it back. `decrypt`
        // later insists that it be 12 bytes.
        aes.init(Cipher.ENCRYPT_MODE, derive(password, salt, ITERATIONS));
        aes.updateAAD("bravavio-backup-v2".getBytes(StandardCharsets.UTF_8));
        Base64.Encoder encoder = Base64.getEncoder();
        return Engine.obj("format", "bravavio-backup", "version", 2, "kdf", "PBKDF2-SHA256", "iterations", ITERATIONS,
            "salt", encoder.encodeToString(salt), "iv", encoder.encodeToString(aes.getIV()),
            "data", encoder.encodeToString(aes.doFinal(state.toString().getBytes(StandardCharsets.UTF_8))));
    }

    public static JSONObject decrypt(JSONObject envelope, char[] password) throws Exception {
        // The header check sits outside the `try`, so format errors keep their own message instead
        // of the password message.
        if (!envelope.optString("format").equals("bravavio-backup") || envelope.optInt("version") != 2
            || !envelope.optString("kdf").equals("PBKDF2-SHA256") || envelope.optInt("iterations") != ITERATIONS) {
            throw new IllegalArgumentException("Formato de backup protegido inválido.");
        }
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] salt = decoder.decode(envelope.getString("salt"));
            byte[] nonce = decoder.decode(envelope.getString("iv"));
            // Wrong lengths throw a bare exception purely to reach the shared catch below.
            if (salt.length != 16 || nonce.length != 12) throw new Exception();
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, derive(password, salt, ITERATIONS), new GCMParameterSpec(128, nonce));
            aes.updateAAD("bravavio-backup-v2".getBytes(StandardCharsets.UTF_8));
            // A wrong password derives a different key, so the tag check inside `doFinal` throws
            // here.
            byte[] decrypted = aes.doFinal(decoder.decode(envelope.getString("data")));
            return new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalArgumentException("Senha incorreta ou backup corrompido."); }
    }
}
