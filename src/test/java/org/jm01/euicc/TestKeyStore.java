/*
 * Test helper: the JVM under Robolectric has no "AndroidKeyStore" provider, which UiaClient needs
 * to keep a stored session (AES-GCM key under the alias simcat.uia.session.v1). install() adds an
 * in-memory one: KeyGenerator "AES" makes an ordinary AES key of the spec's size under the spec's
 * alias, and KeyStore "AndroidKeyStore" hands it back by alias.
 */
package org.jm01.euicc;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class TestKeyStore {
    /**
     * Shared between Generator and Store. Because it is static, every Store instance sees any key
     * a Generator saved under an alias.
     */
    static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private TestKeyStore() {
    }

    public static synchronized void install() {
        // The provider is registered only once. Later calls return early, and synchronized keeps
        // two concurrent calls from both adding it.
        if (Security.getProvider("AndroidKeyStore") != null) {
            return;
        }
        // The empty anonymous subclass is needed because Provider's constructors are protected.
        Provider provider = new Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
        };
        // JCA creates these classes by reflection from the class names, which is why they are
        // public static nested classes with no-argument constructors.
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", Generator.class.getName());
        // addProvider puts this provider after the JVM's own. An unqualified
        // KeyGenerator.getInstance("AES") therefore still resolves to those; this one is used when
        // a caller names "AndroidKeyStore".
        Security.addProvider(provider);
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        /**
         * Used when init gives no spec and no size.
         */
        private int size = 256;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any parameters other than a KeyGenParameterSpec throw ClassCastException here.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A spec without an explicit key size reports a non-positive value, and such a spec
            // falls back to 256 bits.
            size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            // Changes only the size. An alias set by an earlier spec init on this instance stays
            // in place.
            size = keySize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // A real AES key comes from SunJCE. A size AES rejects fails in init and is
                // rethrown as IllegalStateException.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(size);
                SecretKey key = generator.generateKey();
                // A key is stored only if some spec init gave an alias. Otherwise it is returned
                // but cannot be found by alias.
                if (alias != null) {
                    keys.put(alias, key);
                }
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A view over the shared key map. Loading and storing do nothing, and there are no
     * certificates.
     */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The date reported is the time of the query, not when the key was made.
            return keys.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password and chain are ignored. A key that is not a SecretKey fails the cast.
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the live key set of the concurrent map, so keys added or removed during
            // the enumeration may or may not appear.
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
