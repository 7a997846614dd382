/*
 * Maps integer levels onto java.util.logging by turning the number into a string for Level.parse,
 * which accepts numeric values; getLevelWarning, for example, gives 900, which parses back to
 * WARNING.
 */
package progress.message.zclient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the client's log messages through java.util.logging, under this class's name.
 */
public final class SessionConfig
{
    private static final Logger LOG = Logger.getLogger(SessionConfig.class.getName());

    public static void logMessage(String message, int level)
    {
        // An integer matching no named level still parses, as a custom level of that value.
        LOG.log(Level.parse(Integer.toString(level)), message);
    }

    public static void logMessage(Throwable t, int level)
    {
        LOG.log(Level.parse(Integer.toString(level)), t.toString(), t);
    }

    public static int getLevelInfo()
    {
        return Level.INFO.intValue();
    }

    public static int getLevelWarning()
    {
        return Level.WARNING.intValue();
    }

    public static int getLevelSevere()
    {
        return Level.SEVERE.intValue();
    }
}
