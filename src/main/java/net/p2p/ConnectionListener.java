/*
 * Callbacks for an Http2Stream that opens, closes, resets or delivers a byte array; only onData
 * may throw.
 */
package net.p2p;

import quic.transport.Http2Stream;

public interface ConnectionListener {

    void onOpened(Http2Stream stream);

    void onClosed(Http2Stream stream);

    void onReset(Http2Stream stream);

    void onData(Http2Stream stream, byte[] data) throws Exception;
}
