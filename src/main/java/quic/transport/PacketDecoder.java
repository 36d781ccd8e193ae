package quic.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Reads the headers of received QUIC packets (RFC 9000 section 17) and removes their protection
 * (RFC 9001 section 5).
 */
final class PacketDecoder {

    /**
     * Length of the connection ids that this client chooses for itself.
     */
    static final int LOCAL_ID_LENGTH = 4;

    private PacketDecoder() {
    }

    /**
     * The level of the packet whose first byte was just read; for a long header it also reads the
     * version. Null for packets this client does not take (version negotiation, 0-RTT, Retry, or
     * another version), whose bytes are then skipped.
     */
    static Origin decodeLevel(byte firstByte, int version, ByteBuffer buffer) {
        if ((firstByte & 0x80) == 0) {
            return Origin.App;
        }
        int packetVersion = buffer.remaining() >= 4 ? buffer.getInt() : 0;
        int type = (firstByte & 0x30) >> 4;
        if (packetVersion == version && (type == 0 || type == 2)) {
            return type == 0 ? Origin.Initial : Origin.Handshake;
        }
        buffer.position(buffer.limit());
        return null;
    }

    /**
     * Reads the rest of the header up to the protected packet number and returns the length of
     * what follows it in this packet: the packet number and the payload. Null if the header is cut.
     */
    static Number readLength(Origin origin, ByteBuffer buffer) {
        try {
            if (origin == Origin.App) {
                buffer.position(buffer.position() + LOCAL_ID_LENGTH);
                return buffer.remaining();
            }
            for (int id = 0; id < 2; id++) {
                int idLength = buffer.get() & 0xff;
                buffer.position(buffer.position() + idLength);
            }
            if (origin == Origin.Initial) {
                int tokenLength = (int) VarInt.readVarint(buffer);
                buffer.position(buffer.position() + tokenLength);
            }
            long length = VarInt.readVarint(buffer);
            return length <= buffer.remaining() ? length : null;
        } catch (RuntimeException e) {
            buffer.position(buffer.limit());
            return null;
        }
    }

    static boolean hasInvalidFlags(byte firstByte) {
        // The fixed bit must be set in every packet of QUIC version 1.
        return (firstByte & 0x40) == 0;
    }

    static Packet decodeInitial(ByteBuffer buffer, Number length, byte firstByte, int packetOffset,
                                int version, Metadata state, long largestPn) throws IOException {
        return decode(Origin.Initial, buffer, length, packetOffset, state, largestPn);
    }

    static Packet decodeHandshake(ByteBuffer buffer, Number length, byte firstByte, int packetOffset,
                                  int version, Metadata state, long largestPn) throws IOException {
        return decode(Origin.Handshake, buffer, length, packetOffset, state, largestPn);
    }

    static Packet decodeOneRtt(ByteBuffer buffer, Number length, byte firstByte, int packetOffset,
                               int version, Metadata state, long largestPn) throws IOException {
        return decode(Origin.App, buffer, length, packetOffset, state, largestPn);
    }

    /**
     * Removes header protection, decrypts the payload and leaves the buffer at the end of the
     * packet, where a coalesced packet may follow. A 1-RTT packet in the other key phase is opened
     * with the next keys, which the returned packet then carries as its metadata.
     */
    private static Packet decode(Origin origin, ByteBuffer buffer, Number length, int packetOffset,
                                 Metadata state, long largestPn) throws IOException {
        int pnOffset = buffer.position();
        int end = pnOffset + length.intValue();
        buffer.position(end);
        if (length.intValue() < 20) {
            throw new IOException("packet too short");
        }
        try {
            byte[] sample = new byte[16];
            buffer.get(pnOffset + 4, sample);
            byte[] mask = state.readMask(sample);
            int first = buffer.get(packetOffset) ^ (mask[0] & (origin == Origin.App ? 0x1f : 0x0f));
            int pnLength = (first & 0x03) + 1;
            byte[] header = new byte[pnOffset + pnLength - packetOffset];
            buffer.get(packetOffset, header);
            header[0] = (byte) first;
            long truncated = 0;
            for (int i = 0; i < pnLength; i++) {
                header[pnOffset - packetOffset + i] ^= mask[1 + i];
                truncated = (truncated << 8) | (header[pnOffset - packetOffset + i] & 0xff);
            }
            long packetNumber = decodePacketNumber(largestPn, truncated, pnLength * 8);
            byte[] sealed = new byte[end - pnOffset - pnLength];
            buffer.get(pnOffset + pnLength, sealed);
            Metadata keys = state;
            Metadata update = null;
            if (origin == Origin.App && ((first >> 2) & 1) != state.getKeyPhase()) {
                update = state.nextKeys();
                keys = update;
            }
            byte[] payload = keys.open(packetNumber, header, sealed);
            Number destination = readId(header, origin);
            return new Packet(origin, first, destination, header.length + sealed.length, payload,
                    packetNumber, update);
        } catch (GeneralSecurityException e) {
            throw new IOException("packet could not be decrypted", e);
        }
    }

    /**
     * The full packet number nearest to the next expected one (RFC 9000 appendix A.3).
     */
    static long decodePacketNumber(long largestPn, long truncated, int bits) {
        long expected = largestPn + 1;
        long window = 1L << bits;
        long candidate = (expected & ~(window - 1)) | truncated;
        if (candidate <= expected - window / 2 && candidate < (1L << 62) - window) {
            return candidate + window;
        }
        if (candidate > expected + window / 2 && candidate >= window) {
            return candidate - window;
        }
        return candidate;
    }

    /**
     * The destination connection id of a packet, this client's own 4-byte id.
     */
    private static Number readId(byte[] header, Origin origin) {
        int offset = origin == Origin.App ? 1 : 6;
        byte[] id = Arrays.copyOfRange(header, offset, offset + LOCAL_ID_LENGTH);
        return ByteBuffer.wrap(id).getInt();
    }
}
