/*
 * Part of the stand-in for the account service (see AccountServer): the TLS set-up between the
 * loopback stand-in and the app's HttpsURLConnection. The server side presents the stand-in's
 * self-signed certificate; on the client side this JVM's default HTTPS socket factory is replaced
 * by one that trusts the certificates the stand-ins published (system property
 * simcat.loopback.certs, Base64 DER, comma separated, so every Robolectric class loader sees the
 * same list) and otherwise trusts exactly what the JVM's default trust store trusts.
 */
package stubs.account;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

public final class LoopbackTls {
    public static final String CERTS = "simcat.loopback.certs";

    private LoopbackTls() {
    }

    static SSLContext serverContext(final PrivateKey key, final X509Certificate cert) throws Exception {
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            public String chooseClientAlias(String[] type, Principal[] issuers, Socket socket) { return null; }
            public String[] getServerAliases(String type, Principal[] issuers) { return new String[] { "stand-in" }; }
            public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
                return type == null || type.startsWith("EC") ? "stand-in" : null;
            }
            public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine engine) {
                return chooseServerAlias(type, issuers, null);
            }
            public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[] { cert }; }
            public PrivateKey getPrivateKey(String alias) { return key; }
        };
        SSLContext context = newContext();
        context.init(new KeyManager[] { keys }, null, null);
        return context;
    }

    /** Publishes a stand-in certificate to this JVM and installs the trusting socket factory. */
    public static synchronized void trust(X509Certificate cert) throws Exception {
        String encoded = Base64.getEncoder().encodeToString(cert.getEncoded());
        String list = System.getProperty(CERTS, "");
        if (!Arrays.asList(list.split(",")).contains(encoded)) {
            System.setProperty(CERTS, list.isEmpty() ? encoded : list + "," + encoded);
        }
        trustShared();
    }

    /** Installs the trusting socket factory for the certificates already published. */
    public static synchronized void trustShared() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager system = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                system = (X509TrustManager) manager;
            }
        }
        final X509TrustManager fallback = system;
        X509TrustManager trusting = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                fallback.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain != null && chain.length > 0 && published(chain[0])) {
                    chain[0].checkValidity();
                    return;
                }
                fallback.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return fallback.getAcceptedIssuers();
            }
        };
        SSLContext context = newContext();
        context.init(null, new TrustManager[] { trusting }, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static boolean published(X509Certificate cert) throws CertificateException {
        String encoded = Base64.getEncoder().encodeToString(cert.getEncoded());
        for (String entry : System.getProperty(CERTS, "").split(",")) {
            if (entry.equals(encoded)) {
                return true;
            }
        }
        return false;
    }

    private static SSLContext newContext() throws Exception {
        // The JDK's own TLS provider is asked for first, so the same engine serves both ends even
        // where another provider (Conscrypt under Robolectric) is installed ahead of it.
        try {
            return SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception noSunJsse) {
            return SSLContext.getInstance("TLS");
        }
    }

}
