package quic.transport;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.util.Arrays;

/**
 * Immutable value; equality and hash cover the packet, the time it was sent and its size, with the
 * packet compared through its own equals.
 */
final class Ticket extends RecordBase {

  private final QuicPacket packet;
  private final long timeSent;
  private final int size;

  Ticket(QuicPacket packet, long timeSent, int size) {
    this.packet = packet;
    this.timeSent = timeSent;
    this.size = size;
  }

  private boolean isEqual(Object o) {
    if (o == null) {
      return false;
    }
    Class c = o.getClass();
    if (Ticket.class != c) {
      return false;
    }
    return Arrays.equals(fields(), ((Ticket) o).fields());
  }

  private Object[] fields() {
    // timeSent and size are boxed here, so they compare by value.
    return new Object[]{packet, timeSent, size};
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  public QuicPacket getPacket() {
    return packet;
  }

  public int getSize() {
    return size;
  }

  public long getTimeSent() {
    return timeSent;
  }

  @Override
  public final int hashCode() {
    return ValueHash.hash(Ticket.class, fields());
  }

  @Override
  public final String toString() {
    return Strings.describe(fields(), Ticket.class, "packet;timeSent;size");
  }

}
