package progress.message.zclient;

/**
 * Keeps the running size of the queued messages for flow control.
 */
public class PrioQueueLimiter
{
    private long m_size = 0;

    public synchronized void add(long size, int priority)
    {
        m_size += size;
    }

    public synchronized long getSize()
    {
        return m_size;
    }
}
