package quic.transport;

import java.nio.ByteBuffer;

/**
 * Application-layer handler for data on a stream.
 */
public interface DataHandler {

    void onClosed();

    /**
     * Called with the peer's payload bytes.
     */
    void onData(ByteBuffer data);
 
    boolean isReady();

    void onFlush();
}
