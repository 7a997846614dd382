/*
 * A Jetty ServerConnector that carries the broker's SSL server socket and a TCP_NODELAY choice. It
 * registers a socket customization listener as a bean, so Jetty runs customize on each socket it
 * accepts. configure then applies the no-delay setting to every accepted socket. open and
 * addConnectionFactory defer to Jetty's own versions.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SocketCustomizationListener;

import progress.message.net.ssl.ISSLServerSocket;

public class SonicHttpsServerConnector extends ServerConnector {
    private final ISSLServerSocket m_serverSocket; 
    private final boolean tcpNoDelay;

     SocketCustomizationListener socketCustomizationListener =
            new SocketCustomizationListener(true) {
                protected void customize (Socket socket, 
                                        Class<? extends Connection> connection, 
                                        boolean ssl){
                    newServerSocketLog(socket.getInetAddress(), getAcceptQueueSize());
                    // The base customize must still run after the extra step so that the
                    // listener's usual per-socket handling happens.
                    super.customize(socket, connection, ssl);
                }
                void newServerSocketLog(InetAddress address, int acceptQueueSize) {
                    m_serverSocket.getImpl();
                 }

            };

    public SonicHttpsServerConnector(Server server, SonicJettyHttpsConnectionFactory httpsConnectionFactory, ISSLServerSocket isslServerSocket, boolean tcpNoDelay) {
        super(server, httpsConnectionFactory);
        this.m_serverSocket = isslServerSocket;
        this.tcpNoDelay = tcpNoDelay;
        // Adding the listener as a bean is what makes Jetty call it for new connections.
        addBean(socketCustomizationListener);
   }

    protected void configure (Socket socket) {
        // A SocketException here is only logged as ignored, so the connection goes ahead without
        // the option.
        try { socket.setTcpNoDelay(tcpNoDelay); } 
        catch (SocketException e) { LOG.ignore(e); } 
    }

    public void open(ServerSocketChannel acceptChannel) throws IOException {
        super.open(acceptChannel);
    }

    public void addConnectionFactory(ConnectionFactory factory) {
        super.addConnectionFactory(factory);
    }
}
