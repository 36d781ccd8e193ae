/*
 * Value for a packet: origin, flags, destination, size, payload, packet number and metadata.
 * equals, hashCode and toString are all built from one seven-element fields array, so they stay
 * consistent with each other.
 */
package quic.transport;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.util.Arrays;

public final class Packet extends RecordBase {

  private final Origin kind;
  private final int flags;
  private final Number destination;
  private final Integer size;
  private final byte[] payload;
  private final long packetNumber;
  private final Metadata meta;

  public Packet(Origin origin, int flags, Number destination, Integer size, byte[] payload, long packetNumber, Metadata meta) {
    this.kind = origin;
    this.flags = flags;
    this.destination = destination;
    this.size = size;
    this.payload = payload;
    this.packetNumber = packetNumber;
    this.meta = meta;
  }

  private boolean isEqual(Object o) {
    if (o == null) {
      return false;
    }
    Class c = o.getClass();
    // Requires the exact Packet class; any other type gives false.
    if (Packet.class != c) {
      return false;
    }
    // Arrays.equals compares elements with equals, so the payload byte array matches only the same
    // array instance, not an array with equal contents.
    return Arrays.equals(fields(), ((Packet) o).fields());
  }

  private Object[] fields() {
    // flags and packetNumber are boxed here, so they compare by value.
    return new Object[]{kind, flags, destination, size, payload, packetNumber, meta};
  }

  public Origin getKind() {
    return kind;
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  public Number getDestination() {
    return destination;
  }

  public byte[] getPayload() {
    return payload;
  }

  /**
   * meta may be null; in that case getMeta also returns null.
   */
  boolean hasMeta() {
    return meta != null;
  }

  @Override
  public final int hashCode() {
    return ValueHash.hash(Packet.class, fields());
  }

  public Integer getSize() {
    return size;
  }

  public long getPacketNumber() {
    return packetNumber;
  }

  public Metadata getMeta() {
    return meta;
  }

  @Override
  public final String toString() {
    return Strings.describe(fields(), Packet.class, "kind;flags;destination;size;payload;packetNumber;meta");
  }
  
}
