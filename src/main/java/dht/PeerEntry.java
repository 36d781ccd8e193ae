/*
 * A lookup candidate: the peer's address, a connected flag, its distance to the target key and
 * mutable query flags. Order uses distance alone. Equality and hashing use all four fields, and
 * Status has no equals of its own, so it compares by identity. Two entries built separately by
 * create are therefore never equal.
 */
package dht;

import java.math.BigInteger;
import java.util.Arrays;

import net.p2p.HashKey;
import net.p2p.PeerAddress;
import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

public final class PeerEntry extends RecordBase implements Comparable<PeerEntry> {
    private final PeerAddress peer;
    private final boolean connected;
    private final BigInteger distance;
    /**
     * The reference is final but the flags inside change while the entry sits in a bucket.
     */
    private final Status state;


    public PeerEntry(PeerAddress peer, boolean connected,
                     BigInteger distance, Status state) {
        this.peer = peer;
        this.connected = connected;
        this.distance = distance;
        this.state = state;
    }

    private boolean sameFields(Object object) {
        if (object == null) return false;
        if (PeerEntry.class != object.getClass()) return false;
        PeerEntry other = (PeerEntry) object;
        return Arrays.equals(this.fields(), other.fields());
    }

    private Object[] fields() {
        return new Object[]{this.peer, this.connected,
                this.distance, this.state};
    }

    /**
     * Distance is measured from the target to the peer id's public key; each entry gets fresh
     * flags, both false.
     */
    public static PeerEntry create(PeerAddress peer, boolean connected, HashKey target) {
        BigInteger distance = HashKey.distance(target, peer.getPeerId().getPublicKey());
        return new PeerEntry(peer, connected, distance, new Status());
    }

    /**
     * Matches compareDistance, which is what KBucket's set uses for order and duplicates.
     */
    @Override
    public int compareTo(PeerEntry o) {
        return compareDistance(o);
    }

    @Override
    public final boolean equals(Object object) {
        return sameFields(object);
    }

    public int compareDistance(PeerEntry other) {
        return this.distance.compareTo(other.distance);
    }

    public void markFailed() {
        this.state.failed = true;
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(
                PeerEntry.class, this.fields());
    }

    public boolean isFailed() {
        return this.state.failed;
    }

    public boolean isQueried() {
        return this.state.queried;
    }

    public PeerAddress getPeer() {
        return this.peer;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void markQueried() {
        this.state.queried = true;
    }

    @Override
    public final String toString() {
        return Strings.describe(this.fields(), PeerEntry.class, "peer;connected;distance;state");
    }

    /**
     * Volatile so flags set in one executor task are seen by tasks calling selectPeers or tryAdd.
     */
    private static class Status {
        volatile boolean queried = false;
        volatile boolean failed = false;
    }
}
