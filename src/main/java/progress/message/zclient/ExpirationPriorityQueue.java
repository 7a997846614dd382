package progress.message.zclient;

/**
 * A priority queue that drops expired elements instead of handing them out. The elements form one
 * list, highest priority first: m_queueEnd[n], priority n-1, ..., m_queueEnd[1], priority 0,
 * m_queueEnd[0]. The elements of priority p run from m_queueEnd[p + 1] to the next token.
 */
public class ExpirationPriorityQueue
{
    protected final int m_numPriorities;

    protected final PriorityQueueToken[] m_queueEnd;

    protected IMgramPrecheck m_precheck = null;

    public ExpirationPriorityQueue(int numPriorities)
    {
        m_numPriorities = numPriorities;
        m_queueEnd = new PriorityQueueToken[numPriorities + 1];
        for (int i = 0; i <= numPriorities; i++)
        {
            m_queueEnd[i] = new PriorityQueueToken();
            if (i > 0)
                m_queueEnd[i].m_next = m_queueEnd[i - 1];
        }
    }

    public void setPrecheck(IMgramPrecheck precheck)
    {
        m_precheck = precheck;
    }

    /**
     * Puts the payload last among those of its priority.
     */
    public synchronized void enqueue(Object payload, int priority)
    {
        PriorityQueueElement prev = m_queueEnd[priority + 1];
        while (prev.m_next != m_queueEnd[priority])
            prev = prev.m_next;
        PriorityQueueElement elem = new PriorityQueueElement(payload);
        elem.m_next = prev.m_next;
        prev.m_next = elem;
    }

    /**
     * Takes out the first payload of the highest priority, dropping the expired ones before it.
     * Returns null when none is left.
     */
    public synchronized Object dequeue()
    {
        PriorityQueueElement prev = m_queueEnd[m_numPriorities];
        for (PriorityQueueElement elem = prev.m_next; elem != null; elem = prev.m_next)
        {
            if (elem instanceof PriorityQueueToken)
            {
                prev = elem;
                continue;
            }
            prev.m_next = elem.m_next;
            if (!checkForExpiredMsg(elem))
                return elem.getPayload();
        }
        return null;
    }

    protected synchronized void deleteElem(PriorityQueueElement elem)
    {
        PriorityQueueElement prev = m_queueEnd[m_numPriorities];
        while (prev.m_next != elem)
            prev = prev.m_next;
        prev.m_next = elem.m_next;
    }

    protected boolean checkForExpiredMsg(PriorityQueueElement elem)
    {
        return false;
    }
}
