// Stands in for the phone's key store ("AndroidKeyStore"), which Robolectric lacks: a JCA provider
// whose KeyStore and AES KeyGenerator keep real JDK AES keys in memory, by alias.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The key store's contents: alias to key, for the life of the JVM (as on a phone). */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Generator(); }
        });
    }

    /** KeyStore "AndroidKeyStore": nothing to load or store; keys are only made by the generator. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * The stub gives no creation date, where the Android key store returns the date the entry
         * was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * KeyGenerator "AES" of "AndroidKeyStore": init takes an android KeyGenParameterSpec, read by
     * reflection (Robolectric loads android classes in its own class loader); the key goes into
     * the store under the spec's alias.
     */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                // Only the alias and key size are read; purposes, block modes and the other spec
                // settings that the Android key store enforces when the key is used are ignored
                // here.
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                bits = size > 0 ? size : 256;
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new IllegalArgumentException("expected a KeyGenParameterSpec", e);
            }
            this.random = random != null ? random : new SecureRandom();
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("init with a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("init with a KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike an Android
            // key store key, whose material stays in the key store and whose getEncoded gives
            // null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
