/*
 * Pairs a protocol name with a flag for whether the protocol is announced, and provides six
 * predefined constants plus a name lookup that returns them. Equality, hashing and toString use
 * both the name and the flag.
 */
package net.p2p;

import java.net.UnknownServiceException;
import java.util.Arrays;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

public final class ProtocolId extends RecordBase {


    public static final ProtocolId MULTISTREAM = new
            ProtocolId("/multistream/1.0.0", true);
    /**
     * This constant is not announced, and neither is ID_PUSH; the other four constants are.
     */
    public static final ProtocolId KAD_DHT = new ProtocolId("/ipfs/kad/1.0.0", false);
    public static final ProtocolId ID_PROTOCOL = new ProtocolId("/ipfs/id/1.0.0", true);

    public static final ProtocolId RELAY_HOP = new ProtocolId("/libp2p/circuit/relay/0.2.0/hop", true);

    public static final ProtocolId RELAY_STOP = new ProtocolId("/libp2p/circuit/relay/0.2.0/stop", true);

    public static final ProtocolId ID_PUSH = new ProtocolId("/ipfs/id/push/1.0.0", false);


    private final String name;
    private final boolean announced;

    public ProtocolId(String name, boolean announced) {
        this.name = name;
        this.announced = announced;
    }

    private boolean matches(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Comparison is element by element, so a new instance with the same name and flag equals
        // the constant, but the same name with the other flag does not.
        return Arrays.equals(fields(), ((ProtocolId) obj).fields());
    }

    private Object[] fields() {
        return new Object[]{name, announced};
    }

    public static ProtocolId fromName(String protocol) throws UnknownServiceException {
        // The whole string must match exactly, case included, and the shared constant comes back,
        // so its announced flag is the one used. Any other name, including another version suffix,
        // throws UnknownServiceException, and a null name throws NullPointerException from the
        // switch.
        switch (protocol) {
            case "/multistream/1.0.0":
                return MULTISTREAM;
            case "/ipfs/kad/1.0.0":
                return KAD_DHT;
            case "/ipfs/id/1.0.0":
                return ID_PROTOCOL;
            case "/ipfs/id/push/1.0.0":
                return ID_PUSH;
            case "/libp2p/circuit/relay/0.2.0/hop":
                return RELAY_HOP;
            case "/libp2p/circuit/relay/0.2.0/stop":
                return RELAY_STOP;
            default:
                throw new UnknownServiceException("unhandled protocol " + protocol);
        }
    }

    public String getName() {
        return name;
    }


    @Override
    public final boolean equals(Object obj) {
        return ProtocolId.this.matches(obj);
    }

    public boolean isAnnounced() {
        return announced;
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(ProtocolId.class, fields());
    }

    @Override
    public final String toString() {
        return Strings.describe(fields(), ProtocolId.class, "name;announced");
    }

}
