package progress.message.net;

import java.io.IOException;

/**
 * A socket's configuration cannot be used.
 */
public class ESocketConfigException extends IOException
{
    public ESocketConfigException(String message)
    {
        super(message);
    }
}
