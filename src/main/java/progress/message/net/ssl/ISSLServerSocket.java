/*
 * A listening TLS socket: accept yields each client as an ISSLSocket, getImpl exposes the
 * ServerSocket.
 */
package progress.message.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

public interface ISSLServerSocket
{
    ServerSocket getImpl();

    void setSoTimeout(int timeout) throws IOException;

    ISSLSocket accept() throws IOException;
}
