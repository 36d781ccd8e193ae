/*
 * Holds the five objects a DHT lookup is given: the TLS identity, protocol handlers and executor
 * that ConnectionConfig exposes, plus the routing peers and the address book of learned peers. The
 * constructor stores each reference as passed, without checks or copies. A caller that later
 * changes the peer collection or the store will see those changes through the accessors.
 */
package routing;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

import config.ConnectionConfig;
import net.p2p.AddressBook;
import net.p2p.PeerAddress;
import net.p2p.ProtocolMap;
import net.p2p.TlsIdentity;

/**
 * The connection settings of a DHT lookup together with its bootstrap peers and the store of
 * peers it learns.
 */
public final class RoutingTable implements ConnectionConfig {

    private final TlsIdentity identity;
    private final ProtocolMap handlers;
    private final ExecutorService executor;
    /**
     * Routing peers to start a lookup from; DhtLookupTest passes a single peer here.
     */
    private final Collection<PeerAddress> peers;
    private final AddressBook peerStore;

    public RoutingTable(TlsIdentity identity, ProtocolMap handlers, ExecutorService executor,
                        Collection<PeerAddress> peers, AddressBook peerStore) {
        this.identity = identity;
        this.handlers = handlers;
        this.executor = executor;
        this.peers = peers;
        this.peerStore = peerStore;
    }

    @Override
    public TlsIdentity getIdentity() {
        return identity;
    }

    @Override
    public ProtocolMap getHandlers() {
        return handlers;
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    public Collection<PeerAddress> peers() {
        return peers;
    }

    public AddressBook peerStore() {
        return peerStore;
    }
}
