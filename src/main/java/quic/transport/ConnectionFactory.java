package quic.transport;

import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public interface ConnectionFactory {

  /**
   * Blocks until the handshake completes, using a handler that accepts no stream data. Interrupts
   * and timeouts propagate to the caller.
   */
  static Http2Stream connect(QuicConnection client) throws InterruptedException, TimeoutException {
    return client.waitForHandshake((Function<Http2Stream, NoOpHandler>) NoOpHandler::new, true);
  }

  /**
   * Handler for connections that carry no data: it is always ready, start and flush do nothing,
   * and equality depends only on the peer.
   */
  final class NoOpHandler extends RecordBase implements DataHandler {

    private final Http2Stream peer;

    public NoOpHandler(Http2Stream peer) {
      this.peer = peer;
    }

    private boolean isEqual(Object o) {
      if (o == null) {
        return false;
      }
      Class c = o.getClass();
      if (NoOpHandler.class != c) {
        return false;
      }
      return Arrays.equals(fields(), ((NoOpHandler) o).fields());
    }

    private Object[] fields() {
      return new Object[]{peer};
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onData(ByteBuffer payload) {
      // Any incoming data breaks this handler's contract, so it fails loudly instead of dropping
      // the bytes.
      throw new IllegalStateException("should never be invoked");
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void onFlush() {
    }

    @Override
    public final boolean equals(Object o) {
      return isEqual(o);
    }

    @Override
    public final int hashCode() {
      return ValueHash.hash(NoOpHandler.class, fields());
    }

    @Override
    public final String toString() {
      return Strings.describe(fields(), NoOpHandler.class, "h");
    }

  }

}
