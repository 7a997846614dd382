/*
 * Builds Jetty connections that speak TLS with the SSLContext and SSLParameters of the server's
 * bound JSSE socket, so cipher suites and client authentication match what the ISSLControl
 * configured. Each endpoint gets its own server-mode SSLEngine inside an SslConnection, whose
 * decrypted side carries a SonicHttpsConnection bound to the server.
 */
package progress.message.net.https.server;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;

import progress.message.net.ssl.JSSESSLImpl;

/**
 * Makes a SonicHttpsConnection over TLS for each endpoint. TLS takes the SSLContext and the
 * parameters (cipher suites, client authentication) of the server's SSL server socket.
 */
public class SonicJettyHttpsConnectionFactory extends HttpConnectionFactory
{
    private final SonicHttpsServer m_server;
    private final SSLContext m_context;
    private final SSLParameters m_sslParameters;

    public SonicJettyHttpsConnectionFactory(SonicHttpsServer server)
    {
        m_server = server;
        // The cast needs a socket made by JSSESSLImpl; any other ISSLServerSocket throws
        // ClassCastException here.
        JSSESSLImpl.JSSEServerSocket serverSocket = (JSSESSLImpl.JSSEServerSocket) server.getSSLServerSocket();
        m_context = serverSocket.m_context;
        m_sslParameters = ((SSLServerSocket) serverSocket.getImpl()).getSSLParameters();
    }

    public Connection newConnection(Connector connector, EndPoint endPoint)
    {
        SSLEngine engine = m_context.createSSLEngine();
        engine.setUseClientMode(false);
        engine.setSSLParameters(m_sslParameters);
        SslConnection sslConnection = new SslConnection(connector.getByteBufferPool(), connector.getExecutor(), endPoint, engine);
        EndPoint decrypted = sslConnection.getDecryptedEndPoint();
        // The HTTP connection sits on the decrypted endpoint while the SslConnection returned
        // below sits on the raw one, so Jetty reads ciphertext and passes plaintext inward.
        decrypted.setConnection(configure(new SonicHttpsConnection(m_server, getHttpConfiguration(), connector, decrypted, getHttpCompliance(), isRecordHttpComplianceViolations()), connector, decrypted));
        return configure(sslConnection, connector, endPoint);
    }
}
