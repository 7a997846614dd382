package progress.message.msg;

import java.io.DataInput;
import java.util.LinkedList;

/**
 * A message as the client's outgoing queue reads it. The messages themselves are the caller's.
 */
public interface IMgram
{
    boolean getNoOutqueueExpire();

    boolean isTTE();

    long getTTE();

    int getType();

    IOperationHandle getOperationHandle();

    DataInput getPayloadInputStreamHandle();

    int getLimiterSize();

    int getPriority();

    boolean isGuarenteed();

    IBatchHandle getBatchHandle();

    interface IOperationHandle
    {
        int getOperationType();

        LinkedList getMgramList();
    }

    interface IBatchHandle
    {
        int getBatchSize();
    }
}
