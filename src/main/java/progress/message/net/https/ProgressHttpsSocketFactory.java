/*
 * Hands out a new JSSE-backed SSL implementation on every call.
 */
package progress.message.net.https;

import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.JSSESSLImpl;

public class ProgressHttpsSocketFactory
{
    public static ISSLImpl getSSLFactory()
    {
        return new JSSESSLImpl();
    }
}
