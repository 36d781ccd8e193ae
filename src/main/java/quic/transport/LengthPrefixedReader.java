package quic.transport;

import java.nio.ByteBuffer;
import java.util.Objects;

import net.p2p.CodecUtils;

/**
 * State machine that parses blocks of the form
 * <pre>  blocklen:varint | xxxx (block-length bytes)</pre>
 *
 * <ul>
 *   <li>a block may arrive split over several buffers.</li>
 *   <li>the current block is held in buffer.</li>
 *   <li>offset tracks how many bytes have been read for buffer.</li>
 * </ul>
 */
public abstract class LengthPrefixedReader {

    byte[] buffer = null;
    int offset = 0;
    // Set once finished; further input is ignored.
    boolean done = false;


    /** Returns true when more than two bytes remain and they start with '/' and end with '\n'. */
    public static boolean hasDelimiters(final ByteBuffer b) {
        final int position = b.position();
        boolean result = false;
        if (b.remaining() > 2) {
            final boolean start = b.get() == '/';
            b.position(b.limit() - 1);
            final boolean end = b.get() == '\n';
            result = start && end;
        }
        b.position(position);

        return result;
    }

   static void feed(final  LengthPrefixedReader reader,
                           final Http2Stream stream,
                             ByteBuffer in) throws Exception {
        // if finished return early.
        if (!reader.done) {
            // check if buffer is empty, if so we are beginning of a new block.
            if (reader.bufferLength() == 0) {
                reader.buffer = allocateBlock(in);
                reader.offset = 0;
                if (reader.bufferLength() <0) {
                    reader.buffer = null;
                    reader.offset = 0;
                    throw new Exception("invalid length of < 0 : " + reader.bufferLength());
                }
                int length  = Math.min(reader.bufferLength(), in.remaining());
                for (int i = 0; i < length; i++) {
                    reader.buffer[reader.offset] = in.get();
                    ++reader.offset;
                }
                if (length == reader.bufferLength()) {
                    // got whole block end
                    byte[] dp = Objects.requireNonNull(reader.buffer);
                    reader.buffer = null;
                    ByteBuffer b = ByteBuffer.wrap(dp);
                    reader.onBlock(stream, b);
                }
                // maybe more blocks are expected
                if (in.remaining()> 0) {
                    feed(reader, stream, in);
                }
            }
            else {
                // continue an incompleted block.
                byte[] dp = Objects.requireNonNull(reader.buffer);
                // read min of available block length and data amount in buffer.
                int length  = Math.min(reader.buffer.length - reader.offset, in.remaining());
                // fill block
                for (int i = 0; i < length; i++) {
                    reader.buffer[reader.offset] = in.get();
                    ++reader.offset;
                }
                // check if block is complete.
                if (reader.buffer.length - reader.offset == 0) {
                    reader.buffer = null;
                    ++reader.offset;
                    reader.onBlock(stream, ByteBuffer.wrap(dp));
                }
                // maybe more blocks are expected
                if (in.remaining()>0) {
                    feed(reader, stream, in);
                }
            }
        }
    }

    public static byte[] allocateBlock(ByteBuffer b) {
        Objects.requireNonNull(b);
        if (b.remaining()==0) {
            return CodecUtils.EMPTY_BYTES;
        }
        else {
            int length = CodecUtils.readVarint(b);
            return new byte[length];
        }
    }
    protected abstract void onBlock(final Http2Stream stream, final ByteBuffer in) throws Exception;

    int bufferLength() {
        return buffer != null ? buffer.length : 0;
    }

    void markFinished() {
        buffer = null;
        done = true;
    }
}
