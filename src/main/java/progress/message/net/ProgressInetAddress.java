package progress.message.net;

import java.net.InetAddress;

/**
 * The network interface that a server binds to.
 */
public class ProgressInetAddress
{
    private final InetAddress m_addr;

    public ProgressInetAddress(InetAddress addr)
    {
        m_addr = addr;
    }

    public InetAddress getInetAddress()
    {
        return m_addr;
    }
}
