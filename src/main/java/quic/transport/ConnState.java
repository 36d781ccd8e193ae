/*
 * Connection id states; every state except RETIRED counts as active.
 */
package quic.transport;

enum ConnState {

  NEW,
  IN_USE,
  USED,
  RETIRED;

  boolean isActive() {
    return this != RETIRED;
  }
  
}
