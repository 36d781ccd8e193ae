/*
 * Tests the byte encoding of PeerAddress, the choice of one address from a peer's advertised list,
 * and PeerRegistry's add, list and remove. Round trips, set comparisons and list comparisons all
 * depend on PeerAddress equality over peer id, IP bytes and port.
 */
package net.p2p;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.google.protobuf.ByteString;
import org.junit.jupiter.api.Test;

class PeerAddressTest {

    /**
     * A fixed id built from a SHA-256 hash keeps the peer the same in every test without
     * generating keys.
     */
    private final PeerId peerId = new PeerId(HashUtils.sha256("peer".getBytes()));

    private PeerAddress address(String ip, int port) throws Exception {
        // getByName parses an IP literal without a DNS lookup, giving 4 bytes for IPv4 and 16 for
        // IPv6.
        return new PeerAddress(peerId, InetAddress.getByName(ip).getAddress(), port);
    }

    @Test
    void roundTripsThroughBytes() throws Exception {
        // Covers both address families and the highest port, 65535.
        for (PeerAddress address : List.of(address("127.0.0.1", 4001), address("fe80::1", 65535))) {
            assertEquals(address, PeerAddress.fromProtobuf(peerId, address.toBytes()));
        }
        // an address without a port is refused
        assertThrows(NullPointerException.class,
                () -> PeerAddress.fromProtobuf(peerId, new byte[]{4, 127, 0, 0, 1}));
        // an empty field's length is one zero byte
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtoWire.writeLength(0, out);
        assertArrayEquals(new byte[]{0}, out.toByteArray());
    }

    @Test
    void selectsForPeer() throws Exception {
        byte[] id = PeerId.encodeIdentity(peerId);
        PeerAddress loopback = address("127.0.0.1", 4001);
        PeerAddress linkLocal = address("fe80::1", 4001);
        ByteString loopbackBytes = ByteString.copyFrom(loopback.toBytes());
        // With a single candidate, that candidate is chosen.
        assertEquals(Optional.of(loopback), PeerAddressList.selectForPeer(id, List.of(loopbackBytes)));
        // Offered loopback first and link-local second, the selection must return the link-local
        // address.
        assertEquals(Optional.of(linkLocal), PeerAddressList.selectForPeer(id,
                List.of(loopbackBytes, ByteString.copyFrom(linkLocal.toBytes()))));
        // Passing the raw hash instead of the encoded identity matches no address, so the result
        // is empty.
        assertEquals(Optional.empty(), PeerAddressList.selectForPeer(peerId.getHash(), List.of(loopbackBytes)));
    }

    @Test
    void registryAddsListsAndRemoves() throws Exception {
        PeerRegistry registry = new PeerRegistry();
        PeerAddress a = address("127.0.0.1", 4001);
        PeerAddress b = address("::1", 4002);
        registry.addAddress(a);
        registry.addAddress(b);
        assertEquals(Set.of(a, b), Set.copyOf(registry.getAddresses(30)));
        // The argument caps how many addresses come back, here one of the two stored.
        assertEquals(1, registry.getAddresses(1).size());
        registry.removeAddress(a);
        // After the removal only b remains, as a list of one.
        assertEquals(List.of(b), registry.getAddresses(30));
    }
}
