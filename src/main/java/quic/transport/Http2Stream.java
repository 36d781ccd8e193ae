/*
 * Manages one stream of a QUIC connection: outgoing buffers are queued and cut into stream frames
 * under per-stream and connection-wide flow control, and incoming data frames are reordered by
 * offset before going to a data handler or being gathered for a blocking request/response call.
 * Output flows from sendData into outgoingBuffers, then the connection's frame writer calls back
 * through FrameSupplier and generateFrame into buildDataFrame, which shares a lock with sendData.
 * Input enters via onFrame, waits in a sorted set, and deliverFrames hands it on in order, while
 * consumed bytes widen the receive window announced in MAX_STREAM_DATA frames. reset and terminate
 * end the stream, clear its buffers, release any waiter on the response latch and remove it from
 * the connection.
 */
package quic.transport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.p2p.CodecUtils;

public final class Http2Stream {

    /**
     * Which limit stopped sending; buildBlockedFrame maps each reason to the matching blocked
     * frame, and NOT_BLOCKED yields none.
     */
    public enum BlockReason { DATA_BLOCKED, STREAM_DATA_BLOCKED, NOT_BLOCKED }

    // Data
    private final ConcurrentHashMap properties = new ConcurrentHashMap<>();
    /**
     * Received frames not yet delivered; deliverFrames treats the set's order as ascending offset,
     * and an equal frame already present is rejected by add.
     */
    private final SortedSet pendingFrames = new TreeSet<>();
    /**
     * Chunks held while the listener reports ready, later joined by collectData for sendAndAwait.
     */
    private final List receivedData = new ArrayList<>();
    private final Queue outgoingBuffers = new ConcurrentLinkedDeque<>();
    /**
     * Total limit of queued buffers minus bytes already copied into frames; buildDataFrame uses it
     * as the upper bound of a payload.
     */
    private final AtomicInteger queuedBytes = new AtomicInteger();

    // Lifecycle
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Makes listener.onClosed run at most once however often terminate is called.
     */
    private final AtomicBoolean closeNotified = new AtomicBoolean(false);

    /**
     * One supplier instance is reused for every writer.schedule call.
     */
    private final FrameSupplier frameSupplier = new FrameSupplier();
    private final QuicConnection connection;
    private final int streamId;
    private final FlowControl flowControl;
    private final DataHandler listener;

    //Response
    private final CountDownLatch responseLatch = new CountDownLatch(1);

    // Send state
    private final FrameWriter writer;
    private volatile boolean endOfStream = false;
    /**
     * Stream offset of the next byte to send; used as each stream frame's offset and as the reset
     * frame's final size.
     */
    private long sendOffset = 0;
    /**
     * Starts at 0, so a stream blocked before sending anything emits no blocked frame until
     * sendOffset moves.
     */
    private long lastBlockedOffset;

    // Reset state
    private volatile long resetCode = 0L;
    
    // Receive state
    private volatile boolean endStreamReceived = false;
    /**
     * Count of contiguous bytes delivered from offset 0; frames wholly before it are dropped.
     */
    private long receivedOffset = 0;

    // Flow control
    private long receiveLimit;
    private long lastWindowUpdateAt;
    /**
     * Ten percent of the initial window, e.g. 1,000,000 gives 100,000.
     */
    private final long updateThreshold;


    public Http2Stream(QuicConnection connection, int streamId, Function listener) {
        this.connection = connection;
        this.writer = connection.getFrameWriter(Origin.App);
        this.streamId = streamId;
        this.flowControl = new FlowControl(connection, connection.getStreamLimit(this));
        this.receiveLimit = connection.getInitialWindow();
        this.lastWindowUpdateAt = receiveLimit;
        this.updateThreshold = (long) (receiveLimit * 0.1f);
        // The handler is built last, so the function receives a stream whose fields are all set;
        // its result must be a DataHandler.
        this.listener = (DataHandler) listener.apply(this);
    }

    // Produces the next frame of the given stream, if any
    static QuicFrame generateFrame(Http2Stream stream, int maxSize) {
        // Static entry used by FrameSupplier; maxSize is the space the writer offers for this
        // frame.
        return stream.buildDataFrame(maxSize);
    }

    /**
     * Returns true only when the set accepted the frame; a frame wholly inside already delivered
     * data is logged and dropped.
     */
    private boolean addFrame(Frames.DataFrame frame) {
        // A frame that starts in data already delivered is kept for the bytes past it.
        if (frame.getOffset() >= receivedOffset || frame.getEndOffset() > receivedOffset) {
            return pendingFrames.add(frame);
        } else {
            CodecUtils.info("Frame not added " + frame);
            return false;
        }
    }

    /**
     * Example: receivedOffset 100 and a pending frame at 80 of length 40 copy bytes 20 to 40 of
     * its data, 20 new bytes, and receivedOffset becomes 120.
     */
    private void deliverFrames() {
        Iterator iterator = pendingFrames.iterator();
        int consumedBytes = 0;
        boolean isEnd = false;

        while (iterator.hasNext()) {
            Frames.DataFrame frame = (Frames.DataFrame) iterator.next();

            if (frame.getOffset() > receivedOffset) break; // Stop here, wait for earlier data.

            // A frame ending exactly at receivedOffset is not dropped here; it yields an empty
            // copy below.
            if (frame.getEndOffset() < receivedOffset) { // Drop this frame, it was already consumed.
                iterator.remove();
                continue;
            }

            // Only the bytes past receivedOffset are new; a retransmission may start before it.
            byte[] data = Arrays.copyOfRange(frame.getData(), (int) (receivedOffset - frame.getOffset()), frame.getLength());
            consumedBytes += data.length;

            // While listener.isReady() returns true the bytes are kept for collectData; otherwise
            // they go to onData at once.
            if (listener.isReady()) {
                receivedData.add(data);
            } else {
                listener.onData(ByteBuffer.wrap(data));
            }

            receivedOffset = frame.getEndOffset();

            if (frame.isFin()) isEnd = true;

            iterator.remove();
        }

        // Window credit for all bytes delivered in this pass is granted in one call.
        if (consumedBytes > 0) onBytesConsumed(consumedBytes);

        // End of stream is recorded only when nothing stays pending; it then either releases the
        // sendAndAwait latch or calls onFlush.
        if (pendingFrames.isEmpty()) {
            endStreamReceived = isEnd;
            if (endStreamReceived) {
                if (listener.isReady()) responseLatch.countDown();
                else listener.onFlush();
            }
        }

    }

    /**
     * Carries sendOffset as the final size of what this side sent.
     */
    private QuicFrame buildResetFrame() {
        return QuicFrame.createResetStreamFrame(streamId, resetCode, sendOffset);
    }

    /**
     * Chunks never exceed receivedOffset since each is part of delivered bytes; if fewer were
     * stored, flip leaves the limit at the stored count.
     */
    private ByteBuffer collectData() {
        ByteBuffer outputBuffer = ByteBuffer.allocate((int) receivedOffset);

        for (byte[] buf : (List<byte[]>) this.receivedData) {
            outputBuffer.put(buf);
        }

        this.receivedData.clear();

        outputBuffer.flip();

        return outputBuffer;
    }

    /**
     * The stream-level frame carries sendOffset and the connection-level one the connection limit;
     * NOT_BLOCKED returns null and the caller skips the enqueue.
     */
    private QuicFrame buildBlockedFrame() {
        BlockReason reason = flowControl.blockReason();
        QuicFrame frame;
        switch (reason) {
            case STREAM_DATA_BLOCKED:
                frame = QuicFrame.createStreamDataBlockedFrame(this.streamId, sendOffset);
                break;
            case DATA_BLOCKED:
                frame = QuicFrame.createDataBlockedFrame(flowControl.connectionLimit());
                break;
            default:
                frame = null;
                break;
        }
        return frame;
    }

    /*
      Returns next QuicFrame available within Stream.
      If no new data is available, return null

      Parameter maxPayloadSize is used to compute the payload length
     */
    private synchronized QuicFrame buildDataFrame(int maxPayloadSize) {


        // Return null if stream was terminated
        if (terminated.get()) return null;

        // No buffered data. Nothing to return.
        if (outgoingBuffers.isEmpty()) return null;

        // 1. Check flow control to determine if data can be send

        long unsentButAuthorized = FlowControl.getAllowedOffset(flowControl);
        // resetState sets the flow-control values to -1 after fin or termination, so this stream
        // sends nothing more.
        if (unsentButAuthorized < 0L) return null;

        int unsentBufferLength = queuedBytes.get();

        // The window is used up. A blocked frame goes out only once per sendOffset, and
        // lastBlockedOffset stops repeats.
        if (unsentButAuthorized <= sendOffset && unsentBufferLength != 0) {

            // send blocked frame
            if (sendOffset != lastBlockedOffset) {
                lastBlockedOffset = sendOffset;
                QuicFrame blockedFrame = buildBlockedFrame();
                if (blockedFrame != null) this.writer.enqueue(blockedFrame);
            }


            return null;
        }

        // Room is maxPayloadSize minus the header size for this id and offset with zero length,
        // minus one byte; e.g. 1200 with a 10-byte header gives 1189, capped by 500 queued bytes
        // to 500.
        int allowedBytes = Integer.min(unsentBufferLength, maxPayloadSize - QuicFrame.frameSize(streamId, sendOffset, 0) - 1);

        // Reserves up to allowedBytes from both windows and returns the new sent offset; its
        // distance from sendOffset is what may go out now.
        long newOffset = FlowControl.advanceSentTo(flowControl, sendOffset + allowedBytes);
        int authorizedBytes = (int) (newOffset - sendOffset);

        // A -1 from disabled flow control makes this negative.
        if (authorizedBytes < 0) {
            return null;
        }

        int length = Integer.min(authorizedBytes, allowedBytes);

        boolean fin = true;

        byte[] payload = new byte[length];

        int payloadOffset = 0;

        // Stays true only when the loop below never runs, i.e. zero length or an empty queue.
        boolean noUpdate = true;

        // Loop until all available payload space within Frame get filled with the buffers
        while (payloadOffset < length && !outgoingBuffers.isEmpty()) {

            noUpdate = false;

            // Peek rather than poll: a partly used buffer stays at the head with its position
            // moved, and the next frame continues from there.
            ByteBuffer header = (ByteBuffer) outgoingBuffers.peek();

            if (header != null) {
                // Example: with 100 bytes of room and 150 remaining in the head buffer, 100 are
                // copied and the buffer keeps 50.
                if (header.remaining() <= length - payloadOffset) {
                    int nextOffset = payloadOffset + header.remaining();
                    header.get(payload, payloadOffset, header.remaining());
                    Objects.requireNonNull(outgoingBuffers.poll());
                    payloadOffset = nextOffset;
                } else {
                    header.get(payload, payloadOffset, length - payloadOffset);
                    payloadOffset = length;
                }
            }
        }

        // When nothing could be copied and fin is set, a zero-capacity buffer at the head is
        // removed so the frame can carry fin alone.
        if (noUpdate && !outgoingBuffers.isEmpty() && endOfStream) {
            ByteBuffer header = (ByteBuffer) outgoingBuffers.peek();
            if (header != null && header.capacity() == 0)
                outgoingBuffers.poll();
        }

        // Check if end of stream
        fin = fin && endOfStream && outgoingBuffers.isEmpty();

        // There is nothing to send.
        if (payloadOffset == 0 && !fin) {
            return null;
        }

        // Adjust the quantity of effective sent data.
        queuedBytes.getAndAdd(payloadOffset * -1);

        // Optimize data array with the exact amount of data sent.
        byte[] data = payloadOffset < length ? Arrays.copyOfRange(payload, 0, payloadOffset) : payload;

        // Create frame
        QuicFrame frame = QuicFrame.createStreamFrame(streamId, sendOffset, data, fin);

        // Advanced only after the frame is built, since the frame uses the old offset.
        sendOffset += payloadOffset;

        if (!outgoingBuffers.isEmpty()) {
            // Leftover buffers get another scheduled callback and a sender wake-up so they go out
            // in later frames.
            writer.schedule(frameSupplier, 20);
            connection.signalSender();
        }

        if (fin) {
            // After fin, flow control is set to -1, so later calls stop at the allowed-offset
            // check.
            flowControl.resetState();
        }

        return frame;
    }


    /**
     * Example: window 1000 and threshold 100; consuming 60 raises receiveLimit to 1060 with no
     * update, another 50 reaches 1110, and 110 above 1000 queues MAX_STREAM_DATA 1110.
     */
    private void onBytesConsumed(int length) {

        receiveLimit += length;

        // Keeps the connection-level receive accounting in step with this stream.
        connection.recordDataConsumed(length);

        // An update goes out once more than updateThreshold bytes have been consumed since the last
        // one.
        if (receiveLimit - lastWindowUpdateAt > updateThreshold) {
            writer.enqueue(QuicFrame.createMaxStreamDataFrame(this.streamId, receiveLimit));
            lastWindowUpdateAt = receiveLimit;
        }

    }

    /**
     * Delivery runs only for accepted frames, so duplicates and stale frames trigger nothing.
     */
    public void onFrame(Frames.DataFrame frame) {
        if (addFrame(frame)) {
            deliverFrames();
        }
    }

    public void sendEndStream() {
        // Queues the CodecUtils.EMPTY_BYTES buffer with the fin flag set.
        sendData(true, ByteBuffer.wrap(CodecUtils.EMPTY_BYTES));
    }

    public Object getProperty(String propertyId) {
        return properties.get(propertyId);
    }


    public boolean hasProperty(String propertyId) {
        return properties.containsKey(propertyId);
    }

    public void onWindowUpdate(long maximumData) {
        // Sending is rescheduled only when updateLimit reports the stream was held at its old
        // limit.
        if (flowControl.updateLimit(maximumData)) sendWindowUpdate();
    }

    public boolean isLocal() {
        // isLocal and isRemote test only ids with bit 0x02 clear; ids whose low bits are 0x02 or
        // 0x03 make both false.
        return (streamId & 0x03) == 0x00;
    }

    public boolean isRemote() {
        return (streamId & 0x03) == 0x01;
    }

    public boolean isUnidirectional() {
        return (streamId & 0x02) == 2;
    }


    public void removeProperty(String propertyId) {
        properties.remove(propertyId);
    }

    /**
     * Waits up to timeout seconds for deliverFrames or terminate to count down the latch; a
     * timeout resets with 0x82, an interrupt with 0x8C, then the exception is rethrown.
     */
    public ByteBuffer sendAndAwait(long timeout, ByteBuffer... buffers) throws InterruptedException, TimeoutException {

        sendData(true, buffers);

        try {
            if (!responseLatch.await(timeout, TimeUnit.SECONDS)) {
                reset(0x82);
                throw new TimeoutException("Response timed out after " + timeout + " s");
            }
        } catch (InterruptedException e) {
            reset(0x8C);
            throw new InterruptedException("Response was interrupted");
        }

        Objects.requireNonNull(receivedData, "No response defined");

        return collectData();
    }

    /**
     * Only the first call sets resetCode, before buildResetFrame reads it, and enqueues the reset
     * frame; every call then runs resetWithError and terminate.
     */
    public void reset(long errorCode) {
        if (!terminated.getAndSet(true)) {
            this.resetCode = errorCode;
            writer.enqueue(buildResetFrame());
            connection.signalSender();
        }
        resetWithError(errorCode);
    }

    public void setProperty(String propertyId, Object property) {
        properties.put(propertyId, property);
    }

    /**
     * Marks the stream terminated so buildDataFrame returns null, drops queued output, disables
     * flow control, releases any sendAndAwait waiter and removes the stream from the connection.
     */
    void terminate() {
        terminated.compareAndSet(false, true);

        outgoingBuffers.clear();
        flowControl.resetState();

        properties.clear();
        receivedData.clear();

        responseLatch.countDown();

        connection.removeStream(this.streamId);

        // notify close to data handler
        if (!closeNotified.getAndSet(true)) listener.onClosed();
    }

    void resetWithError(long errorCode) {

        // Only positive codes are logged; zero is treated as no error.
        if (errorCode > 0)
            CodecUtils.info("Terminate (reset) Stream " + streamId + " Error code " + errorCode);

        terminate();
    }

    public void sendWindowUpdate() {
        writer.schedule(this.frameSupplier, 20);
    }

    /**
     * Shares the lock with buildDataFrame, so a frame never sees buffers half added; each call
     * replaces endOfStream with its own fin value.
     */
    public synchronized void sendData(boolean fin, ByteBuffer... byteBuffer) {
        // Save fin state; the writer builds no frame until the buffers below are queued
        endOfStream = fin;

        for (ByteBuffer out : byteBuffer) {
            outgoingBuffers.add(out);
            // Counts limit(), not remaining(), for each buffer.
            queuedBytes.getAndAdd(out.limit());
        }

        writer.schedule(this.frameSupplier, 20);
        connection.signalSender();

    }

    /**
     * The Object overload casts the writer's argument to Integer, so any other type throws
     * ClassCastException.
     */
    private final class FrameSupplier implements Function {
        public QuicFrame apply(Integer size) {
            return Http2Stream.generateFrame(Http2Stream.this, size);
        }

        @Override
        public Object apply(Object size) {
            return apply((Integer) size);
        }
    }


    /**
     * Tracks this stream's send limit and sent offset, both -1 once resetState runs;
     * connection-wide totals are read from QuicConnection on each call.
     */
    private static final class FlowControl {

        private final QuicConnection connection;
        private volatile long limit;
        private volatile long sent;

        FlowControl(QuicConnection connection, long initialValue) {
            this.connection = connection;
            this.limit = initialValue;
            this.sent = 0L;
        }

        /**
         * Returns the smaller room: e.g. stream limit 1000 with 400 sent leaves 600, connection
         * limit 5000 with 4800 sent leaves 200, so 200 is returned.
         */
        private long availableWindow(long s, long l) {

            long remaining = l - s;

            long totalRemaining = connection.getConnectionLimit() - connection.getConnectionSent();

            return remaining > totalRemaining ? totalRemaining : remaining;
        }

        private long allowedOffset() {

            long currentSent = sent;
            long currentLimit = limit;

            if (currentSent == -1 || currentLimit == -1) return -1;

            long windowLength = availableWindow(currentSent, currentLimit);

            return currentSent + windowLength;
        }

        /**
         * Example: sent 400, window 200, newSent 700 gives requested 300 and advance 200, so 200
         * is added to the connection total and 600 returned.
         */
        private long advanceSent(long newSent) {

            long currentSent = sent;
            long currentLimit = limit;

            if (currentSent == -1 || currentLimit == -1) return -1;

            long windowLength = availableWindow(currentSent, currentLimit);

            long requested = newSent - currentSent;

            long advance = Long.min(requested, windowLength);

            if (requested < 0) throw new IllegalArgumentException();

            connection.addDataSent(advance);

            sent = currentSent + advance;

            return sent;
        }

        /**
         * The stream check comes first, so when both windows are used up STREAM_DATA_BLOCKED is
         * reported.
         */
        BlockReason blockReason() {
            if (sent == limit) {
                return BlockReason.STREAM_DATA_BLOCKED;
            } else if (connection.getConnectionLimit() == connection.getConnectionSent()) {
                return BlockReason.DATA_BLOCKED;
            }

            return BlockReason.NOT_BLOCKED;
        }

        /**
         * Ignores limits that are not higher and disabled state; returns true only when sent stood
         * exactly at the old limit and the connection still has room.
         */
        public boolean updateLimit(long newLimit) {

            long currentLimit = limit;

            boolean unblocked = false;

            if (currentLimit == -1 || newLimit <= limit || sent == -1) return false;

            if (sent == limit && connection.getConnectionSent() != connection.getConnectionLimit()) {
                unblocked = true;
            }

            limit = newLimit;

            return unblocked;

        }

        public long connectionLimit() {
            return connection.getConnectionLimit();
        }

        /**
         * -1 in either field marks flow control as closed for allowedOffset, advanceSent and
         * updateLimit.
         */
        public void resetState() {
            limit = -1;
            sent = -1;
        }

        /**
         * Static helpers let the outer class call the private methods.
         */
        static long getAllowedOffset(FlowControl flowControl) {
            return flowControl.allowedOffset();
        }

        static long advanceSentTo(FlowControl flowControl, long sentTo) {
            return flowControl.advanceSent(sentTo);
        }

    }
}
