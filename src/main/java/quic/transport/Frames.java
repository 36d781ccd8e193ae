/*
 * Turns the bytes of an incoming QUIC packet payload into small immutable frame objects, with one
 * parse method per frame type. Each method reads the fields in wire order with VarInt.readVarint
 * and advances the shared ByteBuffer. Frame kinds the transport does not act on are still read and
 * dropped, so the buffer ends up at the next frame's type byte. A caller reads that byte, picks
 * the method and passes the same buffer on. A body shorter than its declared lengths makes
 * readBytes fail with BufferUnderflowException.
 */
package quic.transport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Decoded inbound frames (RFC 9000 section 19). Each parse method is called after the frame's type
 * byte has been read and consumes exactly the rest of the frame.
 */
final class Frames {

    private Frames() {
    }

    /**
     * The length from the wire is cast to int before allocating. ByteBuffer.get throws
     * BufferUnderflowException and transfers nothing when fewer than len bytes remain.
     */
    private static byte[] readBytes(ByteBuffer payload, long len) {
        byte[] data = new byte[(int) len];
        payload.get(data);
        return data;
    }

    /** 0x00 PADDING: skips the run of zero bytes that follows; returns how many were skipped. */
    static int parsePadding(ByteBuffer payload) {
        int count = 0;
        // The absolute get peeks without moving the position, so the first nonzero byte (the next
        // frame's type) stays unread; an all-zero tail is consumed to the end.
        while (payload.hasRemaining() && payload.get(payload.position()) == 0) {
            payload.get();
            count++;
        }
        return count;
    }

    /** 0x02 ACK / 0x03 ACK with ECN counts. */
    static AckFrame parseAckFrame(byte type, ByteBuffer payload, int ackDelayExponent) {
        long largest = VarInt.readVarint(payload);
        long delay = VarInt.readVarint(payload);
        long rangeCount = VarInt.readVarint(payload);
        long firstRange = VarInt.readVarint(payload);
        // Each range takes two slots, so rangeCount extra ranges plus the first give 2 *
        // (rangeCount + 1) longs.
        long[] ranges = new long[2 * ((int) rangeCount + 1)];
        // The first range covers largest down to largest - firstRange; for largest 10 and
        // firstRange 2 that is packets 10 through 8.
        long smallest = largest - firstRange;
        ranges[0] = largest;
        ranges[1] = smallest;
        for (int i = 2; i < ranges.length; i += 2) {
            // A gap value g leaves g + 1 unacknowledged numbers between ranges, hence the extra 2.
            // After smallest 8, gap 1 gives high 5 (6 and 7 missing), and range length 1 then
            // gives smallest 4, so ranges read [10, 8, 5, 4].
            long high = smallest - VarInt.readVarint(payload) - 2;
            smallest = high - VarInt.readVarint(payload);
            ranges[i] = high;
            ranges[i + 1] = smallest;
        }
        if (type == 0x03) {
            // The ECT0, ECT1 and ECN-CE counts of type 0x03 are read only to move past them.
            for (int i = 0; i < 3; i++) {
                VarInt.readVarint(payload);
            }
        }
        // The delay field is scaled by 2^exponent to microseconds and divided by 1000, truncating.
        // Delay 125 with exponent 3 is 1000 microseconds, so 1 ms; anything under 1000
        // microseconds becomes 0.
        return new AckFrame(ranges, (int) ((delay << ackDelayExponent) / 1000));
    }

    /** Reads the 0x04 RESET_STREAM layout: Stream ID, Application Protocol Error Code, Final Size. */
    static MaxStreamDataFrame parseResetStream(ByteBuffer payload) {
        int streamId = (int) VarInt.readVarint(payload);
        long errorCode = VarInt.readVarint(payload);
        // Read only to advance past it; the returned frame keeps no final size.
        VarInt.readVarint(payload); // final size
        return new MaxStreamDataFrame(streamId, errorCode);
    }

    /** 0x05 STOP_SENDING. */
    static StopSendingFrame parseStopSending(ByteBuffer payload) {
        int streamId = (int) VarInt.readVarint(payload);
        return new StopSendingFrame(streamId, VarInt.readVarint(payload));
    }

    /** 0x06 CRYPTO. */
    static CryptoFrame parseCrypto(ByteBuffer payload) {
        long offset = VarInt.readVarint(payload);
        // The offset is read first because the length varint follows it on the wire; the data is
        // then exactly that many bytes.
        return new CryptoFrame(offset, readBytes(payload, VarInt.readVarint(payload)));
    }

    /** 0x07 NEW_TOKEN: the token is skipped. */
    static void parseNewToken(ByteBuffer payload) {
        // The token bytes are read into a discarded array only to move the position past them.
        readBytes(payload, VarInt.readVarint(payload));
    }

    /** 0x10 MAX_DATA. */
    static MaxDataFrame parseMaxData(ByteBuffer payload) {
        return new MaxDataFrame(VarInt.readVarint(payload));
    }

    /** Reads the 0x11 MAX_STREAM_DATA layout: Stream ID, Maximum Stream Data. */
    static ResetStreamFrame parseMaxStreamData(ByteBuffer payload) {
        int streamId = (int) VarInt.readVarint(payload);
        return new ResetStreamFrame(streamId, VarInt.readVarint(payload));
    }

    /** 0x12 (bidirectional) / 0x13 (unidirectional) MAX_STREAMS. */
    static MaxStreamsFrame parseMaxStreamsFrame(byte type, ByteBuffer payload) {
        // Only 0x12 counts as bidirectional; any other type byte passed here, 0x13 included,
        // yields a unidirectional frame.
        return new MaxStreamsFrame(type == 0x12, VarInt.readVarint(payload));
    }

    /** 0x14 DATA_BLOCKED: skipped. */
    static void parseDataBlocked(ByteBuffer payload) {
        VarInt.readVarint(payload);
    }

    /** 0x15 STREAM_DATA_BLOCKED: skipped. */
    static void parseStreamDataBlocked(ByteBuffer payload) {
        VarInt.readVarint(payload);
        VarInt.readVarint(payload);
    }

    /** 0x16 / 0x17 STREAMS_BLOCKED: skipped. */
    static void parseStreamsBlockedFrame(byte type, ByteBuffer payload) {
        // The type byte is not used, since both variants carry a single varint limit.
        VarInt.readVarint(payload);
    }

    /** Reads the 0x18 NEW_CONNECTION_ID layout. */
    static ConnectionIdFrame parseNewConnectionId(ByteBuffer payload) {
        int sequenceNumber = (int) VarInt.readVarint(payload);
        int retirePriorTo = (int) VarInt.readVarint(payload);
        // The connection id length is one unsigned byte, masked to 0..255, not a varint.
        int length = payload.get() & 0xff;
        byte[] connectionId = readBytes(payload, length);
        // The 16 bytes after the id are the stateless reset token, which has a fixed length and no
        // length prefix.
        return new ConnectionIdFrame(sequenceNumber, retirePriorTo, connectionId, readBytes(payload, 16));
    }

    /** Reads the 0x19 RETIRE_CONNECTION_ID layout: Sequence Number. */
    static NewConnectionIdFrame parseRetireConnectionId(ByteBuffer payload) {
        return new NewConnectionIdFrame((int) VarInt.readVarint(payload));
    }

    /** 0x1a PATH_CHALLENGE. */
    static PathChallengeFrame parsePathChallenge(ByteBuffer payload) {
        // PATH_CHALLENGE data is fixed at 8 bytes with no length prefix; parsePathResponse skips
        // the same 8 bytes.
        return new PathChallengeFrame(readBytes(payload, 8));
    }

    /** 0x1b PATH_RESPONSE: skipped. */
    static void parsePathResponse(ByteBuffer payload) {
        readBytes(payload, 8);
    }

    /** 0x1c (transport) / 0x1d (application) CONNECTION_CLOSE. */
    static ConnectionCloseFrame parseConnectionClose(byte type, ByteBuffer payload) {
        long errorCode = VarInt.readVarint(payload);
        // Only the transport variant 0x1c has the Frame Type field; for 0x1d the reason length
        // follows the error code directly.
        if (type == 0x1c) {
            VarInt.readVarint(payload); // frame type
        }
        byte[] reason = readBytes(payload, VarInt.readVarint(payload));
        return new ConnectionCloseFrame(type == 0x1c, errorCode, reason);
    }

    /** 0x1e HANDSHAKE_DONE, which has no body. */
    static NewTokenFrame parseHandshakeDone() {
        // HANDSHAKE_DONE carries nothing, so one shared instance is returned and the buffer is not
        // touched.
        return NewTokenFrame.INSTANCE;
    }

    /** 0x08..0x0f STREAM; type bits OFF=0x04, LEN=0x02, FIN=0x01. */
    static DataFrame parseDataFrame(byte type, ByteBuffer payload) {
        int streamId = (int) VarInt.readVarint(payload);
        // Without the OFF bit the data starts at stream offset 0. Without the LEN bit it runs to
        // the end of the payload, so nothing after it is parsed as a frame. Type 0x0b, for
        // example, has LEN and FIN set but no offset.
        long offset = (type & 0x04) != 0 ? VarInt.readVarint(payload) : 0;
        long length = (type & 0x02) != 0 ? VarInt.readVarint(payload) : payload.remaining();
        return new DataFrame(streamId, offset, readBytes(payload, length), (type & 0x01) != 0);
    }

    static final class AckFrame {
        private final long[] ranges;
        private final int ackDelay;

        AckFrame(long[] ranges, int ackDelay) {
            this.ranges = ranges;
            this.ackDelay = ackDelay;
        }

        /** Flattened (largest, smallest) pairs, first range first. */
        long[] getRanges() {
            return ranges;
        }

        long getLargestAcknowledged() {
            // The first pair's high end is the Largest Acknowledged field, since parseAckFrame
            // stores it at index 0.
            return ranges[0];
        }

        /** ACK delay in milliseconds. */
        int getAckDelay() {
            return ackDelay;
        }
    }

    /**
     * Read from a RESET_STREAM frame: its Maximum Stream Data value is the error code.
     */
    static final class MaxStreamDataFrame {
        private final int streamId;
        private final long maxStreamData;

        MaxStreamDataFrame(int streamId, long maxStreamData) {
            this.streamId = streamId;
            this.maxStreamData = maxStreamData;
        }

        int getStreamId() {
            return streamId;
        }

        long getMaxStreamData() {
            return maxStreamData;
        }
    }

    static class StopSendingFrame {
        private final int streamId;
        private final long errorCode;

        StopSendingFrame(int streamId, long errorCode) {
            this.streamId = streamId;
            this.errorCode = errorCode;
        }

        int getStreamId() {
            return streamId;
        }

        long getErrorCode() {
            return errorCode;
        }
    }

    static final class CryptoFrame implements Comparable<CryptoFrame> {
        private final long offset;
        private final byte[] data;

        CryptoFrame(long offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }

        long getOffset() {
            return offset;
        }

        int getLength() {
            return data.length;
        }

        /**
         * One past the last byte: offset 100 with 20 bytes gives 120, where the next contiguous
         * frame would begin.
         */
        long getUpToOffset() {
            return offset + data.length;
        }

        byte[] getData() {
            return data;
        }

        @Override
        public int compareTo(CryptoFrame other) {
            // Orders by offset, then shorter first, so among frames starting at the same offset
            // the one ending earliest sorts ahead. Two frames compare as 0 whenever offset and
            // length match, whatever their bytes.
            int c = Long.compare(offset, other.offset);
            return c != 0 ? c : Integer.compare(data.length, other.data.length);
        }
    }

    static final class MaxDataFrame {
        private final long maxData;

        MaxDataFrame(long maxData) {
            this.maxData = maxData;
        }

        long getMaxData() {
            return maxData;
        }
    }

    /**
     * Read from a MAX_STREAM_DATA frame: its error code is the Maximum Stream Data value.
     */
    static final class ResetStreamFrame extends StopSendingFrame {
        ResetStreamFrame(int streamId, long errorCode) {
            super(streamId, errorCode);
        }
    }

    static final class MaxStreamsFrame {
        private final boolean bidirectional;
        private final long maxStreams;

        MaxStreamsFrame(boolean bidirectional, long maxStreams) {
            this.bidirectional = bidirectional;
            this.maxStreams = maxStreams;
        }

        boolean isBidirectional() {
            return bidirectional;
        }

        long getMaxStreams() {
            return maxStreams;
        }
    }

    /** NEW_CONNECTION_ID. */
    static final class ConnectionIdFrame {
        private final int sequenceNumber;
        private final int retirePriorTo;
        private final byte[] connectionId;
        private final byte[] statelessResetToken;

        ConnectionIdFrame(int sequenceNumber, int retirePriorTo, byte[] connectionId, byte[] statelessResetToken) {
            this.sequenceNumber = sequenceNumber;
            this.retirePriorTo = retirePriorTo;
            this.connectionId = connectionId;
            this.statelessResetToken = statelessResetToken;
        }

        int getSequenceNumber() {
            return sequenceNumber;
        }

        int getRetirePriorTo() {
            return retirePriorTo;
        }

        byte[] getConnectionId() {
            return connectionId;
        }

        byte[] getStatelessResetToken() {
            return statelessResetToken;
        }
    }

    /** RETIRE_CONNECTION_ID. */
    static final class NewConnectionIdFrame {
        private final int sequenceNumber;

        NewConnectionIdFrame(int sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
        }

        int getSequenceNumber() {
            return sequenceNumber;
        }
    }

    static final class PathChallengeFrame {
        private final byte[] data;

        PathChallengeFrame(byte[] data) {
            this.data = data;
        }

        byte[] getData() {
            return data;
        }
    }

    static final class ConnectionCloseFrame {
        private final boolean transport;
        private final long errorCode;
        private final byte[] reason;

        ConnectionCloseFrame(boolean transport, long errorCode, byte[] reason) {
            this.transport = transport;
            this.errorCode = errorCode;
            this.reason = reason;
        }

        long getErrorCode() {
            return errorCode;
        }

        boolean isTransportError() {
            return transport;
        }

        boolean isApplicationError() {
            return !transport;
        }

        /** A transport error in the CRYPTO_ERROR range 0x0100..0x01ff. */
        boolean isCryptoError() {
            // Both bounds are inclusive, so 0x100 through 0x1ff count and 0x200 does not.
            return transport && errorCode >= 0x100 && errorCode <= 0x1ff;
        }

        int getTlsErrorCode() {
            // Meaningful when isCryptoError holds: the TLS alert is what remains after subtracting
            // 0x100, e.g. 0x12a gives 42.
            return (int) (errorCode - 0x100);
        }

        boolean hasReason() {
            // An empty reason phrase, length 0 on the wire, gives false.
            return reason.length > 0;
        }

        String getReason() {
            // Decodes as UTF-8; malformed bytes become replacement characters rather than an
            // exception.
            return new String(reason, StandardCharsets.UTF_8);
        }

        /** False for NO_ERROR (transport) and for application error code 0. */
        boolean isError() {
            return errorCode != 0;
        }
    }

    /** HANDSHAKE_DONE. */
    static final class NewTokenFrame {
        static final NewTokenFrame INSTANCE = new NewTokenFrame();

        private NewTokenFrame() {
        }
    }

    static final class DataFrame implements Comparable<DataFrame> {
        private final int streamId;
        private final long offset;
        private final byte[] data;
        private final boolean fin;

        DataFrame(int streamId, long offset, byte[] data, boolean fin) {
            this.streamId = streamId;
            this.offset = offset;
            this.data = data;
            this.fin = fin;
        }

        int getStreamId() {
            return streamId;
        }

        long getOffset() {
            return offset;
        }

        int getLength() {
            return data.length;
        }

        long getEndOffset() {
            // The end offset is exclusive: offset 0 with 5 bytes ends at 5.
            return offset + data.length;
        }

        byte[] getData() {
            return data;
        }

        boolean isFin() {
            return fin;
        }

        boolean isFinal() {
            // Same flag as isFin.
            return fin;
        }

        @Override
        public int compareTo(DataFrame other) {
            // Same ordering as CryptoFrame: offset first, then length.
            int c = Long.compare(offset, other.offset);
            return c != 0 ? c : Integer.compare(data.length, other.data.length);
        }
    }
}
