/*
 * Callers first create and configure an ISSLControl, then hand it to createSSLServerSocket to open
 * a listening socket with those settings.
 */
package progress.message.net.ssl;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;

public interface ISSLImpl
{
    ISSLControl createSSLServerControl();

    ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog, ISSLControl control, Properties props) throws IOException;
}
