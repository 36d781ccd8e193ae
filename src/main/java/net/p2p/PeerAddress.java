/*
 * Value object that pairs a peer id with raw IP address bytes and a port. It is built from a
 * socket address or from protobuf bytes that ProtoWire decodes. toBytes writes it back out as an
 * address-family code, the address bytes, a second code and the port. Equality, hashing and
 * toString all work over the same three fields.
 */
package net.p2p;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

public final class PeerAddress extends RecordBase {

    private final PeerId peerId;
    private final byte[] address;
    private final int port;

    public PeerAddress(PeerId peerId, byte[] address, int port) {
        this.peerId = peerId;
        this.address = address;
        this.port = port;
    }

    public static PeerAddress fromSocketAddress(PeerId peerId,
                                                InetSocketAddress socketAddress) {
        InetAddress address = socketAddress.getAddress();
        // The socket address must be resolved; an unresolved one has no InetAddress, so this call
        // fails with a NullPointerException.
        return new PeerAddress(peerId, address.getAddress(),
                socketAddress.getPort());
    }

    public static PeerAddress fromProtobuf(PeerId peerId, byte[] data) {
        PeerAddress address = ProtoWire.readEntry(com.google.protobuf.CodedInputStream
                .newInstance(data), peerId);
        // ProtoWire.readEntry yields null for entries it does not support, and this turns that
        // case into a NullPointerException instead of returning null.
        return Objects.requireNonNull(address, "Not supported peeraddr");

    }

    public byte[] getAddressBytes() {
        return address;
    }

    private Object[] fields() {
        return new Object[]{peerId, address, port};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass()
                != o.getClass()) return false;
        PeerAddress that = (PeerAddress) o;

        // Address arrays are compared by content, so two instances decoded separately from the
        // same bytes are equal.
        return port == that.port && Objects.equals(peerId, that.peerId)
                && Objects.deepEquals(address, that.address);

    }

    public byte[] toBytes() {

        // InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other length, like any
        // write failure, comes out as the IllegalStateException from the catch below.
        try (ByteArrayOutputStream byteArrayOutputStream = new
                ByteArrayOutputStream()) {

            // Address protocol code: 4 for IPv4, 41 for IPv6
            if (InetAddress.getByAddress(address) instanceof Inet4Address) {
                ProtoWire.writeLength(4, byteArrayOutputStream);
            } else {
                ProtoWire.writeLength(41, byteArrayOutputStream);
            }

            ProtoWire.writeBytes(address, byteArrayOutputStream);

            // Code 273 goes after the address bytes and directly before the port, which is written
            // as a short.
            ProtoWire.writeLength(273, byteArrayOutputStream);
            ProtoWire.writeShort(port, byteArrayOutputStream);

            return byteArrayOutputStream.toByteArray();
        } catch (Throwable throwable) {
            throw new IllegalStateException(throwable);
        }
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(PeerAddress.class, fields());
    }

    public PeerId getPeerId() {
        return peerId;
    }

    public int getPort() {
        return port;
    }

    @Override
    public final String toString() {
        return Strings.describe(fields(), PeerAddress.class, "peerId;address;port");
    }
}
