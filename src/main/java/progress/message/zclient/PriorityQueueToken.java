package progress.message.zclient;

/**
 * Marks where the elements of a priority end.
 */
public class PriorityQueueToken extends PriorityQueueElement
{
    PriorityQueueToken()
    {
        super(null);
    }
}
