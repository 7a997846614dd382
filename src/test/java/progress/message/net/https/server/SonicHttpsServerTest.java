/*
 * Runs SonicHttpsServer end to end on loopback: each test starts a server on a free port with the
 * test key material, sends a raw HTTP/1.1 request over a TLS client socket, and checks the status
 * line. It covers tunnel requests against 404 responses, required client certificates,
 * configuration errors thrown while starting, and stop releasing the port and ending accept.
 */
package progress.message.net.https.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;
import progress.message.net.prAccessor;

class SonicHttpsServerTest
{
    static final String SSL = "src/test/resources/ssl/";

    SonicHttpsServer server;

    /**
     * keyValues are key/value pairs set after the defaults, so props("SSL_PRIVATE_KEY_PASSWORD",
     * "wrong") replaces "secret".
     */
    static Properties props(String... keyValues)
    {
        Properties p = new Properties();
        p.setProperty("SSL_CERTIFICATE_CHAIN", SSL + "server.pem");
        p.setProperty("SSL_PRIVATE_KEY", SSL + "server.key");
        p.setProperty("SSL_PRIVATE_KEY_PASSWORD", "secret");
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    int start(Properties p) throws Exception
    {
        server = new SonicHttpsServer(new ProgressInetAddress(InetAddress.getLoopbackAddress()), 0, 50, p);
        server.start();
        return server.sonicHttpsServerConnector().getLocalPort();
    }

    @AfterEach
    void stop() throws Exception
    {
        if (server != null)
            server.stop();
    }

    /** Returns the response's status line, or the error that ended the exchange. */
    static String get(int port, String path, KeyManager[] keys) throws Exception
    {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Trusting any server certificate spares a trust store; null keys mean the client offers
        // no certificate.
        ctx.init(keys, new TrustManager[] { new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port))
        {
            // Connection: close ends the exchange after one response, of which only the status
            // line is read.
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
        catch (IOException e)
        {
            // The error comes back as text so a refused handshake shows as a result not starting
            // with "HTTP/".
            return e.toString();
        }
    }

    @Test
    void tunnelRequestOpensAConnectionAndOthersGet404() throws Exception
    {
        int port = start(props());
        Future<HttpsConnectionSocket> accepted = Executors.newSingleThreadExecutor().submit(server::acceptHttpsConnection);
        assertEquals("HTTP/1.1 404 Not Found", get(port, "/other", null));
        // Half a second after a non-tunnel request nothing has been accepted, so /other opened no
        // tunnel connection.
        assertThrows(TimeoutException.class, () -> accepted.get(500, TimeUnit.MILLISECONDS));
        assertEquals("HTTP/1.1 200 OK", get(port, "/tunnel", null));
        assertEquals(InetAddress.getLoopbackAddress(), accepted.get(5, TimeUnit.SECONDS).getClientAddress());
    }

    @Test
    void clientAuthenticationRequiresACertificateTheCASigned() throws Exception
    {
        int port = start(props("SSL_CLIENT_AUTHENTICATION", "true", "SSL_CA_CERTIFICATES_DIR", SSL + "ca"));
        // Without a client certificate the handshake fails, giving error text instead of a status
        // line.
        assertFalse(get(port, "/tunnel", null).startsWith("HTTP/"));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(SSL + "client.p12"))
        {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        assertEquals("HTTP/1.1 200 OK", get(port, "/tunnel", kmf.getKeyManagers()));
    }

    @Test
    void configurationErrorsEndTheConstructor(@TempDir Path emptyDir)
    {
        assertConfigError("CertLoadFailure", props("SSL_PRIVATE_KEY", SSL + "missing.key"));
        assertConfigError("CertLoadFailure", props("SSL_PRIVATE_KEY_PASSWORD", "wrong"));
        // The key file given as the chain fails to parse as a certificate.
        assertConfigError("CertLoadFailure", props("SSL_CERTIFICATE_CHAIN", SSL + "server.key"));
        assertConfigError("CipherSuiteConfig", props("SSL_CIPHER_SUITES", "TLS_NO_SUCH_SUITE"));
        // An empty folder holds no CA certificate, so trust cannot be configured.
        assertConfigError("CACertLoadFailure", props("SSL_CLIENT_AUTHENTICATION", "true", "SSL_CA_CERTIFICATES_DIR", emptyDir.toString()));
    }

    void assertConfigError(String key, Properties p)
    {
        ESocketConfigException e = assertThrows(ESocketConfigException.class, () -> start(p));
        // The message must start with the bundle's text for the key and is shown if the check
        // fails.
        assertTrue(e.getMessage().startsWith(prAccessor.getString(key)), e.getMessage());
    }

    @Test
    void stopFreesThePortAndEndsAccepting() throws Exception
    {
        int port = start(props("SSL_CIPHER_SUITES", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"));
        assertEquals("HTTP/1.1 404 Not Found", get(port, "/", null));
        server.stop();
        // Binding a plain socket to the same port succeeds only if stop released it.
        new ServerSocket(port, 50, InetAddress.getLoopbackAddress()).close();
        // After stop, accepting throws instead of blocking.
        assertThrows(ESocketConfigException.class, server::acceptHttpsConnection);
        // A second stop must still return within a second.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(1), server::stop);
    }
}
