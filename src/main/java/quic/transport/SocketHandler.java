/*
 * Handles one stream's callbacks by feeding incoming bytes to a length-prefixed reader. Blocks
 * that hasDelimiters accepts name a protocol and are dispatched as closed. Other blocks are
 * dispatched as payload with the latest protocol. Close and flush both mark the reader finished,
 * then report a reset or an open with the protocol seen so far. A decoding failure resets the
 * stream, with code 100 for UnknownServiceException and 500 for anything else.
 */
package quic.transport;

import records.RecordBase;
import net.p2p.ProtocolId;
import net.p2p.StreamHandlerRouter;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Per-stream stream callbacks; decoding goes through the reader, and results go to the router.
 */
public final class SocketHandler extends RecordBase implements DataHandler {

  private final Http2Stream stream;
  private final StreamHandlerRouter router;
  private final MessageReader reader;

  public SocketHandler(Http2Stream stream, StreamHandlerRouter router, MessageReader reader) {
    this.stream = stream;
    this.router = router;
    this.reader = reader;
  }

  private boolean isEqual(Object o) {
    if (o == null) {
      return false;
    }
    Class c = o.getClass();
    if (SocketHandler.class != c) {
      return false;
    }
    return Arrays.equals(fields(), ((SocketHandler) o).fields());
  }

  private Object[] fields() {
    return new Object[]{stream, router, reader};
  }

  /**
   * Each handler gets its own reader, which shares the given router.
   */
  public static SocketHandler create(Http2Stream stream, StreamHandlerRouter router) {
    return new SocketHandler(stream, router, new MessageReader(router));
  }

  @Override
  public void onClosed() {
    reader.markFinished();
    router.dispatchReset(stream, reader.getProtocol());
  }

  @Override
  public void onData(ByteBuffer buffer) {
    try {
      LengthPrefixedReader.feed(reader, stream, buffer);
    } catch (UnknownServiceException e) {
      stream.reset(100L);
    } catch (Throwable e) {
      stream.reset(500L);
    }
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public void onFlush() {
    reader.markFinished();
    router.dispatchOpen(stream, reader.getProtocol());
  }

  @Override
  public final boolean equals(Object o) {
    return isEqual(o);
  }

  @Override
  public final int hashCode() {
    return ValueHash.hash(SocketHandler.class, fields());
  }

  @Override
  public final String toString() {
    return Strings.describe(fields(), SocketHandler.class, "stream;router;reader");
  }

  static class MessageReader extends LengthPrefixedReader {

    private final StreamHandlerRouter router;
    /**
     * Starts null and is replaced by each protocol-naming block, so later payload blocks carry the
     * most recent name.
     */
    ProtocolId protocol = null;

    MessageReader(StreamHandlerRouter router) {
      this.router = router;
    }

    @Override
    public void onBlock(Http2Stream stream, ByteBuffer block) throws Exception {
      // Empty blocks are skipped, so they dispatch nothing.
      if (block.hasRemaining()) {
        if (LengthPrefixedReader.hasDelimiters(block)) {
          // Reads the block's remaining bytes but the final one, as UTF-8. For example, 5
          // remaining bytes give a 4-byte name.
          protocol = ProtocolId.fromName(new String(block.array(), block.arrayOffset() + block.position(),
                  block.remaining() - 1, StandardCharsets.UTF_8));
          router.dispatchClosed(stream, protocol);
        } else {
          // Sends the block's remaining bytes with the most recent protocol id, which is null if
          // none has been seen.
          router.dispatchWithPayload(stream, protocol, Arrays.copyOfRange(block.array(),
                  block.arrayOffset() + block.position(), block.arrayOffset() + block.limit()));
        }
      }
    }

    public ProtocolId getProtocol() {
      return protocol;
    }

  }

}
