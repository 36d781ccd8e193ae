/*
 * Tests DhtLookup.findClosestPeers against a chain of four live peers from Peers.chain(), and
 * checks the ordering that HashKey.distance gives. The lookup runs on the executor passed to it.
 * It reports each connection to a callback and records peers in the routing table's store. It
 * keeps working in the background, so each test polls with await before asserting. Each test then
 * shuts down both the lookup executor and the table's own executor.
 */
package dht;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import net.p2p.HashKey;
import net.p2p.PeerAddress;
import net.p2p.PeerId;
import net.p2p.ProtocolMap;
import quic.transport.Peers;
import routing.RoutingTable;
import signing.Signer;

class DhtLookupTest {

    private static final HashKey KEY = HashKey.ofData("key".getBytes());

    // Polls for up to 15 s, since the lookup goes on in the background.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of 100 ms give the 15 s ceiling. The loop ends early once the condition
        // holds, and ends silently on timeout, so the assertions that follow report any failure.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static Set<PeerAddress> store(RoutingTable table) {
        // Up to 30 stored addresses go into a set, so comparisons ignore the order the store
        // returns them in.
        return new HashSet<>(table.peerStore().getAddresses(30));
    }

    @Test
    void queriesLearnedPeersAndStoresThoseThatTaughtSomething() throws Exception {
        List<PeerAddress> chain = Peers.chain();
        // Only peer 0 is a routing peer, so peers 1 to 3 can be reached only by following what
        // each answer names.
        RoutingTable table = Peers.config(new ProtocolMap(), List.of(chain.get(0)));
        ExecutorService sync = Executors.newFixedThreadPool(4);
        Set<PeerId> handled = ConcurrentHashMap.newKeySet();
        DhtLookup.findClosestPeers(sync, table, KEY, conn -> handled.add(conn.getRemotePeerId()));

        // Peer 0 names 1, 1 names 2, 2 names 3, and 3 names only 2, which is known already. Peer 0
        // is the routing peer, not a learned one, and 3 taught nothing new.
        Set<PeerId> learned = Set.of(chain.get(1).getPeerId(), chain.get(2).getPeerId(),
                chain.get(3).getPeerId());
        Set<PeerAddress> taught = Set.of(chain.get(1), chain.get(2));
        // Both conditions are awaited together so the checks do not run while the lookup is
        // partway down the chain.
        await(() -> handled.equals(learned) && store(table).equals(taught));
        sync.shutdown();
        // Shutting down and awaiting sync lets the assertions below see the lookup's final state.
        assertTrue(sync.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(learned, handled);
        assertEquals(taught, store(table));
        table.getExecutor().shutdown();
    }

    @Test
    void ordersByUnsignedDistance() {
        byte[] high = new byte[32];
        byte[] low = new byte[32];
        // As a signed byte 0x80 is negative. The key starting 0x80 ranks farther from the zero
        // target than one ending in 01 only when bytes are compared unsigned.
        high[0] = (byte) 0x80;
        low[31] = 1;
        HashKey target = new HashKey(new byte[32], null);
        assertTrue(HashKey.distance(target, new HashKey(high, null))
                .compareTo(HashKey.distance(target, new HashKey(low, null))) > 0);
    }

    @Test
    void dropsStoredPeerThatDoesNotAnswer() throws Exception {
        int port;
        // Binds a free loopback UDP port and releases it at once, leaving a port with no listener.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        PeerAddress silent = new PeerAddress(new PeerId(Signer.KeyPair.generate().getPublicKey()),
                InetAddress.getLoopbackAddress().getAddress(), port);
        RoutingTable table = Peers.config(new ProtocolMap(), List.of(Peers.chain().get(0)));
        // The silent address is placed straight into the store, so the lookup can drop it only
        // after trying it and getting no answer.
        table.peerStore().addAddress(silent);

        ExecutorService sync = Executors.newFixedThreadPool(4);
        DhtLookup.findClosestPeers(sync, table, KEY, conn -> {
        });
        await(() -> !store(table).contains(silent));
        assertFalse(store(table).contains(silent));
        sync.shutdownNow();
        table.getExecutor().shutdownNow();
    }
}
