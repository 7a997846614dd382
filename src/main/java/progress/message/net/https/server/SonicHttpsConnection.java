/*
 * A Jetty HTTP connection that keeps a link to its owning SonicHttpsServer and holds peer details
 * (address, certificate, chain, socket) for its getters to return. service hands each request to
 * that server's connection handler together with the held socket. getCipherSuite reads the suite
 * from that socket.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnection;

import progress.message.net.ProgressInetAddress;
import progress.message.security.cert.X509Certificate;

public class SonicHttpsConnection extends HttpConnection
{
	SonicHttpsServer m_server = null;
	
	ProgressInetAddress m_addr = null;
	
	X509Certificate m_cert = null;
	
	X509Certificate[] m_certs = null;
		
	Socket m_socket = null;
	public SonicHttpsConnection(SonicHttpsServer server, HttpConfiguration config, Connector connector, EndPoint endPoint, HttpCompliance compliance, boolean recordComplianceViolations)
	{
		super(config, connector, endPoint, compliance, recordComplianceViolations);
		// The server reference is the only route service has to the connection handler, so it must
		// be non-null before any request is serviced.
		m_server = server;
	}

	public SonicHttpsServer getSonicHttpsServer()    
    {
        return m_server;
    }
    
    public ProgressInetAddress getInetAddress()
    {
        return m_addr;
    }
    
    public X509Certificate getPeerCertificate()
    {
        return m_cert;
    }
    
    public X509Certificate[] getPeerCertificateChain()
    {
        return m_certs;
    }
    
    public Socket getSocket()
    {
        return m_socket;
    }

	protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // The server argument is passed as null here, and the held socket is passed through as the
        // raw connection.
        m_server.getHandler().handle( null, request, response, m_socket );
    }

    public String getCipherSuite()
    {
    	// The cast requires m_socket to be an SSLSocketImpl, the wrapper type that
    	// SonicHttpsServer.acceptSocket returns, and a socket to have been set.
    	return ( (SSLSocketImpl) m_socket).getCipherSuite();
    }
}
