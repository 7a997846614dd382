/*
 * A node of ExpirationPriorityQueue's single linked list; m_next is package-visible so the queue
 * relinks nodes directly.
 */
package progress.message.zclient;

public class PriorityQueueElement
{
    PriorityQueueElement m_next = null;

    private final Object m_payload;

    public PriorityQueueElement(Object payload)
    {
        m_payload = payload;
    }

    public Object getPayload()
    {
        return m_payload;
    }
}
