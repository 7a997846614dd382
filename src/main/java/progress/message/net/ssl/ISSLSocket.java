/*
 * An accepted TLS connection: its read timeout and negotiated cipher suite.
 */
package progress.message.net.ssl;

import java.io.IOException;

public interface ISSLSocket
{
    void setSoTimeout(int timeout) throws IOException;

    String getCipherSuite();
}
