/*
 * Holds one connection id entry: a fixed integer id plus a value and state that can change, both
 * volatile so updates are seen across threads; entries order by id alone.
 */
package quic.transport;

final class ConnectionEntry implements Comparable {

  private final int id;
  private volatile Number value;
  private volatile ConnState state;

  ConnectionEntry(int id, Number value, ConnState state) {
    this.id = id;
    this.value = value;
    this.state = state;
  }

  public int getId() {
    return id;
  }
  
  public Number getValue() {
    return value;
  }

  public void setValue(Number value) {
    this.value = value;
  }

  ConnState getState() {
    return state;
  }

  void setState(ConnState state) {
    this.state = state;
  }

  public int compareById(ConnectionEntry b) {
    return Integer.compare(this.id, b.id);
  }

  /**
   * Casts its argument, so comparing with any other type throws ClassCastException.
   */
  @Override
  public int compareTo(Object t) {
    return compareById((ConnectionEntry) t);
  }

}
