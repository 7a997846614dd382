/*
 * Holds the expiration time an Envelope's label carries, fixed when built.
 */
package progress.message.zclient;

public class PayloadWrapper
{
    private final long m_expirationTime;

    public PayloadWrapper(long expirationTime)
    {
        m_expirationTime = expirationTime;
    }

    public long getExpirationTime()
    {
        return m_expirationTime;
    }
}
