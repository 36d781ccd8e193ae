/*
 * Reads and writes the fields of a peer address entry, where each field starts with a varint tag.
 * sizeFor gives a value's width in bits: 0 when the field has no value, and -1 when the value
 * carries a varint length prefix. readEntry walks the tags, sends byte-array values to the address
 * and the two-byte value to the port. The write helpers emit lengths, raw bytes and big-endian
 * shorts.
 */
package net.p2p;

import java.io.IOException;
import java.io.OutputStream;

import com.google.protobuf.CodedInputStream;

interface ProtoWire {

    static int sizeFor(int wireType) {
        return switch (wireType) {
            case 4 -> 32;
            case 273 -> 16; // port
            case 41 -> 128;
            case 461 -> 0;
            case 480 -> 0;

            default -> -1;
        };
    }

    private static Object readValue(int wireType, CodedInputStream codedInputStream) {
        try {
            int size = readLength(wireType, codedInputStream);
            return switch (wireType) {
                case 4, 41 -> codedInputStream.readRawBytes(size);
                // Tag 273 ignores the computed size and reads exactly two bytes, high byte first,
                // so 0x01 0xBB gives 443.
                case 273 -> {
                    int a = codedInputStream.readRawByte() & 0xff;
                    int b = codedInputStream.readRawByte() & 0xff;
                    yield (a << 8) | b;
                }
                // For an unknown tag, the length has been read but not the bytes; the null ends
                // readEntry.
                default -> null;
            };
        } catch (Throwable throwable) {
            // Any read failure becomes null, which readEntry treats as an invalid entry.
            return null;
        }

    }


    /**
     * Put unsigned 'value' as VarInt
     * into the 'buffer' starting at index 0.
     *
     * @param buffer the output buffer.
     * @param value  to encode.
     */
    private static void putVarInt(byte[] buffer, long value) {
        long remaining = value;
        int offset = 0;
        // Emits the low seven bits first and sets the high bit on every byte but the last, so 300
        // becomes 0xAC 0x02.
        while (remaining >= 128) {
            buffer[offset++] = (byte) ((remaining & 0x7f) | 0x80);
            remaining >>= 7;
        }
        buffer[offset] = (byte) remaining;
    }


    static void writeLength(int length, OutputStream outputStream) throws IOException {
        // Bytes the varint needs: 0 and 127 give (38-31)/7 and (38-25)/7 = 1, and 128 gives
        // (38-24)/7 = 2.
        byte[] buffer = new byte[(38 - Integer.numberOfLeadingZeros(length | 1)) / 7];
        putVarInt(buffer, length);
        outputStream.write(buffer);
    }

    private static int readLength(int wireType, CodedInputStream codedInputStream)
            throws IOException {
        int size = sizeFor(wireType);
        if (size > 0) {
            // Converts bits to bytes: 32 becomes 4, 128 becomes 16 and 16 becomes 2.
            return size / Byte.SIZE;
        } else if (size == 0) {
            return 0;
        } else {
            return codedInputStream.readRawVarint32(); // get length prefixed data
        }
    }


    static void writeBytes(byte[] data, OutputStream outputStream) throws IOException {
        outputStream.write(data);

    }

    static PeerAddress readEntry(CodedInputStream input, PeerId peerId) {
        int port = 0;
        byte[] addrBytes = null;
        try {
            while (!input.isAtEnd()) {

                int wireType = input.readRawVarint32();
                // Zero-size tags carry no value bytes, so the loop moves straight to the next tag.
                if (sizeFor(wireType) == 0) {
                    continue;
                }
                Object result = readValue(wireType, input);
                if (result == null) {
                    return null;
                }
                if (result instanceof byte[]) {
                    addrBytes = (byte[]) result;

                } else if (result instanceof Integer) {
                    port = (int) result;
                } else {
                    break;
                }
            }
        } catch (Throwable throwable) {
            CodecUtils.onError(throwable);
            return null;
        }
        // An entry needs both a positive port and an address; anything else yields null.
        if (port > 0 && addrBytes != null) {

            return new PeerAddress(peerId, addrBytes, port);
        } else {
            return null;
        }
    }

    static void writeShort(int value, OutputStream outputStream) throws IOException {
        byte[] bytes = new byte[2];

        // Store the first byte (big-endian)
        bytes[0] = (byte) (value >> 8);
        // Only the low 16 bits are written, so 443 becomes 0x01 0xBB, matching how tag 273 is
        // read.
        bytes[1] = (byte) value;
        outputStream.write(bytes);

    }

}
