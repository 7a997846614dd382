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
	/**
	 * Keeps the owning SonicHttpsServer so service() can reach its connection handler. The other
	 * fields start null and the getters return them as they are.
	 */
	public SonicHttpsConnection(SonicHttpsServer server, HttpConfiguration config, Connector connector, EndPoint endPoint, HttpCompliance compliance, boolean recordComplianceViolations)
	{
		super(config, connector, endPoint, compliance, recordComplianceViolations);
		m_server = server;
	}

	public SonicHttpsServer getSonnicHttpsServerServer()    
    {
        return traceData( m_server );
    }
    
    public ProgressInetAddress getInetAddress()
    {
        return traceData( m_addr );
    }
    
    public X509Certificate getPeerCertificate()
    {
        return traceData( m_cert );
    }
    
    public X509Certificate[] getPeerCertificateChain()
    {
        return traceData( m_certs );
    }
    
    public Socket getSocket()
    {
        return traceData( m_socket );
    }

    /**
     * Returns its argument unchanged. Every getter passes its field through here.
     */
    private <T0> T0 traceData( T0 result )
    {
        return result;
    }
    
	/**
	 * Hands the request to the server's connection handler with a null server argument and the
	 * m_socket field.
	 */
	protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        m_server.getHandler().handle( null, request, response, m_socket );
    }

    public String getCipherSuite()
    {
    	String cipherSuite = ( (SSLSocketImpl) m_socket).getCipherSuite();
    	return cipherSuite;
    }
}
