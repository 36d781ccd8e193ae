package quic.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import buffers.BufferUtils;
import dht.DhtLookup;
import net.p2p.CodecUtils;
import net.p2p.ConnectionListener;
import net.p2p.EventType;
import net.p2p.HashKey;
import net.p2p.PeerAddress;
import net.p2p.PeerId;
import net.p2p.ProtocolId;
import net.p2p.ProtocolMap;
import tech.lp2p.proto.Dht.Message;

class QuicConnectionTest {

    /**
     * Connects to the given peer with handlers for the given protocols.
     */
    private static QuicConnection connect(PeerAddress peer, ProtocolMap handlers) throws Exception {
        return QuicConnector.connect(Peers.config(handlers, List.of()), peer);
    }

    private static Message findNode(QuicConnection connection, byte[] key) throws Exception {
        Http2Stream stream = ConnectionFactory.connect(connection);
        java.nio.ByteBuffer raw = stream.sendAndAwait(5L, CodecUtils.encodeWithProto(
                DhtLookup.buildFindNode(HashKey.ofData(key)), ProtocolId.MULTISTREAM, ProtocolId.KAD_DHT));
        byte[] response = BufferUtils.unwrap(raw);
        return Message.parseFrom(response);
    }

    private static List<PeerId> closerPeerIds(Message response) {
        List<PeerId> ids = new ArrayList<>();
        for (Message.Peer peer : response.getCloserPeersList()) {
            ids.add(PeerId.parseIdentity(peer.getId().toByteArray()).orElseThrow());
        }
        return ids;
    }

    @Test
    void connectsAndAuthenticatesThePeer() throws Exception {
        PeerAddress peer = Peers.chain().get(0);
        QuicConnection connection = connect(peer, new ProtocolMap());
        assertTrue(connection.isConnected());
        assertEquals(peer.getPeerId(), connection.getStatistics());
    }

    @Test
    void answersRequestsOnStreams() throws Exception {
        List<PeerAddress> chain = Peers.chain();
        QuicConnection connection = connect(chain.get(1), new ProtocolMap());
        Message first = findNode(connection, "key".getBytes());
        assertTrue(closerPeerIds(first).contains(chain.get(0).getPeerId()));
        // The second request's key takes several packets.
        byte[] key = new byte[4000];
        new Random(1).nextBytes(key);
        Message second = findNode(connection, key);
        assertTrue(closerPeerIds(second).contains(chain.get(2).getPeerId()));
    }
}
