/*
 * Implements the SSL interfaces on JSSE. A Control gathers key managers from a certificate chain
 * and PKCS#8 key, trust managers from a folder of CA certificates, and a cipher-suite list,
 * storing each only when fully built and otherwise returning false. JSSEServerSocket reads that
 * state once, in its constructor, to build a TLS SSLContext and bind an SSLServerSocket, so
 * configuration must finish before createSSLServerSocket is called.
 */
package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import progress.message.net.ProgressInetAddress;

/**
 * The SSL interfaces on JSSE.
 */
public class JSSESSLImpl implements ISSLImpl
{
    public ISSLControl createSSLServerControl()
    {
        return new Control();
    }

    public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog, ISSLControl control, Properties props) throws IOException
    {
        // The cast needs a Control made by createSSLServerControl; any other ISSLControl
        // implementation throws ClassCastException.
        return new JSSEServerSocket((Control) control, bindAddr, port, backlog);
    }

    static class Control implements ISSLControl
    {
        /**
         * Each field stays null until its configure method succeeds; null managers go to
         * SSLContext.init as null, which then uses the provider's defaults.
         */
        private KeyManager[] m_keyManagers = null;
        private TrustManager[] m_trustManagers = null;
        private String[] m_cipherSuites = null;

        public boolean configureKeyAndCertificate(String chain, String chainForm, String key, String keyForm, String password)
        {
            if (chain == null || key == null || !"LIST".equals(chainForm) || !"PKCS8".equals(keyForm))
                return false;
            try
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // For example "server.pem, ca.pem" splits into "server.pem" and " ca.pem", trimmed
                // on open; the server's certificate must come first, since its key algorithm picks
                // the KeyFactory below.
                String[] files = chain.split(",");
                Certificate[] certs = new Certificate[files.length];
                for (int i = 0; i < files.length; i++)
                {
                    try (InputStream in = new FileInputStream(files[i].trim()))
                    {
                        certs[i] = cf.generateCertificate(in);
                    }
                }

                byte[] der = Files.readAllBytes(new File(key).toPath());
                String text = new String(der, StandardCharsets.US_ASCII);
                // A file starting with -----BEGIN is PEM: header and footer lines are removed and
                // the MIME decoder, which skips line breaks, yields DER; other files are taken as
                // DER.
                if (text.startsWith("-----BEGIN"))
                    der = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
                // With no password an empty array is used, because the key store entry and the key
                // manager factory must get the same password.
                char[] pwd = password == null ? new char[0] : password.toCharArray();
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
                // With a password the bytes must be an EncryptedPrivateKeyInfo; a wrong password
                // throws, and the method returns false.
                if (password != null)
                {
                    // JSSE names a PBES2 scheme only by its parameters.
                    EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                    String alg = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
                    Cipher cipher = Cipher.getInstance(alg);
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pwd)), info.getAlgParameters());
                    spec = info.getKeySpec(cipher);
                }

                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                // The whole chain goes under one alias; an RSA server certificate, for example,
                // selects an RSA KeyFactory.
                ks.setKeyEntry("key", KeyFactory.getInstance(certs[0].getPublicKey().getAlgorithm()).generatePrivate(spec), pwd, certs);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pwd);
                m_keyManagers = kmf.getKeyManagers();
                return true;
            }
            catch (Exception e)
            {
                // Any failure leaves m_keyManagers as it was, so an earlier successful
                // configuration stays in effect.
                return false;
            }
        }

        public boolean configureCipherSuites(Vector cipherSuites)
        {
            // Nothing requested counts as success, with m_cipherSuites left null so the socket
            // keeps its default suites.
            if (cipherSuites == null || cipherSuites.isEmpty())
                return true;
            try
            {
                String[] suites = (String[]) cipherSuites.toArray(new String[0]);
                // Names are checked against the suites the default context supports; one unknown
                // name such as TLS_NO_SUCH_SUITE rejects the whole list.
                if (!Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()).containsAll(Arrays.asList(suites)))
                    return false;
                m_cipherSuites = suites;
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        /**
         * The decider is not used: the folder's certificates decide.
         */
        public boolean configureTrustDecider(String caCertsDir, Object decider)
        {
            // listFiles gives null when the path is not a readable folder; an empty folder gives
            // an empty array and fails at the size check.
            File[] files = new File(caCertsDir).listFiles();
            if (files == null)
                return false;
            try
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                for (int i = 0; i < files.length; i++)
                {
                    try (InputStream in = new FileInputStream(files[i]))
                    {
                        // Aliases follow the file index, ca0, ca1 and so on, so each is unique;
                        // files that do not parse are skipped.
                        ks.setCertificateEntry("ca" + i, cf.generateCertificate(in));
                    }
                    catch (Exception e)
                    {
                        // not a certificate
                    }
                }
                if (ks.size() == 0)
                    return false;
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                m_trustManagers = tmf.getTrustManagers();
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    /**
     * A bound SSLServerSocket and the SSLContext that it was made from.
     */
    public static class JSSEServerSocket implements ISSLServerSocket
    {
        /**
         * Public so the Jetty connection factory can create SSLEngines with the same keys and
         * trust managers.
         */
        public final SSLContext m_context;
        private final SSLServerSocket m_socket;

        JSSEServerSocket(Control control, ProgressInetAddress bindAddr, int port, int backlog) throws IOException
        {
            try
            {
                m_context = SSLContext.getInstance("TLS");
                m_context.init(control.m_keyManagers, control.m_trustManagers, null);
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
            // Port 0 asks the system for a free port; a null bind address listens on all local
            // addresses.
            m_socket = (SSLServerSocket) m_context.getServerSocketFactory().createServerSocket(port, backlog, bindAddr == null ? null : bindAddr.getInetAddress());
            if (control.m_cipherSuites != null)
                m_socket.setEnabledCipherSuites(control.m_cipherSuites);
            // Client certificates are required exactly when trust managers were configured; a
            // client without one the trust managers accept fails the handshake.
            m_socket.setNeedClientAuth(control.m_trustManagers != null);
        }

        public ServerSocket getImpl()
        {
            return m_socket;
        }

        public void setSoTimeout(int timeout) throws IOException
        {
            m_socket.setSoTimeout(timeout);
        }

        public ISSLSocket accept() throws IOException
        {
            // Blocks until a client connects; the handshake is not forced here but runs on first
            // I/O or getSession.
            final SSLSocket socket = (SSLSocket) m_socket.accept();
            return new ISSLSocket()
            {
                public void setSoTimeout(int timeout) throws IOException
                {
                    socket.setSoTimeout(timeout);
                }

                public String getCipherSuite()
                {
                    // getSession runs the handshake if needed; when it fails, the session reports
                    // SSL_NULL_WITH_NULL_NULL instead of throwing.
                    return socket.getSession().getCipherSuite();
                }
            };
        }
    }
}
