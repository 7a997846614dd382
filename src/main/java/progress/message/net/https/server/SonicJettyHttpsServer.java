package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;

public class SonicJettyHttpsServer extends Server
{
	private final SonicHttpsServer sonicHttpsServer;
	
	public SonicJettyHttpsServer(SonicHttpsServer sonicHttpsServer)
	{
		super(sonicHttpsServer.getThreadPool());
		this.sonicHttpsServer = sonicHttpsServer;
	}
 
	/**
	 * Sonic's handler sees the raw socket first, for TLS connections the one under the
	 * SslConnection. Jetty's own handling then runs in every case, including after the Sonic
	 * handler.
	 */
	@Override
	public void handle(HttpChannel channel) throws IOException, ServletException
	{
	    EndPoint endPoint = channel.getEndPoint();
	    if (endPoint instanceof SslConnection.DecryptedEndPoint)
	        endPoint = ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getEndPoint();
	    
		if (endPoint instanceof SocketChannelEndPoint)
		{
			Socket socket = ((SocketChannelEndPoint) endPoint).getSocket();			
			this.sonicHttpsServer.getHandler().handle(this.sonicHttpsServer, channel.getRequest(), channel.getResponse(), socket);
		}
		super.handle(channel);
		
	}
}
