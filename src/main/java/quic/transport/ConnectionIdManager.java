package quic.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the peer's connection IDs with their states and retires old ones.
 */
final class ConnectionIdManager extends ConnectionSet {

    /**
     * Sequence numbers below this are retired on arrival. It is set by retireIdsBefore and read by
     * addId.
     */
    private volatile int retirePriorTo;

    ConnectionIdManager(Number peerConnectionId) {
        // The first peer ID has sequence number 0 and starts in use.
        super(new ConnectionEntry(0, peerConnectionId, ConnState.IN_USE));
    }

    /**
     * Add a new connection id to the map.
     *
     * @param seqNo              Sequence number of the new connection id
     * @param peerConnectionId   The new peer connection id
     * @param peerStatelessToken The new stateless token.
     * @return true if the new id was added as new, false if it was added as retired.
     */
    boolean addId(int seqNo, Number peerConnectionId, byte[] peerStatelessToken) {
        // IDs below the threshold are still recorded, but as RETIRED.
        if (seqNo >= retirePriorTo) {
            getConnections().add(new ConnectionEntry(seqNo, peerConnectionId, ConnState.NEW));
            return true;
        } else {
            getConnections().add(new ConnectionEntry(seqNo, peerConnectionId, ConnState.RETIRED));
            return false;
        }
    }

    /**
     * Retires all connection IDs prior to the specified one.
     *
     * @param seqToRetireBefore The sequence number before which all connection IDs should
     *                          be retired (exclusive value)
     * @return The list of connection IDs retired.
     */
    List retireIdsBefore(int seqToRetireBefore) {
        // Stored before the loop, so later addId calls also retire lower numbers.
        this.retirePriorTo = seqToRetireBefore;
        List sequenceNumbers = new ArrayList<>();
        for (ConnectionEntry e : getConnections()) {
            int id = e.getId();
            if (id < seqToRetireBefore && e.getState() != ConnState.RETIRED) {
                e.setState(ConnState.RETIRED);
                sequenceNumbers.add(id);
            }
        }
        // The first non-retired entry in the set's iteration order becomes IN_USE. If every entry
        // is retired, this throws IllegalStateException.
        ConnectionEntry newId = getConnections().stream().filter(e -> isNotRetired(e)).findFirst().orElseThrow(() -> noActiveIdError());
        newId.setState(ConnState.IN_USE);
        return sequenceNumbers;
    }

    private static boolean isNotRetired(ConnectionEntry e) {
        return e.getState() != ConnState.RETIRED;
    }

    private static IllegalStateException noActiveIdError() {
        String messageTemplate = "Can't find connection id that is not retired";
        return new IllegalStateException(messageTemplate);
    }
}
