package progress.message.net.ssl;

import java.util.ResourceBundle;

/**
 * The package's messages, from prAccessor.properties beside this class.
 */
public class prAccessor
{
    public static String getString(String key)
    {
        return ResourceBundle.getBundle("progress.message.net.ssl.prAccessor").getString(key);
    }
}
