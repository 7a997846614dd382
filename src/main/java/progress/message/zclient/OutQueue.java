/*
 * Outgoing message queue that keeps one linked chain per priority and decides, per payload,
 * whether a queued item has expired. The inherited expiry logic calls checkForExpiredMsg, which
 * hands the element's payload to isMsgExpired. Two synchronized scans walk every priority from
 * index 0 upward: one unlinks forwarding mgrams aimed at one client and credits the limiter, the
 * other totals message count and limiter size.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.Vector;

import progress.message.msg.IMgram;

public class OutQueue extends ExpirationPriorityQueue
{

  public OutQueue(int numPriorities)
  {
    super(numPriorities);
  }

  /**
   * Mgrams flagged to skip outqueue expiry never expire here; otherwise a nonzero precheck result
   * marks them expired before any time check. A zero expiry time means no expiry, and a time equal
   * to now is still live, so expTm 1500 at now 1500 stays while expTm 1000 expires. Payloads of
   * any other type never expire.
   */
  public boolean isMsgExpired(Object obj)
  {
    if (obj instanceof IMgram)
    {
      IMgram m = (IMgram) obj;

      if (m.getNoOutqueueExpire())
      {
        return false;
      }
      else
      {
        if(m_precheck != null)
        {
          if (m_precheck.precheck(m) != 0)
            return true;
        }
        if (m.isTTE())
        {
          long expTm = m.getTTE();
          long now = System.currentTimeMillis();
          if (expTm == 0 || expTm >= now)
            return false;

          return true;
        }

      }

      return false;
    }
    else if (obj instanceof PayloadWrapper)
    {
      PayloadWrapper pw = (PayloadWrapper) obj;

      long expTm = pw.getExpirationTime();
      long now = System.currentTimeMillis();
      if (expTm == 0 || expTm >= now)
        return false;

      return true;
    }
    else if (obj instanceof Envelope)
    {
      Envelope env = (Envelope) obj;
      long expTm = env.getLabel().getExpirationTime();
      // Unlike the branches above, a negative expiry time here also counts as unexpired.
      return (expTm > 0 && expTm < System.currentTimeMillis());
    }
    else
    {
      return false;
    }
  }

  protected boolean checkForExpiredMsg(PriorityQueueElement elem)
  {
    return isMsgExpired(elem.getPayload());
  }

  /**
   * Removes the messages addressed to the given client so that
   * outQueue will not keep forwarding messages to a dead client.
   * Returns the forwarded messages that were removed.
   */
  public synchronized Vector removeTargeted(long targetId, PrioQueueLimiter limiter)
  {
    Vector ret = new Vector();
    Object payload = null;
    long size = 0;

    // The chain for priority p starts after the token m_queueEnd[p + 1] and ends at the next
    // token, so hitting a token moves the scan on until all m_numPriorities chains are visited.
    int nextPrio = 0;
    PriorityQueueToken startToken = m_queueEnd[nextPrio + 1];
    PriorityQueueElement nextElem = startToken.m_next;
    PriorityQueueElement currentElem = null;
    while (true)
    {
      if (nextElem instanceof PriorityQueueToken)
      {
        nextPrio++;
        if (nextPrio < m_numPriorities)
        {
          nextElem = m_queueEnd[nextPrio + 1].m_next;
          continue;
        }
        return ret;
      }
      
      currentElem = nextElem;
      // The successor is read before currentElem may be deleted, so unlinking it does not break
      // the walk.
      nextElem = currentElem.m_next;
      payload = currentElem.getPayload();
      if(payload != null && payload instanceof IMgram)
      {
        IMgram removedMgram = (IMgram)payload;
        // Only type 25 mgrams with operation type 3 are candidates; the client they target is read
        // as a long from their payload stream.
        if(removedMgram.getType() == 25 &&
           removedMgram.getOperationHandle().getOperationType() == 3)
        {
          long clientID = -1;
          try
          {
            clientID =
               removedMgram.getPayloadInputStreamHandle().readLong();
          }
          catch(IOException ioe)
          {
            // An unreadable id is logged as a warning and the element stays queued.
            SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
            continue;
          }
          
          if(clientID != targetId)
          {
            continue;// not the target client
          }
          
          // The caller gets the first mgram of the operation's list, while the limiter is credited
          // with the wrapping queued mgram's size at its priority.
          IMgram fwdMgram = (IMgram)
            removedMgram.getOperationHandle().getMgramList().getFirst();
          ret.add(fwdMgram);
          size += fwdMgram.getLimiterSize();
          
          deleteElem(currentElem);
          limiter.add(-removedMgram.getLimiterSize(), removedMgram.getPriority());
        }
      }
    }
  }

  /**
   * Returns the count and the total limiter size of the outgoing messages.
   */
  public synchronized long[] getCountSizeOutgoingMsgs(boolean excludeGuar, boolean includeBatchCount)
  {
    // Non-mgram payloads are skipped, and with excludeGuar guaranteed mgrams add to neither total.
    // For plain mgrams of size 100 and 200 plus a type 27 batch of 5 with size 50, the result is
    // {7, 350} with includeBatchCount and {3, 350} without.
    int count = 0;
    long size = 0;
    
    Object payload = null;

    int nextPrio = 0;
    PriorityQueueToken startToken = m_queueEnd[nextPrio + 1];
    PriorityQueueElement nextElem = startToken.m_next;
    PriorityQueueElement currentElem = null;
    while (true)
    {
      if (nextElem instanceof PriorityQueueToken)
      {
        nextPrio++;
        if (nextPrio < m_numPriorities)
        {
          nextElem = m_queueEnd[nextPrio + 1].m_next;
          continue;
        }
        return new long[]{count, size};
      }
      
      currentElem = nextElem;
      nextElem = currentElem.m_next;
      payload = currentElem.getPayload();
      if(payload != null && payload instanceof IMgram)
      {
        IMgram m = (IMgram)payload;
        if(excludeGuar && m.isGuarenteed())
        {
          continue;
        }

        if(m.getType() == 27 &&
           includeBatchCount)
        {
          count += m.getBatchHandle().getBatchSize();
        }
        else
        {
          count++;
        }
        size += m.getLimiterSize();
      }
    }
  }
}
