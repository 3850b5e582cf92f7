/*
 * Runs three handshakes that tie a server-issued envelope to this installation's RSA key pair:
 * device activation, account linking and a managed login. Each prepare method stores a pending
 * record in SecureStore holding a fresh nonce and an expiry, then returns a URL that carries the
 * public key and that nonce. The matching open method reads the record, decrypts the envelope with
 * the private key and has ActivationCrypto check the result against the record. Every step gets
 * its pair from keys, so prepare and open must see the same pair. Only the activation record is
 * ever cleared, by complete.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/** Protected activation bound to this installation. */
public final class DevicePairing {
    /**
     * Changing this alias orphans the stored key, so a new pair is made and envelopes built for
     * the old public key can no longer be opened.
     */
    private static final String ALIAS = "bravavio.device.pairing.v1";
    /**
     * URL-safe Base64 without padding, so the key and nonce can go straight into URLs.
     */
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();

    /**
     * Returns one stable pair per installation: on API 35 and up it lives in the Android keystore,
     * below that in SecureStore, and it is created on first use in either case.
     */
    private static KeyPair keys(Context c) throws Exception {
        if (Build.VERSION.SDK_INT >= 35) {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded, with a null parameter, before it can be
            // queried.
            ks.load(null);
            if (ks.containsAlias(ALIAS))
                return new KeyPair(ks.getCertificate(ALIAS).getPublicKey(),
                        (PrivateKey) ks.getKey(ALIAS, null));
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // The key may only decrypt, with OAEP padding and SHA-256 for both the digest and
            // MGF1, so the keystore rejects any other use of it.
            kpg.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(3072).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256).setMgf1Digests(KeyProperties.DIGEST_SHA256)
                    .setCertificateSubject(new X500Principal("CN=Bravavio device"))
                    .setCertificateSerialNumber(BigInteger.ONE).build());
            return kpg.generateKeyPair();
        }
        // Below API 35 the key pair is kept in SecureStore.
        String saved = SecureStore.read(c, "pairing_private");
        if (saved != null) {
            JSONObject o = new JSONObject(saved);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // Rebuilds the pair from the stored X.509 and PKCS#8 encodings.
            return new KeyPair(kf.generatePublic(new X509EncodedKeySpec(DEC.decode(o.getString("public")))),
                    kf.generatePrivate(new PKCS8EncodedKeySpec(DEC.decode(o.getString("private")))));
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(3072);
        KeyPair pair = kpg.generateKeyPair();
        // Both halves are saved together, so the next call reloads this same pair.
        SecureStore.write(c, "pairing_private", Engine.obj(
                "public", ENC.encodeToString(pair.getPublic().getEncoded()),
                "private", ENC.encodeToString(pair.getPrivate().getEncoded())).toString());
        return pair;
    }

    public static JSONObject prepare(Context c) throws Exception {
        KeyPair pair = keys(c);
        // 32 random bytes encode to 43 URL-safe characters.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String n = ENC.encodeToString(nonce), key = ENC.encodeToString(pair.getPublic().getEncoded());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pair.getPublic().getEncoded());
        // Fingerprint: first 8 bytes of the key hash, in groups of two.
        StringBuilder fp = new StringBuilder();
        // Hex-encodes the first 8 digest bytes and puts a space before bytes 2, 4 and 6, so 0A 1B
        // 2C 3D 4E 5F 60 71 becomes "0A1B 2C3D 4E5F 6071".
        for (int i = 0; i < 8; i++) {
            if (i > 0 && i % 2 == 0) fp.append(' ');
            fp.append(String.format(Locale.US, "%02X", digest[i] & 255));
        }
        // The pending record expires 30 minutes (1,800,000 ms) from now. open checks that expiry.
        SecureStore.write(c, "pairing_pending", Engine.obj(
                "nonce", n, "fingerprint", fp.toString(), "expiresAt", System.currentTimeMillis() + 1800000L).toString());
        return Engine.obj("fingerprint", fp.toString(),
                "url", "https://service.example/integracao/vincular?key=" + URLEncoder.encode(key, "UTF-8")
                        + "&nonce=" + n + "&handoff=app&client=" + (AccountGate.admin(c) ? "admin" : "public"));
    }

    public static JSONObject open(Context c, JSONObject envelope) throws Exception {
        if (!envelope.optString("format").equals("bravavio-activation") || envelope.optInt("version") != 1)
            throw new Exception("Use a ativação protegida gerada pelo painel do Bravavio.");
        String saved = SecureStore.read(c, "pairing_pending");
        if (saved == null) throw new Exception("Inicie um vínculo neste celular antes de importar.");
        JSONObject pending = new JSONObject(saved);
        // A record without expiresAt reads as 0 and counts as expired.
        if (pending.optLong("expiresAt") < System.currentTimeMillis())
            throw new Exception("O vínculo expirou. Gere um novo pelo aplicativo.");
        JSONObject activation;
        // Decryption, binding and server validation failures all surface as the same message,
        // which hides which check failed.
        try {
            activation = ActivationCrypto.open(envelope, keys(c).getPrivate());
            ActivationCrypto.requireBinding(activation, pending, System.currentTimeMillis(), "https://service.example");
            activation = BankClient.validateActivation(activation);
        } catch (Exception e) { throw new Exception("Essa ativação expirou ou pertence a outro celular. Gere um novo vínculo pelo app."); }
        // The pending record is kept, so complete must be called once the activation has been
        // used.
        return activation;
    }

    public static void complete(Context c) { SecureStore.remove(c, "pairing_pending"); }

    public static JSONObject prepareAccount(Context c) throws Exception {
        KeyPair pair = keys(c);
        byte[] nonce = new byte[32]; new SecureRandom().nextBytes(nonce);
        String n = ENC.encodeToString(nonce), key = ENC.encodeToString(pair.getPublic().getEncoded());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pair.getPublic().getEncoded());
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 8; i++) { if (i > 0 && i % 2 == 0) fp.append(' '); fp.append(String.format(Locale.US, "%02X", digest[i] & 255)); }
        // Unlike prepare, this record stores no fingerprint.
        SecureStore.write(c, "billing_pending", Engine.obj("nonce", n, "expiresAt", System.currentTimeMillis() + 1800000L).toString());
        return Engine.obj("fingerprint", fp.toString(),
                "url", "https://service.example/assinatura/vincular?key=" + URLEncoder.encode(key, "UTF-8") + "&nonce=" + n);
    }

    public static JSONObject openAccount(Context c, JSONObject envelope) throws Exception {
        String saved = SecureStore.read(c, "billing_pending");
        if (saved == null) throw new Exception("Comece a conexão da conta pelo aplicativo.");
        // No format or version check is made here. Only the mode is checked, after the binding.
        JSONObject activation = ActivationCrypto.open(envelope, keys(c).getPrivate());
        ActivationCrypto.requireBinding(activation, new JSONObject(saved), System.currentTimeMillis(), "https://service.example");
        if (!activation.optString("mode").equals("subscription-account"))
            throw new Exception("Vínculo de conta inválido.");
        return activation;
    }

    /** Starts managed onboarding bound to this device's key. */
    static JSONObject prepareLogin(Context c) throws Exception {
        KeyPair pair = keys(c);
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String n = ENC.encodeToString(nonce);
        // The login window is 15 minutes (900,000 ms).
        SecureStore.write(c, "setup_login_pending", Engine.obj("nonce", n, "expiresAt", System.currentTimeMillis() + 900000L).toString());
        // Key and nonce follow the '#', in the URL fragment, and are added without URL-encoding.
        return Engine.obj("url", "https://service.example/conta#key="
                + ENC.encodeToString(pair.getPublic().getEncoded())
                + "&nonce=" + n + "&client=" + (AccountGate.admin(c) ? "admin" : "public"));
    }

    static JSONObject openLogin(Context c, JSONObject envelope) throws Exception {
        String saved = SecureStore.read(c, "setup_login_pending");
        if (saved == null) throw new IllegalArgumentException("Comece o login pelo aplicativo.");
        JSONObject identity = ActivationCrypto.open(envelope, keys(c).getPrivate());
        ActivationCrypto.requireBinding(identity, new JSONObject(saved), System.currentTimeMillis(), "https://service.example");
        // Requires the managed mode, a sub of 1 to 255 characters, an email accepted by
        // Onboarding.email and a name of at most 100 characters. The name may be empty.
        if (!"managed-onboarding-v1".equals(identity.optString("mode"))
                || identity.optString("sub").isEmpty() || identity.optString("sub").length() > 255
                || !Onboarding.email(identity.optString("email"))
                || identity.optString("name").length() > 100)
            throw new IllegalArgumentException("Identidade Google inválida.");
        // Builds a fresh object, so only these fields and account pass on from the decrypted
        // identity.
        JSONObject verified = Engine.obj("mode", "verified", "sub", identity.optString("sub"), "name", identity.optString("name"), "email", identity.optString("email"));
        if (identity.optJSONObject("account") != null) Engine.put(verified, "account", identity.optJSONObject("account"));
        return verified;
    }
}
