package quic.transport;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.util.Arrays;

/**
 * Immutable value; equality and hash cover owner, expiry and slot, with owner compared through its
 * own equals.
 */
final class Ticket extends RecordBase {

  private final QuicPacket owner;
  private final long expiry;
  private final int slot;

  Ticket(QuicPacket owner, long expiry, int slot) {
    this.owner = owner;
    this.expiry = expiry;
    this.slot = slot;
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
    // expiry and slot are boxed here, so they compare by value.
    return new Object[]{owner, expiry, slot};
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  public QuicPacket getOwner() {
    return owner;
  }

  public int getSlot() {
    return slot;
  }

  public long getExpiry() {
    return expiry;
  }

  @Override
  public final int hashCode() {
    return ValueHash.hash(Ticket.class, fields());
  }

  @Override
  public final String toString() {
    return Strings.describe(fields(), Ticket.class, "h;i;j");
  }

}
