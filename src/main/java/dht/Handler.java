/*
 * Callback that receives a QUIC connection opened during a DHT lookup; DhtLookup runs it on the
 * lookup's executor.
 */
package dht;

import quic.transport.QuicConnection;

public interface Handler {

    void handle(QuicConnection conn);
}
