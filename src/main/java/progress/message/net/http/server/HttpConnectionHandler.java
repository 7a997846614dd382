/*
 * Hands each HTTP request to the first registered protocol factory that takes it, trying them in
 * list order. Registration and dispatch share the handler's lock, so a factory inserted during a
 * request waits until that request finishes.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Offers each request to its protocol factories, in order, until one takes it.
 */
public class HttpConnectionHandler
{
    private final Vector m_factories = new Vector();

    /**
     * index follows Vector.insertElementAt: it must lie in 0..size, and 0 puts the factory ahead
     * of all others.
     */
    public synchronized void insertProtocolFactory(HttpXProtocolHandlerFactory factory, int index)
    {
        m_factories.insertElementAt(factory, index);
    }

    public synchronized boolean handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket) throws IOException
    {
        for (int i = 0; i < m_factories.size(); i++)
        {
            if (((HttpXProtocolHandlerFactory) m_factories.get(i)).handle(server, request, response, socket))
                return true;
        }
        return false;
    }
}
