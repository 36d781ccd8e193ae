/*
 * onCryptoFrame stores incoming CRYPTO frames in a sorted set and, while a complete handshake
 * header and body start at readOffset, copies that message out and passes it to the TLS parser
 * with this space's key type. onData queues outgoing handshake bytes that are framed lazily: each
 * enqueue schedules nextFrame with the writer. nextFrame fills the space it is given and schedules
 * itself again while bytes remain. Receiving and sending keep separate offsets.
 */
package quic.transport;

import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsConstants.HandshakeType;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.alert.DecodeErrorException;
import tech.kwik.agent15.engine.TlsEngine;
import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.handshake.HandshakeMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Reassembles CRYPTO frames (which can arrive out of order and overlap) into a contiguous byte stream, extracts
 * whole TLS handshake messages from it, and hands them to the matching TlsEngine. It also produces outgoing
 * CRYPTO frames.
 */
final class CryptoDataBuffer {
    private final Queue<ByteBuffer> pendingBuffers = new ConcurrentLinkedDeque<>();
    /**
     * Offset of the next outgoing CRYPTO frame, which is the number of queued bytes already put
     * into frames.
     */
    private final AtomicInteger consumedOffset = new AtomicInteger(0);
    /**
     * Total bytes ever queued for sending. The difference from consumedOffset is what is still
     * unsent.
     */
    private final AtomicInteger totalBuffered = new AtomicInteger(0);
    /**
     * The loops below read this set front to back and stop at the first frame that starts past
     * readOffset, so they rely on its ordering putting lower offsets first.
     */
    private final SortedSet receivedFrames = new TreeSet<>();

    /**
     * Stream offset up to which received bytes have been copied out for parsing.
     */
    private long readOffset = 0L;
    private final int version;
    private final TlsEngine engine;
    private final FrameWriter writer;
    private final ProtectionKeysType packetSpace;
    private final TlsMessageParser parser;

    CryptoDataBuffer(int ver, Origin space, TlsEngine engine, FrameWriter writer) {
        this.version = ver;
        this.engine = engine;
        this.writer = writer;
        // Any origin other than Handshake or App maps to ProtectionKeysType.None.
        this.packetSpace = space == Origin.Handshake ? ProtectionKeysType.Handshake : space == Origin.App ? ProtectionKeysType.Application : ProtectionKeysType.None;
        parser = new TlsMessageParser(this::parseExtension);
    }

    private boolean addIfFresh(Frames.CryptoFrame frame) {
        // Frames that end before readOffset were already consumed and are ignored. The set's add
        // also rejects a frame it already holds.
        return frame.getUpToOffset() >= readOffset && receivedFrames.add(frame);
    }

    /**
     * Counts gap-free bytes from readOffset and counts overlaps once. With readOffset 0 and frames
     * [0,10), [5,20) and [25,30), it adds 10, then 10, then stops at the gap, giving 20.
     */
    private int availableContiguousBytes() {
        if (this.receivedFrames.isEmpty()) {
            return 0;
        } else {
            long remaining = this.readOffset;
            int available = 0;

            for (Iterator iterator = this.receivedFrames.iterator(); iterator.hasNext(); ) {
                Frames.CryptoFrame frame = (Frames.CryptoFrame) iterator.next();
                if (frame.getOffset() > remaining) {
                    break;
                }

                if (frame.getUpToOffset() > remaining) {
                    available += (int) (frame.getUpToOffset() - remaining);
                    remaining = frame.getUpToOffset();
                }
            }

            return available;
        }
    }

    /**
     * A handshake message starts with one type byte and a three-byte length. The length is read
     * only when one frame that starts at or before readOffset holds all four header bytes.
     * Otherwise the method returns 0, which ends onCryptoFrame's loop.
     */
    private int nextMessageLength() {
        Iterator iterator = this.receivedFrames.iterator();
        while (iterator.hasNext()) {
            Frames.CryptoFrame frame = (Frames.CryptoFrame) iterator.next();
            if (frame.getOffset() > this.readOffset) {
                break;
            }

            if (frame.getUpToOffset() >= this.readOffset + 4L) {
                return VarInt.decodeVarint(frame.getData(),
                        (int) (this.readOffset - frame.getOffset()) + 1, 3);
            }
        }

        return 0;
    }

    /**
     * mark/reset peeks at the first two bytes without consuming them. Anything but the transport
     * parameters extension yields null, and an IOException is rethrown as DecodeErrorException.
     */
    private Extension parseExtension(ByteBuffer src, HandshakeType handshakeType) throws DecodeErrorException {
        src.mark();
        short type = src.getShort();
        src.reset();
        // The mask turns the signed short into its unsigned value from 0 to 65535.
        if (PacketParser.isTransportParameters(type & 0xffff)) {
            try {
                return PacketParser.parse(version, src, false);
            } catch (IOException e) {
                throw new DecodeErrorException(e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }
        return null;
    }

    private void copyReceivedData(ByteBuffer buffer) {
        Iterator iterator = this.receivedFrames.iterator();

        while (iterator.hasNext() && buffer.remaining() > 0) {
            Frames.CryptoFrame cf = (Frames.CryptoFrame) iterator.next();
            if (cf.getOffset() > readOffset) {
                break;
            }

            if (cf.getUpToOffset() > readOffset) {
                // This equals getUpToOffset minus readOffset. For offset 10, length 20 and
                // readOffset 15, it is 15 bytes, taken from index 5 of the frame data.
                long size = cf.getOffset() - readOffset + cf.getLength();
                int room = buffer.limit() - buffer.position();
                // Copying is limited to the buffer's room, so a frame can be partly consumed. Such
                // a frame stays in the set and is removed only once readOffset reaches its end.
                int copy = (int) Long.min(room, size);
                buffer.put(cf.getData(), (int) (readOffset - cf.getOffset()), copy);
                readOffset += copy;
                if (cf.getUpToOffset() <= readOffset) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Builds the next outgoing CRYPTO frame that fits in the given space
     *
     * @param leftSpace space left in the packet
     * @return the frame, or null when there is nothing to send
     */
    private QuicFrame nextFrame(int leftSpace) {
        int available = totalBuffered.get() - consumedOffset.get();
        // Ten bytes are kept back for the frame type and the offset and length varints. With
        // leftSpace 110 and 300 bytes unsent, dataSize is 100 and another frame is scheduled.
        int dataSize = Integer.min(available, leftSpace - 10);
        if (dataSize == 0) {
            return null;
        } else {
            if (dataSize < available) {
                writer.schedule((Function<Integer, QuicFrame>) size -> nextFrame(size), 10); // more data left, schedule another frame
            }

            byte[] dataHolder = new byte[dataSize];

            // Bytes can span several queued buffers. A buffer that is only partly read stays at
            // the head with its position advanced.
            for (int bufferedSize = 0; bufferedSize < dataSize && !pendingBuffers.isEmpty(); ) {
                ByteBuffer buffer = pendingBuffers.peek();
                if (buffer != null) {
                    int room = dataSize - bufferedSize;
                    int overlap = buffer.remaining();
                    int dataLength = Integer.min(room, overlap);
                    buffer.get(dataHolder, bufferedSize, dataLength);
                    if (buffer.remaining() == 0) {
                        pendingBuffers.poll();
                    }
                    bufferedSize += dataLength;
                }
            }
            // The frame takes the offset from before this chunk, and the counter then moves past
            // it.
            QuicFrame frame = QuicFrame.createCryptoFrame(consumedOffset.get(), dataHolder);
            consumedOffset.getAndAdd(dataSize);
            return frame;
        }
    }

    private void enqueue(byte[] data) {
        pendingBuffers.add(ByteBuffer.wrap(data));
        totalBuffered.getAndAdd(data.length);
        // Each enqueue schedules a frame. A scheduled call that finds nothing unsent returns null.
        writer.schedule((Function<Integer, QuicFrame>) size -> nextFrame(size), 10);
    }

    /**
     * Reassemble out-of-order crypto frames into the contiguous byte stream and parse complete handshake messages from it
     * @param cryptoFrame frame to order
     */
    public void onCryptoFrame(Frames.CryptoFrame cryptoFrame) throws TlsProtocolException, IOException {
        if (addIfFresh(cryptoFrame)) {
            int messageLength;

            // Parses as many complete messages as are present. Partial data stays in the set until
            // later frames arrive.
            while ((messageLength = nextMessageLength()) > 0) {
                int bytesReceived = availableContiguousBytes();
                // The expected size includes the four header bytes, so the parser receives the
                // whole message.
                int expectedLength = messageLength + 4;
                if (bytesReceived < expectedLength) {
                    return;
                }

                ByteBuffer data = ByteBuffer.allocate(expectedLength);
                copyReceivedData(data);
                data.flip();
                parser.parseAndProcessHandshakeMessage(data, engine, packetSpace);
            }
        }
    }

    /**
     * readOffset, consumedOffset and totalBuffered are left unchanged.
     */
    public void clear() {
        receivedFrames.clear();
        pendingBuffers.clear();
    }

    /**
     * Queues outgoing handshake data to be sent in CRYPTO frames
     *
     * @param data the handshake message to send
     */
    public void onData(HandshakeMessage data) {
        enqueue(data.getBytes());
    }
}
