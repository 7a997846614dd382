/*
 * Pairs an accepted tunnel socket with its remote address, and names both in toString for logs.
 */
package progress.message.net.https.server.tunnel;

import java.net.InetAddress;
import java.net.Socket;

/**
 * A client's tunnel connection: its socket and the client's address.
 */
public class HttpsConnectionSocket
{
    private final Socket m_socket;

    public HttpsConnectionSocket(Socket socket)
    {
        m_socket = socket;
    }

    public Socket getSocket()
    {
        return m_socket;
    }

    public InetAddress getClientAddress()
    {
        // Socket.getInetAddress gives null if the socket is not connected.
        return m_socket.getInetAddress();
    }

    public String toString()
    {
        return "HTTPS tunnel connection from " + getClientAddress() + " on " + m_socket;
    }
}
