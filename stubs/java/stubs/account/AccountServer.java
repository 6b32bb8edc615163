/*
 * A stand-in for the account service (the HTTPS endpoints that UiaClient, PassportActivity and
 * PasskeyFlow call: send code, sign in with code, account, session, locale, passkey options and
 * passkey lists). The real service cannot be had here. This one listens on this machine's loopback
 * only and ALWAYS refuses: every request, whatever its path, method or body, gets HTTP 403 with
 * {"ok":false,"error":"refused"}. It never hands out a token, a ticket or a pass, so nothing can
 * pass the sign-in gate through it.
 *
 * The setting: the system property simcat.account.url, a base URL such as https://127.0.0.1:17843.
 * Endpoints.BASE_URL (and through it StringDecryptor's and StringDecoder's endpoint members) is
 * read from it; when it is unset the client has no base URL and sends nothing. start() listens on
 * the port that the property names (it must point at 127.0.0.1 or localhost), or, when the
 * property is unset, on a free loopback port and sets the property itself. Set the property
 * before the account classes are first loaded (for example -Dsimcat.account.url=... on the JVM).
 *
 * It speaks TLS, since the client opens HttpsURLConnection: start() makes a self-signed EC
 * certificate for 127.0.0.1/localhost and LoopbackTls makes this JVM trust it (and keeps trusting
 * the usual roots), as a test machine with the stand-in's certificate installed would.
 */
package stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

public final class AccountServer {
    public static final String SETTING = "simcat.account.url";
    /** Kept as a system property, so every class loader of this JVM reads the same count. */
    private static final String REFUSED = "simcat.account.refused";
    private static HttpsServer server;

    private AccountServer() {
    }

    /** Starts the refusing server once and returns the base URL the client is pointed at. */
    public static synchronized String start() throws Exception {
        if (server != null) {
            return System.getProperty(SETTING);
        }
        String configured = System.getProperty(SETTING, "");
        int port = 0;
        if (!configured.isEmpty()) {
            URL url = new URL(configured);
            if (!"127.0.0.1".equals(url.getHost()) && !"localhost".equals(url.getHost())) {
                throw new IllegalStateException(SETTING + " must point at loopback: " + configured);
            }
            port = url.getPort();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(SelfSignedCertificate.create(keys)));
        SSLContext context = LoopbackTls.serverContext(keys.getPrivate(), cert);
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException inUse) {
            // Another class loader of this JVM (a second Robolectric sandbox) already runs the
            // stand-in on that port; its certificate is trusted through the shared setting.
            LoopbackTls.trustShared();
            return configured;
        }
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.createContext("/", AccountServer::refuse);
        created.start();
        server = created;
        LoopbackTls.trust(cert);
        String base = "https://127.0.0.1:" + created.getAddress().getPort();
        System.setProperty(SETTING, base);
        return base;
    }

    /** How many requests this stand-in has answered (each one refused). */
    public static int requestCount() {
        return Integer.parseInt(System.getProperty(REFUSED, "0"));
    }

    private static void refuse(HttpExchange exchange) {
        try {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[2048];
                while (in.read(buf) != -1) {
                    // The body is read and dropped; no request is ever granted.
                }
            }
            synchronized (System.class) {
                System.setProperty(REFUSED, Integer.toString(requestCount() + 1));
            }
            byte[] body = "{\"ok\":false,\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }
}
