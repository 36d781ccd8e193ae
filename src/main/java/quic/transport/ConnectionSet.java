/*
 * Keeps connection id entries in a concurrent sorted set ordered by id, so an entry whose id is
 * already present is not added. Lookups scan the set in ascending id order. Active means any state
 * other than RETIRED, and retiring marks an entry and returns its value.
 */
package quic.transport;

import net.p2p.CodecUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

abstract class ConnectionSet {

  private final ConcurrentSkipListSet<ConnectionEntry> connections = new ConcurrentSkipListSet<>();

  ConnectionSet(ConnectionEntry first) {
    connections.add(first);
  }

  ConnectionEntry findById(int id) {
    for (ConnectionEntry conn : connections) {
      if (conn.getId() == id) {
        return conn;
      }
    }
    return null;
  }


  Collection<ConnectionEntry> getConnections() {
    return connections;
  }

  /**
   * Returns the value of the lowest-id active entry, and throws when every entry is retired.
   */
  Number getActiveValue() {
    for (ConnectionEntry conn : connections) {
      if (conn.getState().isActive()) {
        return conn.getValue();
      }
    }
    throw new IllegalStateException("no active connection id");
  }

  int countActive() {
    int count = 0;
    for (ConnectionEntry conn : connections) {
      if (conn.getState().isActive()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Reads the lowest-id entry; first() throws NoSuchElementException if the live set returned by
   * getConnections has been emptied.
   */
  Number firstValue() {
    return connections.first().getValue();
  }

  void setFirstValue(Number value) {
    connections.first().setValue(value);
  }

  /**
   * Starts at 0, so negative ids never raise the result; for example, ids 3 and 7 give 7.
   */
  int maxId() {
    int max = 0;
    for (ConnectionEntry conn : connections) {
      if (conn.getId() > max) {
        max = conn.getId();
      }
    }
    return max;
  }

  /**
   * Returns null for an unknown or already retired id, so retiring the same id twice yields null
   * the second time.
   */
  Integer retire(int sequenceNumber) {
    ConnectionEntry conn = findById(sequenceNumber);
    if (conn != null && conn.getState().isActive()) {
      conn.setState(ConnState.RETIRED);
      CodecUtils.check(conn.getValue() instanceof Integer, "Invalid number");
      return (Integer) conn.getValue();
    }
    return null;
  }

}
