// Stand-in for the Android Keystore device service, which Robolectric lacks, for runs and tests.
package keystore.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JCA provider named "AndroidKeyStore" serving the KeyStore type "AndroidKeyStore", KeyGenerator
 * "AES" and KeyPairGenerator "RSA". Generators take a KeyGenParameterSpec and keep the key under
 * its keystore alias. Keys are ordinary JDK key objects kept in memory for the life of the process,
 * as the device service keeps them for the life of the installation. The spec's purposes, paddings
 * and digests are not enforced.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Adds the provider at the end of the list, once. Requests that name no provider keep going to
     * the usual providers; the KeyStore type "AndroidKeyStore" is found because no other provider
     * has it, and the generators are reached by naming "AndroidKeyStore".
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore device service");
        add("KeyStore", NAME, StoreSpi.class, StoreSpi::new);
        add("KeyGenerator", "AES", AesGeneratorSpi.class, AesGeneratorSpi::new);
        add("KeyPairGenerator", "RSA", RsaGeneratorSpi.class, RsaGeneratorSpi::new);
    }

    private void add(String type, String algorithm, Class<?> spi, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, spi.getName(), null, null) {
            @Override public Object newInstance(Object constructorParameter) {
                return factory.get();
            }
        });
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec))
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        return (KeyGenParameterSpec) params;
    }

    private static final class AesGeneratorSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = spec(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key bytes stay readable, so getEncoded returns them, unlike the device service,
            // whose secret keys give null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    private static final class RsaGeneratorSpi extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = spec(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            KeyPairGenerator rsa;
            try {
                rsa = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
            KeyPair pair = rsa.generateKeyPair();
            // The private key is an ordinary JDK key whose encoding can be read, unlike a
            // device-held key, whose getEncoded gives null.
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new KeyCertificate(pair.getPublic())));
            return pair;
        }
    }

    /** Stands for the self-signed certificate the service makes with a key pair: it only carries the public key. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("the stand-in certificate has no encoding");
        }

        @Override public void verify(PublicKey key) throws CertificateException {
            throw new CertificateException("the stand-in certificate has no signature");
        }

        @Override public void verify(PublicKey key, String sigProvider) throws CertificateException {
            throw new CertificateException("the stand-in certificate has no signature");
        }

        @Override public String toString() {
            return "stand-in certificate for a " + publicKey.getAlgorithm() + " key";
        }
    }

    private static final class StoreSpi extends KeyStoreSpi {
        private static Entry entry(String alias) {
            return ENTRIES.get(alias);
        }

        @Override public void engineLoad(KeyStore.LoadStoreParameter param) {}

        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = entry(alias);
            return e == null ? null : e.key;
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = entry(alias);
            if (e == null) return null;
            if (e.key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) e.key);
            return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, new Certificate[] {e.certificate});
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = entry(alias);
            return e == null || e.certificate == null ? null : new Certificate[] {e.certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : e.certificate;
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Storing a supplied key is refused here, while the device service can import keys
            // into the store.
            throw new KeyStoreException("the stand-in only stores keys made by its generators");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the stand-in only stores keys made by its generators");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the stand-in only stores keys made by its generators");
        }

        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override public int engineSize() {
            return ENTRIES.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            // Always false here, since only generated keys are kept, while the device service can
            // also hold trusted certificate entries.
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
                    if (e.getValue().certificate == cert) return e.getKey();
            }
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android Keystore is not written to a stream");
        }
    }
}
