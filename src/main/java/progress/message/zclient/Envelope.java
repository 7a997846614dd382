package progress.message.zclient;

public class Envelope
{
    private final PayloadWrapper m_label;

    /**
     * The label carries the envelope's expiration time.
     */
    public Envelope(long expirationTime)
    {
        m_label = new PayloadWrapper(expirationTime);
    }

    public PayloadWrapper getLabel()
    {
        return m_label;
    }
}
