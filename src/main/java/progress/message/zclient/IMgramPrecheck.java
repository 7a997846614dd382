package progress.message.zclient;

import progress.message.msg.IMgram;

public interface IMgramPrecheck
{
    /**
     * Returns nonzero when the mgram is rejected.
     */
    int precheck(IMgram mgram);
}
