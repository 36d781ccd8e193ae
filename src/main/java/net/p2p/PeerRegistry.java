/*
 * A concurrent set of known peer addresses, in which duplicates collapse according to PeerAddress
 * equality.
 */
package net.p2p;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class PeerRegistry implements AddressBook {


    private final Set<PeerAddress> peers = ConcurrentHashMap.newKeySet();


    @Override
    public List<PeerAddress> getAddresses(int size) {
        // Returns at most size entries in the set's unspecified iteration order; a negative size
        // makes limit throw IllegalArgumentException.
        return peers.stream().limit(size).collect(Collectors.toList());
    }


    @Override
    public void addAddress(PeerAddress peerAddress) {
        peers.add(peerAddress);
    }

    @Override
    public void removeAddress(PeerAddress peerAddress) {
        peers.remove(peerAddress);
    }
}
