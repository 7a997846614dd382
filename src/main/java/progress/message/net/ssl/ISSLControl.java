package progress.message.net.ssl;

import java.util.Vector;

/**
 * The TLS settings of a server socket. Each method returns false when it cannot do what it was
 * asked.
 */
public interface ISSLControl
{
    /**
     * @param chainForm "LIST": a comma-separated list of certificate files, the server's first
     * @param keyForm "PKCS8": a PKCS#8 private key file, encrypted with the password when one is given
     */
    boolean configureKeyAndCertificate(String chain, String chainForm, String key, String keyForm, String password);

    /**
     * @param cipherSuites the suites to enable; null or empty keeps the defaults
     */
    boolean configureCipherSuites(Vector cipherSuites);

    /**
     * Trusts every CA certificate in the folder and requires client certificates.
     */
    boolean configureTrustDecider(String caCertsDir, Object decider);
}
