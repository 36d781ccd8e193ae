package buffers;

import java.nio.ByteBuffer;

import net.p2p.CodecUtils;

public interface BufferUtils {

    /**
     * Skips the length-prefixed multistream-select lines ("/name\n") at the start of a response
     * and returns the length-prefixed message that follows them. No message gives an empty array.
     */
    static byte[] unwrap(ByteBuffer data) {
        while (data.hasRemaining()) {
            byte[] frame = new byte[CodecUtils.readVarint(data)];
            data.get(frame);
            if (frame.length == 0 || frame[0] != '/') {
                return frame;
            }
        }
        return CodecUtils.EMPTY_BYTES;
    }
}
