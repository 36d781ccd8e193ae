package quic.transport;

import wire.codec.ValueHash;
import wire.codec.Strings;
import records.RecordBase;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A QUIC frame
 *
 */
public final class QuicFrame extends RecordBase {
    // The pingFrame is a constant that is reused as it can be sent multiple times
    public final static QuicFrame pingFrame = createPingFrame();
    /**
     * Source of the 16-byte stateless reset tokens.
     */
    private final static Random random = new SecureRandom();
    private final FrameType type;
    private final byte[] payload;

    public QuicFrame(FrameType ft, byte[] content) {
        // The array is kept as given; getPayload returns this same array.
        this.type = ft;
        this.payload = content;
    }

    private boolean sameContent(Object other) {
        if (other == null) {
            return false;
        }

        Class cls = other.getClass();
        // Only an object of exactly this class can be equal.
        if (QuicFrame.class != cls) {
            return false;
        }

        return Arrays.equals(fieldValues(), ((QuicFrame) other).fieldValues());
    }

    private Object[] fieldValues() {
        return new Object[]{type, payload};
    }

    /**
     * An ACK frame is shown below
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                     Largest Acknowledged (i)                ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                          ACK Delay (i)                      ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                       ACK Range Count (i)                   ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                       First ACK Range (i)                   ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                          ACK Ranges (*)                       ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * <p>
     * Contained ACK Ranges (*) are encoded as below:
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                          Gap (i)                            ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                         ACK Range (i)                       ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     * @param packetNumbers list of received packets in ascending order
     * @param ackDelay    the ack delay, encoded as ackDelay * 1000 / 8
     * @return the ACK frame
     */
    public static QuicFrame createAckFrame(Long[] packetNumbers, int ackDelay) {
        // Compute block and gap lengths and update largest acknowledged
        List<byte[]> ackBlocks = new ArrayList<>();

        // Walks from the largest number down, merging each run of consecutive numbers into one
        // block. [1,2,3,7,8] gives largest 8 with first range 1, then gap 2 (missing 4, 5, 6,
        // minus one) and range 2.
        long largest = 0, smallest = 0, previousSmallest = 0;
        int ackBlockCount = 0;
        int totalBlockListSize = 0;
        // Place the first block, list should be sorted
        for (int i = packetNumbers.length - 1; i >= 0; i--) {
            long blockLargest = packetNumbers[i];
            long blockSmallest = blockLargest;
            // lower numbers have been received, check contiguous sequence
            boolean consecutive;
            do {
                consecutive = false;
                int j = i - 1;
                if (j >= 0) {
                    Long packet = packetNumbers[j];
                    // Unboxes the element, so a null entry throws NullPointerException.
                    if (packet == blockSmallest - 1) {
                        i--;
                        blockSmallest = packet;
                        consecutive = true;
                    }
                }
            } while (consecutive);
            if (ackBlockCount == 0) {
                // the first block gives the largest acknowledged and the first ACK range
                largest = blockLargest;
                smallest = blockSmallest;
            } else {
                // compute ack block and gap
                int gap = ((int) (previousSmallest - blockLargest - 2));
                ByteBuffer ackBlock = ByteBuffer.allocate(VarInt.encodedLength(gap) + VarInt.encodedLength(blockLargest - blockSmallest));
                VarInt.putVarint(gap, ackBlock);
                VarInt.putVarint(blockLargest - blockSmallest, ackBlock);
                byte[] ackBlockData = ackBlock.array();
                totalBlockListSize += ackBlockData.length;
                ackBlocks.add(ackBlockData);
            }
            previousSmallest = blockSmallest;
            ackBlockCount++;
        }

        // Return ACK frame
        long longestBlockAcked = largest - smallest;
        // Computed in long so the multiplication cannot overflow int. An ackDelay of 2 gives 250.
        long encAckDelay = ackDelay * 1000L / 8;
        // An empty array leaves largest and first range at 0, so the frame acknowledges packet 0.
        ByteBuffer frameData = ByteBuffer.allocate(1 +
                VarInt.encodedLength(largest) +
                VarInt.encodedLength(encAckDelay) +
                VarInt.encodedLength(ackBlocks.size()) +
                VarInt.encodedLength(longestBlockAcked) + totalBlockListSize);
        frameData.put((byte) 2); // ACK
        VarInt.putVarint(largest, frameData); // largest ACK
        VarInt.putVarint(encAckDelay, frameData); // delay
        VarInt.putVarint(ackBlocks.size(), frameData); // block count
        VarInt.putVarint(longestBlockAcked, frameData); // first ACK range
        for (byte[] ackBlock : ackBlocks) {
            frameData.put(ackBlock);
        }
        return new QuicFrame(FrameType.AckFrame, frameData.array());
    }

    public static QuicFrame createCloseNoError() {
        return createConnectionClose(new TransportError(TransportError.TransportErrorCode.NO_ERROR));
    }

    public static QuicFrame createConnectionClose(TransportError error) {
        long code = error.getErrorCode();
        // Transport CONNECTION_CLOSE (0x1c): error code, frame type 0 and an empty reason.
        ByteBuffer cc = ByteBuffer.allocate(1 + VarInt.encodedLength(code) + VarInt.encodedLength(0L) + VarInt.encodedLength(0L));
        cc.put((byte) 0x1c);
        VarInt.putVarint(code, cc);
        VarInt.putVarint(0, cc);  //  there is no known frame that caused error
        VarInt.putVarint(0, cc);
        return new QuicFrame(FrameType.ConnectionCloseFrame, cc.array());
    }

    public static QuicFrame createCryptoFrame(long offset, byte[] data) {
        ByteBuffer buf = ByteBuffer.allocate(1 + VarInt.encodedLength(offset) + VarInt.encodedLength(data.length) + data.length);
        buf.put((byte) 6);
        VarInt.putVarint(offset, buf);
        VarInt.putVarint(data.length, buf);
        buf.put(data);
        return new QuicFrame(FrameType.CryptoFrame, buf.array());
    }

    public static QuicFrame createDataBlockedFrame(long limit) {
        ByteBuffer cc = ByteBuffer.allocate(1 + VarInt.encodedLength(limit));
        cc.put((byte) 20);
        VarInt.putVarint(limit, cc);
        return new QuicFrame(FrameType.DataBlockedFrame, cc.array());
    }

    public static QuicFrame createMaxDataFrame(long maxDataValue) {
        ByteBuffer cc = ByteBuffer.allocate(1 + VarInt.encodedLength(maxDataValue));
        cc.put((byte) 16);
        VarInt.putVarint(maxDataValue, cc);
        return new QuicFrame(FrameType.MaxDataFrame, cc.array());
    }

    public static QuicFrame createMaxStreamDataFrame(int streamId, long maxStreamDataValue) {
        ByteBuffer buf = ByteBuffer.allocate(1 + VarInt.encodedLength(streamId) + VarInt.encodedLength(maxStreamDataValue));
        buf.put((byte) 17);
        VarInt.putVarint(streamId, buf);
        VarInt.putVarint(maxStreamDataValue, buf);
        return new QuicFrame(FrameType.MaxStreamDataFrame, buf.array());
    }

    /**
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                    Maximum Streams (i)                      ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     * @param maximumStreams an unsigned 62-bit integer which is direct maximal streams value
     *                       the type passed value as unsigned integer
     * @param bidi           value of bidi
     * @return QuicFrame
     */
    public static QuicFrame createMaxStreamsFrame(long maximumStreams, boolean bidi) {
        ByteBuffer buf = ByteBuffer.allocate(1 + VarInt.encodedLength(maximumStreams));
        buf.put(bidi ? (byte) 0x12 : (byte) 0x13);
        VarInt.putVarint(maximumStreams, buf);
        return new QuicFrame(FrameType.MaxStreamsFrame, buf.array());
    }

    /**
     * Layout: Sequence Number (i), Retire Prior To (i), Length (8) of the connection id,
     * Connection ID (4 bytes), Stateless Reset Token (128)
     *
     * @param sequenceNum Local Sequence Number to be used by Peer
     * @param retirePrior Active Connection ID Sequence Numbers less than this value are retired
     * @param connectionId the 4-byte connection id value
     * @return QuicFrame
     */
    public static QuicFrame createNewConnectionIdFrame(int sequenceNum, int retirePrior, Integer connectionId) {
        // The 16 random bytes are the stateless reset token. The 4-byte value written before them
        // is the connection ID.
        byte[] resetToken = new byte[16]; // stateless reset token
        random.nextBytes(resetToken);

        // 21 is 1 length byte plus 4 ID bytes plus 16 token bytes.
        ByteBuffer buf = ByteBuffer.allocate(1 + VarInt.encodedLength(sequenceNum) + VarInt.encodedLength(retirePrior) + 21);
        buf.put((byte) 24);
        VarInt.putVarint(sequenceNum, buf);
        VarInt.putVarint(retirePrior, buf);
        buf.put((byte) 4); // length of the connection id
        // Written big-endian. Unboxing means a null value throws NullPointerException.
        buf.putInt(connectionId);
        buf.put(resetToken); // End of frame
        return new QuicFrame(FrameType.NewConnectionIdFrame, buf.array());
    }

    public static QuicFrame createPaddingFrame(int paddedSize) {
        // Every byte is zero, and in QUIC each zero byte reads as a one-byte PADDING frame, so
        // paddedSize is the total size.
        return new QuicFrame(FrameType.PaddingFrame, new byte[paddedSize]); // No need to populate the padding frame content as 0 is the default
    }

    public static QuicFrame createPathResponseFrame(byte[] opaqueBytes) {
        // 1 type byte plus 8 data bytes. More than 8 input bytes overflow the buffer; fewer leave
        // trailing zeros.
        ByteBuffer buf = ByteBuffer.allocate(9); // Fixed length
        buf.put((byte) 27); // Path response
        buf.put(opaqueBytes);
        return new QuicFrame(FrameType.PathResponseFrame, buf.array());
    }

    /**
     * PING frames are simply identified by having a type value of 0x01 and do not contain any content.
     */
    static QuicFrame createPingFrame() {
        // pingFrame shares this single payload array, so it must not be modified.
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 1);
        return new QuicFrame(FrameType.PingFrame, buf.array());
    }

    /**
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                     Stream ID (i)                           ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                  Application Protocol Error Code (i)        ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                    Final Size (i)                           ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     * @param streamId    the identifier of the stream
     * @param protocolErr the application protocol error code
     * @param finalSize   the final size of the stream in bytes
     * @return QuicFrame of given parameters
     */
    public static QuicFrame createResetStreamFrame(int streamId, long protocolErr, long finalSize) {
        ByteBuffer cc = ByteBuffer.allocate(1 + VarInt.encodedLength(streamId) + VarInt.encodedLength(protocolErr) + VarInt.encodedLength(finalSize));
        cc.put((byte) 4);
        VarInt.putVarint(streamId, cc);
        VarInt.putVarint(protocolErr, cc);
        VarInt.putVarint(finalSize, cc);
        return new QuicFrame(FrameType.ResetStreamFrame, cc.array());
    }

    /**
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                      Sequence Number (i)                    ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     * @param sequenceNum the sequence number for connection id to be retired
     * @return the RETIRE_CONNECTION_ID frame
     */
    public static QuicFrame createRetireConnectionIdFrame(int sequenceNum) {
        ByteBuffer buf = ByteBuffer.allocate(1 + VarInt.encodedLength(sequenceNum));
        buf.put((byte) 25);
        VarInt.putVarint(sequenceNum, buf);
        return new QuicFrame(FrameType.RetireConnectionIdFrame, buf.array());
    }

    public static QuicFrame createStreamDataBlockedFrame(int streamId, long limit) {
        ByteBuffer buf = ByteBuffer.allocate(1 + VarInt.encodedLength(streamId) + VarInt.encodedLength(limit));
        buf.put((byte) 21);
        VarInt.putVarint(streamId, buf);
        VarInt.putVarint(limit, buf);
        return new QuicFrame(FrameType.StreamDataBlockedFrame, buf.array());
    }

    /**
     * This requires an explicit length.
     * 0                   1                   2                   3
     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                          Stream ID (i)                    ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                          [Offset (i)]                   ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                         [Length (i)]                    ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * |                        Stream Data (*)                      ...
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     * @param streamId Represent the stream that is created
     * @param offset   Variable size
     * @param data     Byte of data that need ot be sent
     * @param fin      Mark the end of the stream, resulting in the setting of the corresponding field in the flags byte
     * @return QuicFrame stream instance
     */
    public static QuicFrame createStreamFrame(int streamId, long offset, byte[] data, boolean fin) {
        ByteBuffer buf = ByteBuffer.allocate(frameSize(streamId, offset, data.length));
        // STREAM frame type 0x08 with the OFF and LEN bits set; the FIN bit is added when fin is true
        byte frameType = (byte) 0x0e;
        // 0x0e is 0x08 with OFF (0x04) and LEN (0x02). With fin the type becomes 0x0f.
        buf.put(fin ? (byte) (frameType | 0x01) : frameType);
        VarInt.putVarint(streamId, buf);
        VarInt.putVarint(offset, buf);
        VarInt.putVarint(data.length, buf);
        buf.put(data);
        return new QuicFrame(FrameType.StreamFrame, buf.array());
    }

    public static int frameSize(int streamId, long offset, int length) {
        // Matches the layout createStreamFrame writes: type byte, three varints, then the data.
        return 1 + VarInt.encodedLength(streamId) + VarInt.encodedLength(offset) + VarInt.encodedLength(length) + length;
    }

    public static boolean isAckEliciting(QuicFrame frame) {
        // Every type other than ACK, PADDING and CONNECTION_CLOSE counts as ack-eliciting.
        switch (frame.getType()) {
            case AckFrame:
            case PaddingFrame:
            case ConnectionCloseFrame:
                return false;
        }
        return true;
    }

    @Override
    public final boolean equals(Object other) {
        return sameContent(other);
    }

    @Override
    public final int hashCode() {
        return ValueHash.hash(QuicFrame.class, fieldValues());
    }

    @Override
    public final String toString() {
        return Strings.describe(fieldValues(), QuicFrame.class, "type;payload");
    }

    /**
     * Returns the internal array, so changes alter this frame, its equality and its hash.
     */
    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadLength() {
        return getPayload().length;
    }

    public FrameType getType() {
        return type;
    }
}
