/*
 * Integration tests of QuicConnection against the live peer chain from Peers.chain(). Each
 * connection gets a fresh identity from Peers.config and no routing peers. Requests travel on a
 * new stream as a FIND_NODE message prefixed with the multistream and DHT protocol ids, and
 * replies are parsed as Dht.Message. The tests cover authentication of the remote peer and
 * reassembly of overlapping stream data. They also cover routing of streams the peer opens, reset
 * of unhandled ones, a connection registry, and connect failures.
 */
package quic.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
        // With an empty routing-peer list the only peer in play is the one being connected to.
        return QuicConnector.connect(Peers.config(handlers, List.of()), peer);
    }

    private static Message findNode(QuicConnection connection, byte[] key) throws Exception {
        // Each request opens its own stream, so earlier requests on the connection do not share
        // it.
        Http2Stream stream = ConnectionFactory.connect(connection);
        // encodeWithProto puts the multistream and DHT protocol ids ahead of the request, so the
        // peer handles it as a DHT message. The reply buffer is unwrapped to bytes for protobuf
        // parsing.
        byte[] response = BufferUtils.unwrap(stream.sendAndAwait(5L, CodecUtils.encodeWithProto(
                DhtLookup.buildFindNode(HashKey.ofData(key)), ProtocolId.MULTISTREAM, ProtocolId.KAD_DHT)));
        return Message.parseFrom(response);
    }

    private static List<PeerId> closerPeerIds(Message response) {
        List<PeerId> ids = new ArrayList<>();
        for (Message.Peer peer : response.getCloserPeersList()) {
            // Each closer peer's id is decoded from its identity bytes, and orElseThrow fails the
            // test on any that does not parse.
            ids.add(PeerId.parseIdentity(peer.getId().toByteArray()).orElseThrow());
        }
        return ids;
    }

    @Test
    void connectsAndAuthenticatesThePeer() throws Exception {
        PeerAddress peer = Peers.chain().get(0);
        QuicConnection connection = connect(peer, new ProtocolMap());
        assertTrue(connection.isConnected());
        // The peer id authenticated in the handshake must equal the one the address names.
        assertEquals(peer.getPeerId(), connection.getRemotePeerId());
    }

    @Test
    void answersRequestsOnStreams() throws Exception {
        List<PeerAddress> chain = Peers.chain();
        QuicConnection connection = connect(chain.get(1), new ProtocolMap());
        Message first = findNode(connection, "key".getBytes());
        // Peer 1 sits between 0 and 2 in the chain. The two replies are checked for one neighbour
        // each: 0 here and 2 below.
        assertTrue(closerPeerIds(first).contains(chain.get(0).getPeerId()));
        // The second request's key takes several packets.
        byte[] key = new byte[4000];
        // The seeded Random keeps the 4000-byte key the same on every run.
        new Random(1).nextBytes(key);
        Message second = findNode(connection, key);
        assertTrue(closerPeerIds(second).contains(chain.get(2).getPeerId()));
    }

    @Test
    void reassemblesRetransmittedStreamData() throws Exception {
        QuicConnection connection = connect(Peers.chain().get(0), new ProtocolMap());
        byte[] text = "hello world".getBytes();
        // a retransmission that starts inside the delivered data, and one that lies within it
        for (int[] frames : new int[][]{{0, 3, 1, 11}, {4, 11, 1, 3, 0, 4}}) {
            // Each case gets a fresh stream, so its data cannot mix with the other case's.
            Http2Stream stream = ConnectionFactory.connect(connection);
            for (int i = 0; i < frames.length; i += 2) {
                // Frame pairs are [start, end) slices of the 11-byte text, with fin set when end
                // is 11. Case one sends 0-3, then 1-11, which repeats 1-3. Case two sends 4-11
                // with fin first, then 1-3, then 0-4, which repeats 1-3 and fills bytes 0 and 3.
                stream.onFrame(new Frames.DataFrame(0, frames[i],
                        Arrays.copyOfRange(text, frames[i], frames[i + 1]), frames[i + 1] == 11));
            }
            // The stream must give back the 11 bytes exactly once and in order, with no overlap
            // repeated.
            assertEquals(ByteBuffer.wrap(text), stream.sendAndAwait(1L));
        }
    }

    /**
     * A listener that hands the stream of every stream event to events.
     */
    private static ConnectionListener listener(Consumer<Http2Stream> events) {
        // Every callback passes on only the stream, so a test can see which stream had an event
        // but not its kind or data.
        return new ConnectionListener() {
            public void onOpened(Http2Stream stream) {
                events.accept(stream);
            }

            public void onClosed(Http2Stream stream) {
                events.accept(stream);
            }

            public void onReset(Http2Stream stream) {
                events.accept(stream);
            }

            public void onData(Http2Stream stream, byte[] data) {
                events.accept(stream);
            }
        };
    }

    @Test
    void routesTheStreamsThatThePeerOpens() throws Exception {
        CountDownLatch identify = new CountDownLatch(1);
        ProtocolMap handlers = new ProtocolMap();
        handlers.put(ProtocolId.MULTISTREAM, listener(stream -> { }));
        // The test expects the peer to open an identify stream on its own. The latch falls only if
        // that stream reaches the listener registered under its protocol id.
        handlers.put(ProtocolId.ID_PROTOCOL, listener(stream -> identify.countDown()));
        connect(Peers.chain().get(0), handlers);
        // await returns false if no identify stream arrives within 5 s.
        assertTrue(identify.await(5, TimeUnit.SECONDS));
    }

    @Test
    void resetsStreamsOfUnknownProtocolsAndStaysUsable() throws Exception {
        CompletableFuture<Http2Stream> handed = new CompletableFuture<>();
        ProtocolMap handlers = new ProtocolMap();
        handlers.put(ProtocolId.MULTISTREAM, listener(stream -> {
            // The property marks the handed stream, so its later disappearance shows the stream
            // was reset.
            stream.setProperty("handed", true);
            handed.complete(stream);
        }));
        QuicConnection connection = connect(Peers.chain().get(1), handlers);
        // The peer's identify stream has no listener here, so it is reset, and a reset stream
        // drops its properties. The peer itself would give up on it only after 5 s.
        Http2Stream stream = handed.get(5, TimeUnit.SECONDS);
        // Polls for up to 2 s, 20 rounds of 100 ms, which is below the 5 s after which the peer
        // would give up on its own.
        for (int i = 0; i < 20 && stream.hasProperty("handed"); i++) {
            Thread.sleep(100);
        }
        assertFalse(stream.hasProperty("handed"));
        // A new request still gets an answer after the reset, with two closer peers from peer 1.
        assertEquals(2, findNode(connection, "key".getBytes()).getCloserPeersCount());
        assertTrue(connection.isConnected());
    }

    @Test
    void registryListsClosesAndDropsConnections() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        ConnectionRegistry registry = new ConnectionRegistry(events::add);
        // The connections are cast to OutgoingPacket to be registered and closed through that
        // type.
        OutgoingPacket live = (OutgoingPacket) connect(Peers.chain().get(0), new ProtocolMap());
        OutgoingPacket closed = (OutgoingPacket) connect(Peers.chain().get(1), new ProtocolMap());
        registry.register(live);
        registry.register(closed);
        // Closing one connection must drop it from the active set and record only the
        // OUTGOING_RESERVE_EVENT.
        closed.closeNoError();
        assertEquals(Set.of(live), registry.collectActive());
        assertEquals(List.of(EventType.OUTGOING_RESERVE_EVENT), events);
        // closeAll both disconnects the remaining connection and empties the active set.
        registry.closeAll();
        assertFalse(live.isConnected());
        assertTrue(registry.collectActive().isEmpty());
    }

    @Test
    void failsForAnotherPeerAndForNoListener() throws Exception {
        List<PeerAddress> chain = Peers.chain();
        byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
        // Peer 0's port paired with peer 1's id: the handshake must fail because the authenticated
        // peer differs from the expected one.
        PeerAddress impostor = new PeerAddress(chain.get(1).getPeerId(), loopback, chain.get(0).getPort());
        assertThrows(ConnectException.class, () -> connect(impostor, new ProtocolMap()));
        int port;
        // A free UDP port is bound and released, so nothing listens on it.
        try (DatagramSocket socket = new DatagramSocket()) {
            port = socket.getLocalPort();
        }
        PeerAddress nobody = new PeerAddress(chain.get(0).getPeerId(), loopback, port);
        long start = System.currentTimeMillis();
        assertThrows(ConnectException.class, () -> connect(nobody, new ProtocolMap()));
        // The connect to a silent port must fail in under 1 s.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
