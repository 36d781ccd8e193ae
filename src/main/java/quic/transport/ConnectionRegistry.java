/*
 * Keeps a concurrent set of connections that callers register and unregister. collectActive
 * returns the live ones and removes dead ones as it goes. Removing an outgoing connection sends an
 * event to the sink given at construction.
 */
package quic.transport;

import net.p2p.CodecUtils;
import net.p2p.EventType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Keeps track of open connections.
 */
public final class ConnectionRegistry {
    private final Set<OutgoingPacket> entries;
    private final Consumer eventSink;

    public ConnectionRegistry(Consumer sink) {
        entries = ConcurrentHashMap.newKeySet();
        eventSink = sink;
    }

    public Set collectActive() {
        Set active = new HashSet<>();
        for (OutgoingPacket connection : entries) {
            if (connection.isAlive()) {
                active.add(connection);
            } else {
                // Removing while iterating is allowed because a ConcurrentHashMap.newKeySet set
                // has weakly consistent iterators.
                unregister(connection);
            }
        }
        return active;
    }

    public void register(OutgoingPacket entry) {
        entries.add(entry);
    }

    public void unregister(OutgoingPacket entry) {
        entries.remove(entry);
        if (entry.isOutgoing()) {
            eventSink.accept(EventType.OUTGOING_RESERVE_EVENT);
        }
    }

    public void closeAll() {
        // If any close throws, the loop stops, the set is not cleared, and the throwable goes to
        // CodecUtils.onError.
        try {
            entries.forEach(QuicConnection::closeNoError);
            entries.clear();
        } catch (Throwable e) {
            CodecUtils.onError(e);
        }
    }
}
