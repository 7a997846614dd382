package progress.message.net;

import java.util.ResourceBundle;

/**
 * The package's messages, from prAccessor.properties beside this class.
 */
public class prAccessor
{
    public static String getString(String key)
    {
        return ResourceBundle.getBundle("progress.message.net.prAccessor").getString(key);
    }
}
