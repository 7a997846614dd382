package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;

public class SonicJettyHttpsServer extends Server
{
	private final SonicHttpsServer sonicHttpsServer;
	
	public SonicJettyHttpsServer(SonicHttpsServer sonicHttpsServer)
	{
		this.sonicHttpsServer = sonicHttpsServer;
	}
 
	/**
	 * For socket-channel endpoints, Sonic's handler sees the raw socket first. Jetty's own
	 * handling then runs in every case, including after the Sonic handler.
	 */
	@Override
	public void handle(HttpChannel channel) throws IOException, ServletException
	{
	    EndPoint endPoint = channel.getEndPoint();
	    
		if (channel.getEndPoint() instanceof SocketChannelEndPoint)
		{
			Socket socket = ((SocketChannelEndPoint) endPoint).getSocket();			
			this.sonicHttpsServer.getHandler().handle(this.sonicHttpsServer, channel.getRequest(), channel.getResponse(), socket);
		}
		super.handle(channel);
		
	}
}
