package progress.message.net.https.server.tunnel;

import java.net.InetAddress;
import java.net.Socket;

/**
 * A client's tunnel connection: its socket and the client's address.
 */
public class HttpsConnectionSocket
{
    private final Socket m_socket;
    private final InetAddress m_clientAddr;

    public HttpsConnectionSocket(Socket socket, InetAddress clientAddr)
    {
        m_socket = socket;
        m_clientAddr = clientAddr;
    }

    public Socket getSocket()
    {
        return m_socket;
    }

    public InetAddress getClientAddress()
    {
        return m_clientAddr;
    }

    public String toString()
    {
        return "HTTPS tunnel connection from " + m_clientAddr + " on " + m_socket;
    }
}
