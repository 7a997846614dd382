package progress.message.net.https.server.tunnel;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.SonicHttpsServer;

/**
 * Takes the tunnel requests, those to the path TUNNEL_PATH, and opens an HttpsConnectionSocket
 * for the client on the server that the request came to.
 */
public class HttpsTunnelHandlerFactory implements HttpXProtocolHandlerFactory
{
    public static final String TUNNEL_PATH = "/tunnel";

    /**
     * Neither argument is used: the server and the client's socket come with each request.
     */
    public HttpsTunnelHandlerFactory(Properties props, Object context)
    {
    }

    public boolean handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket) throws IOException
    {
        if (!TUNNEL_PATH.equals(request.getRequestURI()))
            return false;
        ((SonicHttpsServer) server).addHttpsConnection(new HttpsConnectionSocket(socket));
        response.setStatus(HttpServletResponse.SC_OK);
        Request.getBaseRequest(request).setHandled(true);
        return true;
    }
}
