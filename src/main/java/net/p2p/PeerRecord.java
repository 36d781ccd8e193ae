/*
 * Record that ties a peer id to a non-negative protocol number and a payload byte array, with
 * value equality over all three.
 */
package net.p2p;

import java.util.Arrays;
import java.util.Objects;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

public final class PeerRecord extends RecordBase {

    private final PeerId peerId;
    private final short protocol;
    private final byte[] payload;

    public PeerRecord(PeerId peerId, short protocol, byte[] payload) {
        Objects.requireNonNull(peerId);
        Objects.requireNonNull(payload);
        // A null peer id, a null payload or a negative protocol is rejected here, so neither
        // getPayload nor the stored peer id is ever null.
        CodecUtils.check(protocol >= 0, "Invalid protocol");
        this.peerId = peerId;
        this.protocol = protocol;
        this.payload = payload;
    }

    private boolean matches(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // deepEquals compares payload arrays by content and boxed protocol numbers by value, so
        // records built separately with equal bytes are equal.
        return Arrays.deepEquals(fields(), ((PeerRecord) obj).fields());
    }

    public byte[] getPayload() {
        return payload;
    }

    public short getProtocol() {
        return protocol;
    }

    private Object[] fields() {
        return new Object[]{peerId, protocol, payload};
    }

    @Override
    public final boolean equals(Object obj) {
        return PeerRecord.this.matches(obj);
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(PeerRecord.class, fields());
    }

    @Override
    public final String toString() {
        return Strings.describe(fields(), PeerRecord.class, "peerId;protocol;payload");
    }
}
