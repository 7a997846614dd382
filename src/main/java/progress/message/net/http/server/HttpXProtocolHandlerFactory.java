package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes the requests of one protocol that is carried over HTTP.
 */
public interface HttpXProtocolHandlerFactory
{
    /**
     * Returns true when it took the request and answered it.
     */
    boolean handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket) throws IOException;
}
