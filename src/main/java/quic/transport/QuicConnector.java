/*
 * Opens an outbound QUIC connection to a peer: the peer's raw address bytes become an InetAddress,
 * a UDP socket is bound on a random free local port, and OutgoingPacket.open gets that socket with
 * the config's TLS certificate and key, one AES-128-GCM cipher suite and a shared trust manager.
 * The stream callback passed to open builds each DataHandler through SocketHandler.create and a
 * router made from the config's handlers.
 */
package quic.transport;

import tech.kwik.agent15.TlsConstants.CipherSuite;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.X509TrustManager;

import net.p2p.CodecUtils;
import net.p2p.NetAddresses;
import net.p2p.PeerAddress;
import net.p2p.PeerId;
import net.p2p.StreamHandlerRouter;
import net.p2p.TlsIdentity;
import config.ConnectionConfig;
import net.p2p.LibP2pTrustManager;

public abstract class QuicConnector {
      
    /**
     * A single trust manager instance is shared by every connection this class creates.
     */
    private static final X509TrustManager trustManager = new  LibP2pTrustManager();

    private static QuicConnection createConnection(final ConnectionConfig config, PeerId peerId, final InetAddress inetAddress, final int remotePort) 
            throws InterruptedException, ConnectException, TimeoutException  {
        // a local peer starts with a small RTT estimate
        final int initialRtt = NetAddresses.isLocalAddress(inetAddress) ? 100 : 500;
     
        final TlsIdentity identity = config.getIdentity();
        final StreamHandlerRouter router = new StreamHandlerRouter(config.getHandlers());
        DatagramSocket socket;
        try {
            // Choosing the port and binding happen in one try, so any failure in either becomes an
            // IllegalStateException rather than one of the declared checked exceptions.
            int port = CodecUtils.randomFreePort();
            socket = new DatagramSocket(port);
        } catch (Throwable e) {
            throw new IllegalStateException("Socket could not be create");
        }
        
        OutgoingPacket connection =  OutgoingPacket.open(socket, initialRtt, inetAddress.getHostName(), peerId,
                                            new InetSocketAddress(inetAddress, remotePort), 1,
                                            ListUtils.singletonList(CipherSuite.TLS_AES_128_GCM_SHA256),
                                            trustManager, identity.getCertificate(), identity.getPrivateKey(),
                stream -> QuicConnector.createHandler(router, stream),
                config.getExecutor());
        
        connection.setMaxRetries(5);
        return connection;
    }

    public static QuicConnection connect(final ConnectionConfig config, final PeerAddress address) 
            throws InterruptedException, ConnectException, TimeoutException  {
        
        InetAddress inetAddress;
        try {
            // getByAddress accepts only 4- or 16-byte arrays; any other length throws, and that
            // failure is reported as a ConnectException naming the peer id.
            inetAddress = InetAddress.getByAddress(address.getAddressBytes());   
        } catch (Throwable e) {
            throw new ConnectException("invalid address " + address.getPeerId());
        }
    
        Objects.requireNonNull(inetAddress);
        
        return createConnection(config, address.getPeerId(), inetAddress, address.getPort());
    }
    
    /**
     * The router is captured once per connection, so every stream on that connection is routed
     * with the same handler set.
     */
    private static DataHandler createHandler(final StreamHandlerRouter router, final Http2Stream stream) {
        return SocketHandler.create(stream, router);
    }
}
