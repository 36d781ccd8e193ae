package quic.transport;

import java.nio.ByteBuffer;

/**
 * QUIC variable-length integers (RFC 9000 section 16), and the fixed-width big-endian integers
 * that the checksums and the TLS handshake headers use.
 */
public final class VarInt {

    private VarInt() {
    }

    public static int encodedLength(long value) {
        if (value < 0 || value > 0x3fffffffffffffffL) {
            throw new IllegalArgumentException("value out of range: " + value);
        }
        return value < 0x40 ? 1 : value < 0x4000 ? 2 : value < 0x40000000 ? 4 : 8;
    }

    public static int encodedLength(Number value) {
        return encodedLength(value.longValue());
    }

    public static void putVarint(long value, ByteBuffer buffer) {
        switch (encodedLength(value)) {
            case 1 -> buffer.put((byte) value);
            case 2 -> buffer.putShort((short) (value | 0x4000));
            case 4 -> buffer.putInt((int) (value | 0x80000000L));
            default -> buffer.putLong(value | 0xc000000000000000L);
        }
    }

    /**
     * Reads one variable-length integer.
     */
    public static long readVarint(ByteBuffer buffer) {
        int first = buffer.get() & 0xff;
        int length = 1 << (first >> 6);
        long value = first & 0x3f;
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (buffer.get() & 0xff);
        }
        return value;
    }

    /**
     * The big-endian value of length bytes of data from offset.
     */
    public static int decodeVarint(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * The big-endian encoding of value in width bytes.
     */
    public static byte[] encode(long value, int width) {
        byte[] bytes = new byte[width];
        for (int i = width - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static long decode(byte[] data) {
        long value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
