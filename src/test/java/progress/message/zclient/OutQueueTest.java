/*
 * Tests the outgoing message queue using a stub message type whose expiry time, guaranteed flag,
 * forwarded list and 8-byte target can be set per test. Messages are enqueued at chosen priorities
 * and drained with dequeue until it returns null, so the drained list shows both the order and
 * which entries were dropped or removed. The tests cover expiry and precheck dropping, removal of
 * forwarded messages by target, and counting of queued messages and their sizes.
 */
package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import progress.message.msg.IMgram;

class OutQueueTest
{
    /**
     * Stub message: every instance reports a limiter size of 10, a batch handle of 5 and an
     * operation handle that lists the messages in forwarded.
     */
    static class Mgram implements IMgram
    {
        int type;
        int priority;
        long target;
        long tte = 0;
        boolean noOutqueueExpire = false;
        boolean guaranteed = false;
        LinkedList forwarded = new LinkedList();

        Mgram(int type, int priority)
        {
            this.type = type;
            this.priority = priority;
        }

        public boolean getNoOutqueueExpire() { return noOutqueueExpire; }
        public boolean isTTE() { return true; }
        public long getTTE() { return tte; }
        public int getType() { return type; }
        public int getLimiterSize() { return 10; }
        public int getPriority() { return priority; }
        public boolean isGuarenteed() { return guaranteed; }
        public IBatchHandle getBatchHandle() { return () -> 5; }

        public IOperationHandle getOperationHandle()
        {
            return new IOperationHandle()
            {
                public int getOperationType() { return 3; }
                public LinkedList getMgramList() { return forwarded; }
            };
        }

        public DataInput getPayloadInputStreamHandle()
        {
            // The payload holds only the target, written as a big-endian long, so reading it with
            // readLong gives the target back.
            return new DataInputStream(new ByteArrayInputStream(ByteBuffer.allocate(8).putLong(target).array()));
        }
    }

    static Mgram enqueue(OutQueue q, int type, int priority)
    {
        Mgram m = new Mgram(type, priority);
        q.enqueue(m, priority);
        return m;
    }

    /**
     * Loops until dequeue returns null, so the queue is empty afterwards.
     */
    static List<Object> drain(OutQueue q)
    {
        List<Object> out = new Vector<>();
        for (Object o = q.dequeue(); o != null; o = q.dequeue())
            out.add(o);
        return out;
    }

    @Test
    void expiredAndRejectedMessagesAreDropped()
    {
        long past = System.currentTimeMillis() - 1000;
        OutQueue q = new OutQueue(3);
        // The precheck returns 1 for type 99, and that message is missing from the drained list.
        q.setPrecheck(m -> m.getType() == 99 ? 1 : 0);
        enqueue(q, 1, 0).tte = past;
        Mgram kept = enqueue(q, 1, 0);
        kept.tte = past;
        kept.noOutqueueExpire = true;
        Mgram noTTE = enqueue(q, 1, 0);
        enqueue(q, 99, 1);
        PayloadWrapper wrapper = new PayloadWrapper(0);
        q.enqueue(wrapper, 1);
        Envelope envelope = new Envelope(-1);
        q.enqueue(envelope, 1);
        q.enqueue(new PayloadWrapper(past), 2);
        q.enqueue(new Envelope(past), 2);

        // The priority 1 wrapper and envelope come out before the priority 0 messages. The
        // past-dated priority 2 entries and the first message are dropped, and kept survives its
        // past expiry because noOutqueueExpire is set.
        assertEquals(Arrays.asList(wrapper, envelope, kept, noTTE), drain(q));
    }

    @Test
    void removeTargetedTakesOnlyTheTargetsForwards()
    {
        OutQueue q = new OutQueue(2);
        Mgram a = enqueue(q, 25, 0);
        a.target = 7;
        Mgram first = new Mgram(1, 0);
        a.forwarded.add(first);
        Mgram other = enqueue(q, 25, 0);
        other.target = 8;
        Mgram c = enqueue(q, 25, 1);
        c.target = 7;
        Mgram second = new Mgram(1, 1);
        c.forwarded.add(second);
        Mgram plain = enqueue(q, 1, 1);
        PrioQueueLimiter limiter = new PrioQueueLimiter();
        limiter.add(40, 0);

        // Only the type 25 messages with target 7 give up their forwarded lists. The limiter,
        // charged 40 at priority 0, drops to 20, which is 10 for each of the two removed messages.
        assertEquals(Arrays.asList(first, second), q.removeTargeted(7, limiter));
        assertEquals(20, limiter.getSize());
        // The remaining queue drains as plain at priority 1 and then other, so both target 7
        // messages were taken out.
        assertEquals(Arrays.asList(plain, other), drain(q));
    }

    @Test
    void countAndSizeFollowTheGuaranteedAndBatchRules()
    {
        OutQueue q = new OutQueue(3);
        enqueue(q, 1, 0).guaranteed = true;
        enqueue(q, 27, 1);
        enqueue(q, 1, 2);
        q.enqueue(new PayloadWrapper(0), 2);

        // With both flags false, three entries at 10 each give 30. With both set, the expected
        // count rises to 6 while the size falls to 20, so the flags change both which entries
        // count and how much each adds.
        assertArrayEquals(new long[] { 3, 30 }, q.getCountSizeOutgoingMsgs(false, false));
        assertArrayEquals(new long[] { 6, 20 }, q.getCountSizeOutgoingMsgs(true, true));
    }
}
