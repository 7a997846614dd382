package progress.message.net.http.server;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import progress.message.net.ProgressInetAddress;

/**
 * The broker's HTTP server on Jetty.
 */
public class SonicHttpServer
{
    protected static final boolean DEBUG = false;
    protected static final boolean TCP_NODELAY = true;
    protected static final int HTTP_BROKER_READ_TIMEOUT = 60000;

    protected final HttpConnectionHandler m_httpConnectionHandler = new HttpConnectionHandler();
    protected final Properties m_props;
    protected final QueuedThreadPool m_thread_pool = new QueuedThreadPool();
    protected final ConnectionQueue m_connectionQueue = new ConnectionQueue();
    protected Server m_server = null;

    /**
     * @param createServer whether this class builds the Jetty server; a subclass that builds its
     *            own passes false
     */
    public SonicHttpServer(ProgressInetAddress bindAddr, int port, Properties props, boolean createServer)
    {
        m_props = props == null ? new Properties() : props;
    }

    public void stop() throws Exception
    {
        if (m_server != null)
            m_server.stop();
    }

    /**
     * The connections that wait to be accepted. remove() blocks until one is there.
     */
    protected static class ConnectionQueue
    {
        private final LinkedBlockingQueue m_queue = new LinkedBlockingQueue();

        public void add(Object connection)
        {
            m_queue.add(connection);
        }

        public Object remove() throws InterruptedException
        {
            return m_queue.take();
        }
    }
}
