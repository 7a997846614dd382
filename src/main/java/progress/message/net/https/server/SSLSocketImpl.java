package progress.message.net.https.server;

import java.net.Socket;

import progress.message.net.ssl.ISSLSocket;

/**
 * The java.net.Socket that an accepted ISSLSocket is handed on in.
 */
public class SSLSocketImpl extends Socket
{
    private final ISSLSocket m_socket;

    public SSLSocketImpl(ISSLSocket socket)
    {
        m_socket = socket;
    }

    public String getCipherSuite()
    {
        return m_socket.getCipherSuite();
    }
}
