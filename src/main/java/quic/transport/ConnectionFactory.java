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
   * Opens a bidirectional stream whose response is collected for sendAndAwait, using a handler that
   * accepts no stream data. Interrupts and timeouts propagate to the caller.
   */
  static Http2Stream connect(QuicConnection connection) throws InterruptedException, TimeoutException {
    return connection.createStream((Function<Http2Stream, NoOpHandler>) NoOpHandler::new, true);
  }

  /**
   * Handler for streams that carry no data to it: it is always ready, close and flush do nothing,
   * and equality depends only on the stream.
   */
  final class NoOpHandler extends RecordBase implements DataHandler {

    private final Http2Stream stream;

    public NoOpHandler(Http2Stream stream) {
      this.stream = stream;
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
      return new Object[]{stream};
    }

    @Override
    public void onClosed() {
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
      return Strings.describe(fields(), NoOpHandler.class, "stream");
    }

  }

}
