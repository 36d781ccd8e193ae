package quic.transport;

import net.p2p.CodecUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * Base class for connections that manage QUIC streams.
 */
abstract class AbstractStreamManager extends RecoveryController {
    /**
     * Streams by stream ID
     */
    private final Map<Integer, Http2Stream> streams = new ConcurrentHashMap<>();

    /**
     * Held across both the permit wait and the ID allocation, so concurrent openers take permits
     * and IDs one at a time. A caller can wait here while another holds the lock for up to a
     * second waiting for a permit.
     */
    private final ReentrantLock streamLock = new ReentrantLock();
    /**
     * Both start at zero, so no local stream can be opened until the peer's limit arrives through
     * raiseBidiStreamLimit, raiseUniStreamLimit or onMaxStreams. Each permit is one stream the
     * peer allows.
     */
    private final Semaphore bidiStreamPermits = new Semaphore(0);
    private final Semaphore uniStreamPermits = new Semaphore(0);

    // Local stream limits for streams initiated by the peer
    private final AtomicLong localUniMax = new AtomicLong(5);
    /**
     * These limits are in stream-ID units: onStreamFrame compares stream IDs against them, and the
     * MAX_STREAMS frame sends them divided by 4. 256 advertises 64 bidirectional streams; 5
     * advertises 1 unidirectional stream.
     */
    private final AtomicLong localBidiMax = new AtomicLong(256);

    /**
     * Set by maybeSendMaxStreams and cleared when the frame is built. A raise that finds the flag
     * set sends nothing itself, because the frame being built reads the limit after the flag is
     * cleared.
     */
    private final AtomicBoolean uniUpdatePending = new AtomicBoolean(false);
    private final AtomicBoolean bidiUpdatePending = new AtomicBoolean(false);

    /**
     * One counter for each stream type, as the peer limits each type apart. Streams opened as
     * bidi, uni, bidi get IDs 0, 2, 4.
     */
    private final AtomicInteger nextStreamIndex = new AtomicInteger(0);
    private final AtomicInteger nextUniStreamIndex = new AtomicInteger(0);

    /**
     * Highest limit received from the peer. onMaxStreams releases only the increase over this
     * value.
     */
    private final AtomicLong peerBidiMax = new AtomicLong(0); // how many bidirectional stream local can open
    private final AtomicLong peerUniMax = new AtomicLong(0); // how many unidirectional stream locale can open

    // Upper bounds for the local stream limits
    private final AtomicLong remoteUniLimit = new AtomicLong(Integer.MAX_VALUE);
    /**
     * Caps for localUniMax and localBidiMax. Raising stops once another step of 4 would reach the
     * cap.
     */
    private final AtomicLong remoteBidiLimit = new AtomicLong(Integer.MAX_VALUE);

    protected AbstractStreamManager(int idleTimeout, int maxData) {
        super(idleTimeout, maxData);
    }

    /**
     * The flag is cleared before the limit is read, so a raise that lands after this read triggers
     * a new frame. Example: a limit of 260 is sent as 65.
     */
    private QuicFrame createMaxBidiStreamsFrame() {
        bidiUpdatePending.set(false);
        return QuicFrame.createMaxStreamsFrame(localBidiMax.get() / 4, true);
    }

    private QuicFrame createMaxUniStreamsFrame() {
        uniUpdatePending.set(false);
        return QuicFrame.createMaxStreamsFrame(localUniMax.get() / 4, false);
    }

    /**
     * Waits up to one second for a permit, throwing TimeoutException if none is granted and
     * InterruptedException from tryAcquire. removeStream does not return the permit; only a higher
     * peer limit adds more.
     */
    final Http2Stream openStream(QuicConnection connection, boolean bidi, Function protocolProducer)
            throws InterruptedException, TimeoutException {

        streamLock.lock();
        try {
            if ((bidi && !bidiStreamPermits.tryAcquire(1, TimeUnit.SECONDS)) ||
                    (!bidi && !uniStreamPermits.tryAcquire(1, TimeUnit.SECONDS))) {
                throw new TimeoutException("Timeout for acquire a stream");
            }
            // The ID is taken only after a permit is granted, so a timed-out attempt uses up no
            // index.
            int streamId = nextStreamId(bidi);
            Http2Stream stream = new Http2Stream(connection, streamId, protocolProducer);
            streams.put(streamId, stream);
            return stream;
        } finally {
            streamLock.unlock();
        }
    }

    private int nextStreamId(boolean bidi) {
        // The low bits are always 00 (bidi) or 10 (uni), both client-initiated in the table below.
        // Index 3 gives 12 or 14.
        int nextId = (bidi ? nextStreamIndex : nextUniStreamIndex).getAndIncrement() << 2;
        if (!bidi) nextId = nextId + 2;
        return nextId;
    }

    /**
     * Raises the local stream limit of the stream's type and sends a MAX_STREAMS frame,
     * unless one is already pending
     *
     * @param streamId the stream that has ended
     */
    private void maybeSendMaxStreams(int streamId) {
        // Raises by 4, which is one stream of that type in ID units, and only while the result
        // stays strictly below the cap.
        if (isUni(streamId) && (localUniMax.get() + 4 < remoteUniLimit.get())) {
            localUniMax.getAndAdd(4);
            if (!uniUpdatePending.getAndSet(true)) {
                sendFrame(Origin.App, createMaxUniStreamsFrame());
            }
        } else
            if (isBidi(streamId) && (localBidiMax.get() + 4 < remoteBidiLimit.get())) {
                localBidiMax.getAndAdd(4);
                if (!bidiUpdatePending.getAndSet(true)) {
                    sendFrame(Origin.App, createMaxBidiStreamsFrame());
                }
            }
    }

    /**
     * Stream IDs can be thought of in terms of the lowest-order two bits
     * Stream ID    Stream Type
     * 0x0              Client-Initiated, Bidirectional
     * 0x1              Server-Initiated, Bidirectional
     * 0x2              Client-Initiated, Unidirectional
     * 0x3              Server-Initiated, Unidirectional
     */
    private static boolean isBidi(int streamId) {
        // Example: 6 % 4 = 2, so stream 6 is unidirectional.
        return streamId % 4 < 2;
    }

    private boolean isServerInitiated(int streamId) {
        return streamId % 2 == 1;
    }

    private static boolean isUni(int streamId) {
        return streamId % 4 > 1;
    }

    private boolean isClientInitiated(int streamId) {
        return streamId % 2 == 0;
    }

    /**
     * @return the protocol function for streams opened by the peer
     */
    abstract Function streamFactory();

    public void removeStream(int streamId) {
        streams.remove(streamId);
    }

    /**
     * Releases the full value as permits, not the increase over the previous limit. Later
     * increases go through onMaxStreams, which releases only the difference. A lower value is
     * logged and ignored.
     */
    void raiseBidiStreamLimit(long max) {
        if (max < peerBidiMax.get()) {
            CodecUtils.info("Attempt to reduce value of initial_max_streams_bidi from " + peerBidiMax + " to " + max + "; ignoring.");
            return;
        }

        peerBidiMax.set(max);
        long diff = max; // permits to release, capped at the integer range
        // Semaphore.release takes an int, so larger limits are cut to Integer.MAX_VALUE permits.
        if (max > Integer.MAX_VALUE) {
            diff = Integer.MAX_VALUE;
        }
        bidiStreamPermits.release((int) diff);
    }

    void raiseUniStreamLimit(long max) {
        if (max < peerUniMax.get()) {
            CodecUtils.info("Attempt to reduce value of initial_max_streams_uni from " + peerUniMax + " to " + max + "; ignoring.");
            return;
        }

        peerUniMax.set(max);
        long diff = max; // permits to release, capped at the integer range
        if (max > Integer.MAX_VALUE) {
            diff = Integer.MAX_VALUE;
        }
        uniStreamPermits.release((int) diff);
    }

    /******************************************************
     *
     *     MESSAGES RECEIVED FROM NETWORK
     *
     ******************************************************/

    void onMaxData(Frames.MaxDataFrame mdf) {
        // Only a larger limit is applied. Streams are woken only if the old limit had been fully
        // used, that is, it equaled getConnectionSent().
        long connectionLimit = getConnectionLimit();
        if (mdf.getMaxData() > connectionLimit) {
            boolean wasBlocked = (connectionLimit == getConnectionSent());
            setConnectionLimit(mdf.getMaxData());
            if (wasBlocked) {
                // the connection was blocked, notify the streams
                for (Http2Stream stream : streams.values()) {
                    stream.sendWindowUpdate();
                }
            }
        }
    }

    /**
     * A MAX_STREAMS frame inform the peer of an increase in the number of streams of the indicated type that can be opened
     */
    void onMaxStreams(Frames.MaxStreamsFrame msf) {
        if (msf.isBidirectional()) {
            long lastMax = peerBidiMax.get();
            if (msf.getMaxStreams() > lastMax) {
                // Example: last limit 10, new limit 16, so 6 permits are released. Equal or lower
                // values are ignored.
                long diff = msf.getMaxStreams() - lastMax;
                peerBidiMax.set(msf.getMaxStreams());
                releasePermits(bidiStreamPermits, diff);
            }
        } else {
            long lastMax = peerUniMax.get();
            if (msf.getMaxStreams() > lastMax) {
                long diff = msf.getMaxStreams() - lastMax;
                peerUniMax.set(msf.getMaxStreams());
                releasePermits(uniStreamPermits, diff);
            }
        }
    }

    /**
     * A semaphore's permit count is an int, and exceeding it makes release throw. The release is
     * capped at the room left above the current count. A negative count is treated as zero, and a
     * count of zero or less releases nothing.
     */
    private static void releasePermits(Semaphore permits, long count) {
        long headroom = (long) Integer.MAX_VALUE - Math.max(0, permits.availablePermits());
        int toRelease = (int) Long.min(count, headroom);
        if (toRelease > 0) {
            permits.release(toRelease);
        }
    }

    /**
     * To abruptly terminate the sending of data
     */
    void onResetStream(Frames.MaxStreamDataFrame msdf) {
        // Frames for unknown streams are ignored.
        Http2Stream stream = streams.get(msdf.getStreamId());
        if (stream != null) {
            stream.resetWithError(msdf.getMaxStreamData());
        }
    }

    /**
     * A STOP_SENDING frame requests that the receiving endpoint send a RESET_STREAM frame(See RESET STREAM )
     */
    void onStopSending(Frames.StopSendingFrame ssf) {
        Http2Stream stream = streams.get(ssf.getStreamId());
        if (stream != null) {
            stream.reset(ssf.getErrorCode());
        }
    }

    /**
     * Raises the limit of the data that a stream may send
     *
     * @throws TransportError for an unknown client-initiated stream
     */
    void onMaxStreamData(Frames.ResetStreamFrame rsf) throws TransportError {
        int streamId = rsf.getStreamId();
        long maxStreamData = rsf.getErrorCode();
        Http2Stream stream = streams.get(streamId);
        // An unknown server-initiated stream is ignored. An unknown client-initiated stream, the
        // kind openStream creates, is a STREAM_STATE_ERROR.
        if (stream != null) {
            stream.onWindowUpdate(maxStreamData);
        } else if (isClientInitiated(streamId)) {
            throw new TransportError(TransportError.TransportErrorCode.STREAM_STATE_ERROR);
        }
    }

    /**
     * DataFrames is mapped to streams
     * DATA or STREAM frames
     *
     * @throws TransportError when the peer exceeds the stream limit
     */
    void onStreamFrame(QuicConnection connection, Frames.DataFrame streamFrame)
            throws TransportError {
        int streamId = streamFrame.getStreamId();
        Http2Stream stream = streams.get(streamId);
        if (stream != null) {
            stream.onFrame(streamFrame);
            // MAX_STREAMS credit is given only for peer-opened (server-initiated) streams whose
            // frame carries FIN.
            if (streamFrame.isFinal() && isServerInitiated(streamId)) {
                maybeSendMaxStreams(streamId);
            }
        } else {
            if (isServerInitiated(streamId)) {
                // Both sides are in ID units. With 256, server bidi IDs 1, 5 … 253 are accepted
                // (64 streams). With 5, only uni ID 3 is accepted and 7 is a STREAM_LIMIT_ERROR.
                if ((isUni(streamId) && streamId < localUniMax.get()) ||
                        (isBidi(streamId) && streamId < localBidiMax.get())) {
                    // stream opened by the peer
                    stream = new Http2Stream(connection, streamId, streamFactory());
                    streams.put(streamId, stream);
                    stream.onFrame(streamFrame);
                    if (streamFrame.isFinal()) {
                        maybeSendMaxStreams(streamId);
                    }
                } else {
                    throw new TransportError(TransportError.TransportErrorCode.STREAM_LIMIT_ERROR);
                }
            } else {
                // A client-initiated ID with no entry, for example one already removed, is only
                // logged.
                CodecUtils.info("Receiving frame for non-existent stream " + streamId + " FRAME " + streamFrame);
            }
        }
    }

    @Override
    final void discardAllSpaces() {
        // Spaces are discarded first; then every stream is terminated before the map is emptied.
        super.discardAllSpaces();
        streams.values().forEach(Http2Stream::terminate);
        streams.clear();
    }
}
