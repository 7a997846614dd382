/*
 * Builds a TLS broker server on top of SonicHttpServer. The constructor adds the HTTPS tunnel
 * protocol factory to the connection handler and configures key, certificate, cipher suites and
 * optional client authentication from the SSL_* properties. It then creates the SSL server socket
 * and wires a Jetty server, connection factory and connector that reuse the same port.
 * acceptSocket wraps accepted TLS sockets. Tunnel connections are queued by addHttpsConnection and
 * taken by acceptHttpsConnection until the one-shot stop runs.
 */
package progress.message.net.https.server;

import com.sonicsw.security.ssl.SSLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jetty.util.thread.QueuedThreadPool;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;
import progress.message.net.https.server.tunnel.HttpsTunnelHandlerFactory;
import progress.message.net.prAccessor;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

public class SonicHttpsServer extends SonicHttpServer
{
	private static final long serialVersionUID = 3256438088602695733L;
	
    private ISSLServerSocket m_serverSocket = null; 
    /**
     * -1 means no accept timeout has been applied yet, so the first acceptSocket call with any
     * other value sets it on the socket.
     */
    private int m_acceptTimeout = -1;
    /**
     * Once true, stop returns at once and acceptHttpsConnection refuses to wait.
     */
    private boolean m_stopped= false;
    
    private static int _connectionCount = 0;
    private static Object _mutex = new Object();
	/**
	 * Constructor. Create the broker/https server.
	 * 
	 * @param bindAddr
	 *            IP network interface to listen.
	 * @param port
	 *            Port to listen.
	 * @param backlog
	 *            Connection backlog.
	 * @throws IOException
	 */
	public SonicHttpsServer(ProgressInetAddress bindAddr, int port, int backlog) throws IOException
	{
		// Properties are null here, so every SSL_* lookup below falls back to what the inherited
		// m_props holds.
		this(bindAddr, port, backlog, null);
	}

	/**
	 * Constructor. Create the broker/https server.
	 * 
	 * @param bindAddr
	 *            IP network interface to listen.
	 * @param port
	 *            Port to listen.
	 * @param backlog
	 *            Connection backlog.
	 * @param properties
	 *            Configurable properties.
	 * @throws IOException
	 */
	public SonicHttpsServer(ProgressInetAddress bindAddr, int port, int backlog, Properties properties) throws IOException
	{
		super(bindAddr, port, properties, false);

		// The tunnel factory goes in at index 0 of the connection handler's factories, ahead of
		// any registered by the base constructor.
		HttpXProtocolHandlerFactory https = new HttpsTunnelHandlerFactory(null, null);
		m_httpConnectionHandler.insertProtocolFactory(https, 0);

		ISSLImpl sslFactory = ProgressHttpsSocketFactory.getSSLFactory();
		ISSLControl control = sslFactory.createSSLServerControl();

		// A false result from configureKeyAndCertificate aborts construction. The chain form
		// defaults to LIST and the key form to PKCS8 when those properties are absent.
		String pwd = SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_PASSWORD", null);
		if (!control.configureKeyAndCertificate(SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN", null), SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN_FORM", "LIST"), SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY", null), SSLUtil
				.getProperty(m_props, "SSL_PRIVATE_KEY_FORM", "PKCS8"), pwd))
		{
			throw new ESocketConfigException(prAccessor.getString("CertLoadFailure"));
		}

		// init cipher suites
		String cipherSuites = SSLUtil.getProperty(m_props, "SSL_CIPHER_SUITES", null);
		Vector cs = SSLUtil.getCipherSuites(cipherSuites, DEBUG);
		// A rejected cipher list aborts construction, and the raw property value is appended to
		// the message.
		if (!control.configureCipherSuites(cs))
		{
			throw new ESocketConfigException(prAccessor.getString("CipherSuiteConfig") + cipherSuites);
		}

		// init client auth
		if (SSLUtil.getProperty(m_props, "SSL_CLIENT_AUTHENTICATION", "false").equalsIgnoreCase("true"))
		{
			// Client authentication is on only when the property equals "true" in any case. With
			// no CA folder set, no trust decider is configured and no error is raised.
			String caCertsDir = SSLUtil.getProperty(m_props, "SSL_CA_CERTIFICATES_DIR", null);
			try
			{
				if (caCertsDir != null && !control.configureTrustDecider(caCertsDir, null))
				{
					throw new ESocketConfigException(prAccessor.getString("CACertLoadFailure"));
				}
			}
			catch (Exception ex)
			{
				// Any failure here, including the ESocketConfigException thrown just above, is
				// rethrown as a new ESocketConfigException that carries only the message.
				throw new ESocketConfigException(ex.getMessage());
			}
		}
		// The server socket is created only after the control holds its key, ciphers and trust
		// settings.
		m_serverSocket = sslFactory.createSSLServerSocket(bindAddr, port, backlog, control, m_props);
		
		// The factory and the Jetty server both take this object. The Jetty server's constructor
		// calls getThreadPool, so m_thread_pool must already be set by the base constructor.
		sonicJettyHttpsConnectionFactory = new SonicJettyHttpsConnectionFactory(this);
		m_server = new SonicJettyHttpsServer(this);
		sonicHttpsServerConnector = new SonicHttpsServerConnector(m_server, sonicJettyHttpsConnectionFactory, m_serverSocket, TCP_NODELAY);
		// The connector is given the same port the SSL server socket was bound to.
		sonicHttpsServerConnector.setPort(port);
		m_server.addConnector(sonicHttpsServerConnector);
		
	
	}
	
	private transient SonicJettyHttpsConnectionFactory sonicJettyHttpsConnectionFactory;
	private transient SonicHttpsServerConnector sonicHttpsServerConnector;
	public SonicHttpsServerConnector sonicHttpsServerConnector() {
		return sonicHttpsServerConnector;
	}
	
	ISSLServerSocket getSSLServerSocket()
	{
		return m_serverSocket;
	}

	/**
	 * Supplies the thread pool that SonicJettyHttpsServer passes to Jetty's Server.
	 */
	public QueuedThreadPool getThreadPool()
	{
		return m_thread_pool;
	}
	public void start() throws Exception
	{
		// Closes the SSL server socket if it is still open, releasing the port before the Jetty
		// server, whose connector was given that same port, starts.
		if (!m_serverSocket.getImpl().isClosed())
		{
			m_serverSocket.getImpl().close();
		}
		m_server.start();
	}
	
	public void stop() throws Exception
	{	
		if (m_stopped)
			return;
		
        // The flag is set before super.stop, so a repeated call returns at once even if super.stop
        // throws.
        m_stopped = true;
        super.stop(); 
        if ( m_serverSocket != null )
        {
        	try
        	{
        		// Close failures are ignored. The finally block nulls the socket, so acceptSocket
        		// returns null from then on.
        		m_serverSocket.getImpl().close();
        	}
        	catch ( IOException e ) { }
        	finally
        	{
        		m_serverSocket = null;
        	}
        }
	}

	HttpConnectionHandler getHandler()
    {
        return m_httpConnectionHandler;
    }
    
    public void addHttpsConnection( HttpsConnectionSocket socket )
    {
    	m_connectionQueue.add( socket );
    }
 
	protected Socket acceptSocket( ServerSocket serverSocket, int timeout )
    {
    	// After stop, the field is null and accepting yields no socket.
    	if ( m_serverSocket == null )
        	return null;
        try
        {
        	
        	// setSoTimeout is only called when the requested timeout differs from the last one
        	// applied. For example, repeated calls with 1000 set it once.
        	if (m_acceptTimeout != timeout)
        	{
        		m_acceptTimeout = timeout;
        		m_serverSocket.setSoTimeout(m_acceptTimeout);
        	}
            // Each accepted socket gets HTTP_BROKER_READ_TIMEOUT as its read timeout and is
            // wrapped in SSLSocketImpl, the type SonicHttpsConnection.getCipherSuite casts to.
            ISSLSocket socket = m_serverSocket.accept();
            //protect against any client could hang in trying to open the socket 
            socket.setSoTimeout(HTTP_BROKER_READ_TIMEOUT);
             
            return new SSLSocketImpl(socket);
        }
        catch ( ESocketConfigException scex )
        {
        	try
        	{	
        		// A configuration failure shuts the server down. Exceptions from stop are
        		// swallowed and the caller just gets null.
        		stop();
        	}
        	catch ( Exception e ) { }
            return null;
        }
    	 catch ( IOException ex )
        {
            String s = ex.getMessage();
            //jetty throws IOException("Accept timed out"), so check the message
            String jettyMessage = "Accept timed out";
            // Compares the message prefix ignoring case, so "Accept timed out: 5000" matches
            // because its first 16 characters equal the expected text.
            if(s != null && s.length() >= jettyMessage.length() && jettyMessage.equalsIgnoreCase(s.substring(0, jettyMessage.length())))
            {
                return null; //ignore this exception, it is normal
            }
            jettyMessage = "socket closed";
            // "Socket closed" also matches, since its 13 characters equal "socket closed" when
            // case is ignored.
            if(s != null && s.length() >= jettyMessage.length() && jettyMessage.equalsIgnoreCase(s.substring(0, jettyMessage.length())))
            {
                return null; //ignore this exception, it is normal
            }
            if(DEBUG)
            {
                if(ex instanceof InterruptedIOException)
                {
                    System.out.print(Thread.currentThread() + " idle (accept) timeout expired.");
                }
                else
                {
                    ex.printStackTrace();
                }
            }
            // All other IOExceptions also yield null, and they are printed only when DEBUG is on,
            // so callers see null for every failure.
            return null;
        }         
     }

    /**
     * Block for a queued HTTPS connection and return it.
     */
    public HttpsConnectionSocket acceptHttpsConnection() throws IOException
    {                
        // Checked before waiting, so a call after stop fails at once instead of blocking.
        if ( m_stopped )
        {
            throw new ESocketConfigException("SonicHttpsServer no longer accepting connection.");
        }    	 
       	try
       	{     
       		// Blocks until addHttpsConnection queues a socket. The cast assumes only
       		// HttpsConnectionSocket objects are queued.
       		return (HttpsConnectionSocket)m_connectionQueue.remove();
       	}
       	catch( InterruptedException ie )
       	{
       		// Restores the interrupt flag before converting to an InterruptedIOException, so the
       		// caller's thread still shows the interrupt.
       		Thread.currentThread().interrupt();
       		throw new InterruptedIOException("SonicHttpsServer interrupted while waiting for a connection.");
       	}
    }

    /**
     * Starts the server with the SSL_* settings of a properties file, on a port, and prints each
     * tunnel connection that it accepts: SonicHttpsServer <properties file> <port>
     */
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args[0]))
        {
            props.load(in);
        }
        // A null bind address and a backlog of 50 are passed. args[1] must parse as an int.
        SonicHttpsServer server = new SonicHttpsServer(null, Integer.parseInt(args[1]), 50, props);
        server.start();
        while (true)
            System.out.println(server.acceptHttpsConnection());
    }
}
