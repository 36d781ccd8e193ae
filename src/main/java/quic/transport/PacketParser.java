/*
 * Builds and reads the quic_transport_parameters extension. A client creates one with its own
 * parameters and initial source connection id, and agent15 calls getBytes to encode it; parse
 * turns a received extension into new TransportParameters, wrapped in a PacketParser without an
 * id, which OutgoingPacket reads in extensionsReceived.
 */
package quic.transport;

import tech.kwik.agent15.extension.Extension;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The quic_transport_parameters TLS extension (RFC 9001 section 8.2, type 0x39) and the transport
 * parameters it carries (RFC 9000 section 18). Parsing reads the integer parameters, skips the
 * others and gives absent ones their RFC defaults; values beyond int range are clamped to
 * Integer.MAX_VALUE.
 */
final class PacketParser extends Extension {

    private static final int EXTENSION_TYPE = 0x39;

    private final TransportParameters parameters;
    private final byte[] initialSourceConnectionId;

    PacketParser(TransportParameters parameters, byte[] initialSourceConnectionId) {
        this.parameters = parameters;
        this.initialSourceConnectionId = initialSourceConnectionId;
    }

    static boolean isTransportParameters(int extensionType) {
        return extensionType == EXTENSION_TYPE;
    }

    static PacketParser parse(int version, ByteBuffer src, boolean isServer) throws IOException {
        src.getShort();  // the extension type, 0x39
        // The length is an unsigned 16-bit value.
        int length = src.getShort() & 0xffff;
        // The slice keeps the parameter loop inside this extension, and src moves past it whatever
        // the loop reads.
        ByteBuffer buffer = src.slice().limit(length);
        src.position(src.position() + length);

        // integer parameters indexed by id, preset to their defaults
        long[] ints = new long[0x0f];
        ints[0x03] = 65527;
        ints[0x0a] = 3;
        ints[0x0b] = 25;
        ints[0x0e] = 2;
        while (buffer.hasRemaining()) {
            long id = VarInt.readVarint(buffer);
            int size = (int) VarInt.readVarint(buffer);
            ByteBuffer value = buffer.slice().limit(size);
            buffer.position(buffer.position() + size);
            // Other ids are skipped, because the position has already moved past their values;
            // when an id repeats, its last value wins.
            if (id == 0x01 || (id >= 0x03 && id <= 0x0b) || id == 0x0e) {
                ints[(int) id] = VarInt.readVarint(value);
            }
        }
        TransportParameters parameters = new TransportParameters(null, null, null,
                clamp(ints[0x01]), clamp(ints[0x04]), clamp(ints[0x05]), clamp(ints[0x06]), clamp(ints[0x07]),
                clamp(ints[0x08]), clamp(ints[0x09]), clamp(ints[0x0a]), clamp(ints[0x0b]),
                0, clamp(ints[0x03]), version, null, null, true, 0, clamp(ints[0x0e]));
        return new PacketParser(parameters, null);
    }

    private static int clamp(long value) {
        // A value of 2^32, for example, becomes 2147483647.
        return (int) Math.min(value, Integer.MAX_VALUE);
    }

    TransportParameters getTransportParameters() {
        return parameters;
    }

    /**
     * Encodes the parameters a client sends; max_datagram_frame_size is left out because the
     * client does not support DATAGRAM frames.
     */
    @Override
    public byte[] getBytes() {
        TransportParameters p = parameters;
        int cidLength = initialSourceConnectionId == null ? 0 : initialSourceConnectionId.length;
        // Room for 11 integer parameters at up to 10 bytes each (a one-byte id, a one-byte length
        // and a value of up to 8 bytes), the 4-byte extension header, and the connection id
        // parameter.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 11 * 10 + 10 + cidLength);
        buffer.putShort((short) EXTENSION_TYPE);
        // A placeholder length, overwritten below once the body is written.
        buffer.putShort((short) 0);
        long[] values = {p.getIdleTimeout(), p.getMaxUdpPayloadSize(), p.getInitialMaxData(),
                p.getInitialMaxStreamDataBidiLocal(), p.getInitialMaxStreamDataBidiRemote(),
                p.getInitialMaxStreamDataUni(), p.getInitialMaxStreamsBidi(), p.getInitialMaxStreamsUni(),
                p.getAckDelayExponent(), p.getMaxAckDelay()};
        int[] ids = {0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b};
        for (int i = 0; i < ids.length; i++) {
            putInteger(buffer, ids[i], values[i]);
        }
        putInteger(buffer, 0x0e, p.getActiveConnectionIdLimit());
        if (initialSourceConnectionId != null) {
            VarInt.putVarint(0x0f, buffer);
            VarInt.putVarint(cidLength, buffer);
            buffer.put(initialSourceConnectionId);
        }
        // The length counts only the body after the type and length fields.
        buffer.putShort(2, (short) (buffer.position() - 4));
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * The parameter length is the value's varint size, so max_ack_delay 25 is written as 0x0b 0x01
     * 0x19.
     */
    private static void putInteger(ByteBuffer buffer, int id, long value) {
        VarInt.putVarint(id, buffer);
        VarInt.putVarint(VarInt.encodedLength(value), buffer);
        VarInt.putVarint(value, buffer);
    }
}
