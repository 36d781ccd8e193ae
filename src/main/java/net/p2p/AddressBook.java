/*
 * Interface for adding, removing and listing peer addresses, where listing takes a limit.
 */
package net.p2p;

import java.util.List;

public interface AddressBook {
    List<PeerAddress> getAddresses(int limit);

    void addAddress(PeerAddress address);

    void removeAddress(PeerAddress address);
}
