package quic.transport;

/**
 * The root of a connection: its QUIC version and the packet protection state of each level.
 */
abstract class ConnectionBase {

    protected final int version;
    private final Metadata[] levels = new Metadata[3];

    ConnectionBase(int version) {
        this.version = version;
    }

    /**
     * The state that packets of this level are sent with; null while its keys are unknown.
     */
    final Metadata getMetadata(Origin origin) {
        return levels[origin.ordinal()];
    }

    /**
     * The state that received packets of this level are opened with.
     */
    final Metadata findMetadata(Origin origin) {
        return levels[origin.ordinal()];
    }

    final void applyMeta(Origin origin, Metadata meta) {
        levels[origin.ordinal()] = meta;
    }

    /**
     * Installs the level's state as it stands after its keys changed.
     */
    final void storeSnapshot(Origin origin, Metadata meta) {
        levels[origin.ordinal()] = meta;
    }

    /**
     * The initial flow control limit of a stream that this side grants the peer.
     */
    abstract long getInitialWindow();

    /**
     * Runs on each turn of the sender loop, before packets are built.
     */
    abstract void flushStreams();

    /**
     * Runs when the connection's spaces are discarded.
     */
    abstract void flush();

    /**
     * Called after each probe timeout in a row, with their count.
     */
    abstract void onProbeTimeout(int count);
}
