/*
 * Holds static helpers for argument checks, free-port search, array joining and varint framing.
 * Protocol ids and protobuf messages become ByteBuffers that start with an unsigned LEB128 length.
 * That length is written by writeVarint into a buffer sized by varintSize, and each buffer is
 * rewound so it reads from the start. The readers decode the same format from a ByteBuffer or an
 * InputStream and stop after five bytes.
 */
package net.p2p;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.ThreadLocalRandom;

public interface CodecUtils {
    byte[] EMPTY_BYTES = new byte[0];
    X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

    static void check(boolean condition, String msg) {
        if (!condition) {
            throw new IllegalArgumentException(msg);
        }
    }

    static void checkEqual(int a, int b, String msg) {
        if (a != b) {
            throw new IllegalArgumentException(msg);
        }
    }


    static void debug(String msg) {

    }


    static void info(String msg) {

    }

    private static boolean isPortFree(int port) {
        try {
            // A port counts as free if a DatagramSocket can bind it; the socket is closed at once.
            new DatagramSocket(port).close();
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Draws a port from 4001 to 65534, since nextInt excludes its upper bound, and calls itself
     * again until isPortFree reports success.
     */
    static int randomFreePort() {
        int port = ThreadLocalRandom.current().nextInt(4001, 65535);
        if (isPortFree(port)) {
            return port;
        } else {
            return randomFreePort();
        }
    }

    static byte[] concat(byte[]... arrs) {
        int totalLength = 0;
        for (byte[] arr : arrs) {
            // Comparing against MAX_VALUE minus the next length catches an int overflow before the
            // sum is made.
            if (totalLength > Integer.MAX_VALUE - arr.length) {
                throw new IllegalStateException("exceeded size limit");
            }
            totalLength += arr.length;
        }

        byte[] result = new byte[totalLength];
        int offset = 0;

        for (byte[] arr : arrs) {
            System.arraycopy(arr, 0, result, offset, arr.length);
            offset += arr.length;
        }

        return result;
    }

    /**
     * Joins the int arrays in argument order into one new array.
     */
    static int[] concatInts(int[]... arrs) {
        int totalLength = 0;
        for (int[] arr : arrs) {
            totalLength += arr.length;
        }

        int[] result = new int[totalLength];
        int offset = 0;

        for (int[] arr : arrs) {
            System.arraycopy(arr, 0, result, offset, arr.length);
            offset += arr.length;
        }

        return result;
    }

    /**
     * Counts the 7-bit groups writeVarint emits: 0 through 127 give 1, and 300 gives 2 because 300
     * >> 7 is 2 and one more shift reaches 0.
     */
    static int varintSize(long value) {
        long rest = value >> 7;
        int count = 0;
        while (rest != 0) {
            rest >>= 7;
            count++;
        }
        return count + 1;
    }

    /**
     * Frames a protocol name as a varint length, the UTF-8 bytes and a newline, with the length
     * counting the newline: a 2-byte name gives length 3 and a 4-byte buffer.
     */
    private static ByteBuffer encodeMessage(ProtocolId protocolId) {
        String message = protocolId.getName();
        byte[] body = message.getBytes(StandardCharsets.UTF_8);

        // Calculate length: body.length + 1 (for the newline)
        int length = body.length + 1;

        // Create output buffer large enough for varint length + message + newline
        ByteBuffer output = ByteBuffer.allocate(CodecUtils.varintSize(length) + length);

        // Write varint length
        CodecUtils.writeVarint(output, length);

        // Write the message
        output.put(body);

        // Write the newline character
        output.put((byte) '\n');

        // rewind moves position back to 0 and leaves limit at capacity, so a reader sees every
        // written byte; lengthPrefix relies on the same step.
        output.rewind();
        return output;
    }

    static void onError(Throwable error) {

    }

    /**
     * Returns one framed buffer per protocol id in argument order, then the length-prefixed proto
     * as the last element.
     */
    static ByteBuffer[] encodeWithProto(MessageLite proto, ProtocolId... protocolIds) {
        ByteBuffer[] result = new ByteBuffer[protocolIds.length + 1];

        for (int i = 0; i < protocolIds.length; i++) {
            result[i] = encodeMessage(protocolIds[i]);
        }

        result[result.length - 1] = wrapProto(proto);
        return result;
    }

    static ByteBuffer[] encodeAll(ProtocolId... protocolIds) {
        ByteBuffer[] result = new ByteBuffer[protocolIds.length];
        for (int i = 0; i < protocolIds.length; i++) {
            result[i] = encodeMessage(protocolIds[i]);
        }
        return result;
    }

    static ByteBuffer wrapProto(MessageLite proto) {
        byte[] message = proto.toByteArray();
        return lengthPrefix(message);
    }

    static ByteBuffer lengthPrefix(byte[] message) {
        ByteBuffer output = ByteBuffer.allocate(varintSize(message.length) + message.length);
        writeVarint(output, message.length);
        output.put(message);
        output.rewind();
        return output;
    }

    /**
     * Writes the least significant 7 bits first and sets the high bit on every byte but the last,
     * so 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes. The
     * buffer must have room for the bytes, as varintSize gives.
     */
    static void writeVarint(ByteBuffer output, long value) {
        while (true) {
            if ((value >>> 7) == 0) {
                output.put((byte) value);
                break;
            } else {
                output.put((byte) (0x80 | (value & 0x7F)));
                value >>>= 7;
            }
        }
    }

    /**
     * Reverses writeVarint for at most five bytes, which covers 32 bits: 0xAC 0x02 gives 44 | 2 <<
     * 7 = 300. A fifth byte that still has its high bit set throws.
     */
    static int readVarint(ByteBuffer buffer) {
        int value = 0, i = 0;
        int b;
        do {
            b = buffer.get();
            value |= (b & 0x7F) << (i++ * 7);
        } while ((b & 0x80) == 0x80 && i < 5);

        if ((b & 0x80) == 0x80) {
            throw new IllegalStateException("invalid unsigned variant sequence");
        }
        return value;
    }

    /**
     * Runs the same loop over a stream but returns -1 instead of throwing, and cuts the result to
     * a short. At end of stream read gives -1, whose high bit is set, so the loop runs all five
     * reads and returns -1.
     */
    static short readShortVarint(InputStream inputStream) throws IOException {
        int value = 0, i = 0;
        int b;
        do {
            b = inputStream.read();
            value |= (b & 0x7F) << (i++ * 7);
        } while ((b & 0x80) == 0x80 && i < 5);

        if ((b & 0x80) == 0x80) {
            return -1;
        }
        return (short) value;
    }

    /**
     * Stream form of readVarint that returns -1 rather than throwing when a fifth byte still has
     * its high bit set.
     */
    static int readVarintStream(InputStream inputStream) throws IOException {
        int value = 0, i = 0;
        int b;
        do {
            b = inputStream.read();
            value |= (b & 0x7F) << (i++ * 7);
        } while ((b & 0x80) == 0x80 && i < 5);

        if ((b & 0x80) == 0x80) {
            return -1;
        }
        return value;
    }
}
