package net.p2p;

import quic.transport.VarInt;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public interface ChecksumUtils {

    /**
     * Consumes the input from position to limit. The flip then makes those bytes readable again
     * from index 0.
     */
    static long crc32(ByteBuffer input) {

        CRC32 crc = new CRC32();
        crc.update(input);
        // flip the buffer after crc.update so the caller can read the data again
        input.flip();
        return crc.getValue();


    }

    static byte[] toBytes(long value) {
        return VarInt.encode(value, 8);

    }

    /**
     * Accepts only 8-byte arrays, the width toBytes asks for.
     */
    static long fromBytes(byte[] data) {
        CodecUtils.check(data.length == 8, "Invalid data");
        return VarInt.decode(data);
    }
}
