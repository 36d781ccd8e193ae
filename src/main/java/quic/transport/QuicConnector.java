package quic.transport;

import tech.kwik.agent15.TlsConstants.CipherSuite;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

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
      
    private static final X509TrustManager trustManager = new  LibP2pTrustManager();

    private static QuicConnection createConnection(final ConnectionConfig config, PeerId peerId, final InetAddress a, final int localPort) 
            throws InterruptedException, ConnectException, TimeoutException  {
        // local use small timeout
        final int timeout = NetAddresses.isLocalAddress(a) ? 100 : 500;
     
        final TlsIdentity identity = config.getIdentity();
        final StreamHandlerRouter router = new StreamHandlerRouter(config.getHandlers());
        DatagramSocket socket;
        try {
            int port = CodecUtils.randomFreePort();
            socket = new DatagramSocket(port);
        } catch (Throwable e) {
            throw new IllegalStateException("Socket could not be create");
        }
        
        OutgoingPacket peer =  OutgoingPacket.open(socket, timeout, a.getHostName(), peerId,
                                            new InetSocketAddress(a, localPort), 1,
                                            ListUtils.singletonList(CipherSuite.TLS_AES_128_GCM_SHA256),
                                            trustManager, identity.getCertificate(), identity.getPrivateKey(),
                (Function<Http2Stream, DataHandler>) f -> QuicConnector.createHandler(router, f),
                config.getExecutor());
        
        peer.setMaxRetries(5);
        return peer;
    }

    public static QuicConnection connect(final ConnectionConfig config, final PeerAddress address) 
            throws InterruptedException, ConnectException, TimeoutException  {
        
        InetAddress a;
        try {
            a = InetAddress.getByAddress(address.getAddressBytes());   
        } catch (Throwable e) {
            throw new ConnectException("invalid address " + address.getPeerId());
        }
    
        Objects.requireNonNull(a);
        
        return createConnection(config, address.getPeerId(), a, address.getPort());
    }
    
    private static DataHandler createHandler(final StreamHandlerRouter router, final Http2Stream stream) {
        return SocketHandler.create(stream, router);
    }
}
