package quic.transport;

import tech.kwik.agent15.engine.TlsEngine;
import net.p2p.CodecUtils;
import records.RecordBase;
import wire.codec.Strings;
import wire.codec.ValueHash;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;

/**
 * Keeps per-space state in arrays of length 3 indexed by Origin.ordinal(), plus RTT estimates
 * and one congestion window shared by all spaces. Origin must have exactly three values or the
 * setup loops run past the arrays.
 */
abstract class RecoveryController extends ConnectionBase {

    private final FrameWriter[] sentPacketTrackers;

    private final LossDetector[] lossDetectors;

    private final IdWindow[] receivedPacketTrackers;

    private final AtomicBoolean[] spaceAbandoned;

    private final CryptoDataBuffer[] packetSenders;

    private final AtomicInteger latestRtt;

    /**
     * -1 means no sample yet; getSmoothedRtt and getRttVariance then fall back to initialRtt and
     * initialRtt / 4.
     */
    private final AtomicInteger smoothedRtt;

    private final AtomicInteger rttVariance;

    /**
     * Starts at Integer.MAX_VALUE so the first sample always becomes the minimum.
     */
    private final AtomicInteger minRtt;

    private final AtomicLong bytesInFlight;

    private final AtomicLong bytesDelivered;

    private final AtomicLong congestionWindow;

    private final HalfWindowFloor windowReducer;

    private final int initialRtt;

    private final AckScheduler[] ackSchedulers;

    protected volatile int maxAckDelay;


    private volatile long nextSendTime;

    // timeouts for each category
    private volatile long initialPtoDuration;
    private volatile long handshakePtoDuration;
    private volatile long appPtoDuration;

    // congestion window after the last loss
    private volatile long ssthreshold;

    // timestamp in ms when last recovery began
    private volatile long recoveryStartTime;

    protected RecoveryController(final int connectionIdLength, final int initialRtt) {
        super(connectionIdLength);
        this.sentPacketTrackers = new FrameWriter[3];
        this.lossDetectors = new LossDetector[3];
        this.receivedPacketTrackers = new IdWindow[3];
        this.latestRtt = new AtomicInteger(0);
        this.smoothedRtt = new AtomicInteger(-1);
        this.rttVariance = new AtomicInteger(-1);
        this.minRtt = new AtomicInteger(Integer.MAX_VALUE);
        this.spaceAbandoned = new AtomicBoolean[3];
        this.packetSenders = new CryptoDataBuffer[3];
        this.bytesInFlight = new AtomicLong(0);
        // Initial window 12_000; HalfWindowFloor never takes it below 2400.
        this.congestionWindow = new AtomicLong(12_000);
        this.bytesDelivered = new AtomicLong(0);
        this.windowReducer = new HalfWindowFloor();
        this.ackSchedulers = new AckScheduler[3];
        this.maxAckDelay = 26;
        this.nextSendTime = 0;
        this.initialPtoDuration = 0;
        this.handshakePtoDuration = 0;
        this.appPtoDuration = 0;
        // With no threshold yet, WindowGrowth adds a full slot per ack until the first loss sets
        // one.
        this.ssthreshold = Long.MAX_VALUE;
        // Starting at 0 lets the first lost packet with a positive expiry open a recovery period.
        this.recoveryStartTime = 0;
        this.initialRtt = initialRtt;

        for (Origin kind : Origin.values()) {
            this.sentPacketTrackers[kind.ordinal()] = new FrameWriter();
        }
        for (Origin kind : Origin.values()) {
            this.receivedPacketTrackers[kind.ordinal()] = new IdWindow();
        }
        this.spaceAbandoned[Origin.Initial.ordinal()] = new AtomicBoolean(false);
        this.spaceAbandoned[Origin.Handshake.ordinal()] = new AtomicBoolean(false);
        this.spaceAbandoned[Origin.App.ordinal()] = new AtomicBoolean(false);
        for (Origin kind : Origin.values()) {
            final int pnSpaceIndex = kind.ordinal();
            // Both tracker arrays must be filled before this loop, since each LossDetector is
            // handed its space's sent and received trackers.
            this.lossDetectors[pnSpaceIndex] = new LossDetector(connectionIdLength, kind,
                    this.sentPacketTrackers[pnSpaceIndex], this.receivedPacketTrackers[pnSpaceIndex]);
        }
        for (Origin kind : Origin.values()) {
            this.ackSchedulers[kind.ordinal()] = new AckScheduler(this);
        }
    }

    final int getRttVariance() {
        final int rttV = this.rttVariance.get();
        if (rttV == -1) {
            // Example: initialRtt 333 gives a variance of 83 before any sample.
            return initialRtt / 4;
        }
        return rttV;
    }

    final int getSmoothedRtt() {
        final int rtt = this.smoothedRtt.get();
        if (rtt == -1) {
            return this.initialRtt;
        }
        return rtt;
    }

    final void setPtoDurations(final long nextFlushTime, final long initialDur, final long handshakeDur,
                               final long applicationDur) {
        // The four fields are written one by one without a lock, so a concurrent reader can see a
        // mix of old and new values.
        initialPtoDuration = initialDur;
        handshakePtoDuration = handshakeDur;
        appPtoDuration = applicationDur;
        this.nextSendTime = nextFlushTime;
    }

    /**
     * packetSenders stay null until this runs; before that getPacketSender returns null and
     * discardAllSpaces throws NullPointerException.
     */
    protected void initPacketSenders(final TlsEngine cryptoSession) {
        for (final Origin pnSpace : Origin.values()) {
            this.packetSenders[pnSpace.ordinal()] = new CryptoDataBuffer(version, pnSpace, cryptoSession,
                    this.sentPacketTrackers[pnSpace.ordinal()]);
        }
    }

    final void sendFrame(final Origin space, final QuicFrame frame) {
        getSentPacketTracker(space).enqueue(frame);
    }

    final boolean isSpaceAbandoned(final Origin space) {
        return spaceAbandoned[space.ordinal()].get();
    }

    void sendPendingAcks() {
        for (final Origin space : Origin.values()) {
            this.ackSchedulers[space.ordinal()].send();
        }
    }

    final long getConnectionLimit() {
        return this.nextSendTime;
    }

    final void setNextSendTime(final long nextSendTime) {
        this.nextSendTime = nextSendTime;
    }

    final long getBytesDelivered() {
        return this.bytesDelivered.get();
    }

    LossDetector getLossDetector(final Origin pnSpace) {
        return this.lossDetectors[pnSpace.ordinal()];
    }

    final void onPacketSent(final QuicPacket packet, final long nanos, final int packetSize) {
        // Only ack-eliciting packets count toward bytes in flight and get scheduled for
        // acknowledgement.
        if (QuicPacket.isAckEliciting(packet)) {
            final Ticket transmitAttempt = new Ticket(packet, nanos, packetSize);
            addToFlight(transmitAttempt);
            this.ackSchedulers[packet.getPacketSpace().ordinal()].schedule(transmitAttempt);
        }

    }

    final void onAckFrame(final Frames.AckFrame ackFrame, final Origin ackSpace, final long receiveTimeNanos) {
        // The frame is evicted from the received tracker before the scheduler sees it.
        getReceivedPacketTracker(ackSpace).evict(ackFrame);
        this.ackSchedulers[ackSpace.ordinal()].onAckFrame(ackFrame, receiveTimeNanos);
    }

    final void onPacketAcked(final Ticket transmitAttempt) {
        // Subtracting first means the window check below sees flight without this packet.
        this.bytesInFlight.updateAndGet(new SubtractClamped(transmitAttempt.getSlot()));
        // Grows only while the window is still fully used and the packet's expiry is later than
        // the current recovery start.
        if (bytesInFlight.get() >= congestionWindow.get() && transmitAttempt.getExpiry() > this.recoveryStartTime) {
            this.congestionWindow.updateAndGet(new WindowGrowth(transmitAttempt, this.ssthreshold));
        }
    }

    final void addToFlight(final Ticket transmitAttempt) {
        this.bytesInFlight.addAndGet(transmitAttempt.getSlot());
    }

    final void onPacketLost(final Ticket transmitAttempt) {
        removeFromFlight(transmitAttempt);
        // Only a packet with expiry later than recoveryStartTime opens a new recovery period, so
        // losses from before it shrink the window once. Example: 12_000 becomes 6_000 and
        // ssthreshold 6_000.
        if (transmitAttempt.getExpiry() > this.recoveryStartTime) {
            this.recoveryStartTime = System.currentTimeMillis();
            this.ssthreshold = this.congestionWindow.updateAndGet(this.windowReducer);
        }
    }

    final long getAvailableWindow() {
        // bytesInFlight can exceed the window after a loss shrinks it; the result is clamped at 0.
        return Math.max(this.congestionWindow.get() - this.bytesInFlight.get(), 0L);
    }

    final FrameWriter getSentPacketTracker(final Origin space) {
        return this.sentPacketTrackers[space.ordinal()];
    }

    final void flushAckSchedulers() {
        for (final AckScheduler ackSched : this.ackSchedulers) {
            ackSched.reset();
        }
    }

    final IdWindow getReceivedPacketTracker(final Origin space) {
        return this.receivedPacketTrackers[space.ordinal()];
    }

    final void addBytesDelivered(final long deliveredInterval) {
        this.bytesDelivered.getAndAdd(deliveredInterval);
    }

    final void removeSentFrame(final Origin space, final QuicFrame frame) {
        getSentPacketTracker(space).remove(frame);
    }

    final void updateRtt(final long nanoAckReceived, final long nanoSent, final int ackDelayMillis) {
        if (nanoAckReceived < nanoSent) {
            CodecUtils.info("Receiving negative rtt estimate: sent=" + nanoSent + ", received=" + nanoAckReceived);
            return;
        }
        // Ack delay is capped at maxAckDelay.
        final int selectedAckDelay = ackDelayMillis > this.maxAckDelay ? this.maxAckDelay : ackDelayMillis;
        // The difference is cast to int, so it must stay within Integer.MAX_VALUE.
        final int rtt = (int) (nanoAckReceived - nanoSent);
        if (rtt < minRtt.get()) {
            this.minRtt.set(rtt);
        }
        // Delay is subtracted only if the result stays at or above minRtt. Example: minRtt 40, rtt
        // 60, delay 15 gives 45; delay 25 keeps 60.
        final int adjustedMsRtt = (rtt >= minRtt.get() + selectedAckDelay) ? (rtt - selectedAckDelay) : rtt;
        this.latestRtt.set(adjustedMsRtt);
        if (this.smoothedRtt.get() == -1) {
            this.smoothedRtt.set(adjustedMsRtt);
            // First sample: smoothed equals the sample and variance is half of it.
            this.rttVariance.set( adjustedMsRtt / 2);
        } else {
            // Deviation uses the smoothed value from before this sample is folded in.
            final int deviation = Math.abs(this.smoothedRtt.get() - adjustedMsRtt);
            this.rttVariance.updateAndGet(new RttVarianceUpdate(deviation));
            this.smoothedRtt.updateAndGet(new SmoothedRttUpdate(adjustedMsRtt));
        }
    }

    /**
     * flush() runs after every space is discarded and before the packet senders are cleared.
     */
    void discardAllSpaces() {
        for (final Origin space : Origin.values()) {
            discardSpace(space);
        }
        flush();
        for (Origin kind : Origin.values()) {
            this.packetSenders[kind.ordinal()].clear();
        }
    }

    final void resetSendState() {
        // Unlike discardSpace, this leaves spaceAbandoned and the received trackers untouched.
        for (final FrameWriter frameTracker : this.sentPacketTrackers) {
            frameTracker.clear();
        }
        flushAckSchedulers();
    }

    /**
     * Push streams are checked first, so a push stream that is also local gets the app duration; a
     * stream that is none of the three throws.
     */
    final long getPtoDuration(final Http2Stream stream) {
        if (stream.isPushStream()) {
            return this.appPtoDuration;
        } else if (stream.isLocal()) {
            return this.handshakePtoDuration;
        } else if (stream.isRemote()) {
            return this.initialPtoDuration;
        }
        throw new IllegalStateException();
    }

    final void discardSpace(final Origin space) {
        // Nothing here resets the flag, so a discarded space stays abandoned.
        this.spaceAbandoned[space.ordinal()].set(true);
        this.sentPacketTrackers[space.ordinal()].clear();
        this.ackSchedulers[space.ordinal()].reset();
        getReceivedPacketTracker(space).reset();
    }

    final void removeFromFlight(final Ticket packet) {
        this.bytesInFlight.updateAndGet(new SubtractClamped(packet.getSlot()));
    }

    final CryptoDataBuffer getPacketSender(final Origin space) {
        return this.packetSenders[space.ordinal()];
    }

    final long getHandshakePtoDuration() {
        return this.handshakePtoDuration;
    }

    final int getLatestRtt() {
        return this.latestRtt.get();
    }

    final int getPtoTimeoutMs() {
        // Example before any sample with initialRtt 333: 333 + 4 × 83 + 26 = 691.
        return getSmoothedRtt() + (getRttVariance() * 4) + this.maxAckDelay;
    }

    private static class HalfWindowFloor implements LongUnaryOperator {

        @Override
        public long applyAsLong(final long size) {
            // Example: 12_000 gives 6_000; 4_000 gives 2_000, raised to 2400.
            final long reduced = size / 2;
            if (reduced < 2400) {
                return 2400;
            } else {
                return reduced;
            }
        }

    }

    private static final class RttVarianceUpdate extends RecordBase implements IntUnaryOperator {

        private final int rttDeviation;

        private RttVarianceUpdate(final int rttDeviation) {
            this.rttDeviation = rttDeviation;
        }

        private boolean fieldsEqual(final Object other) {
            if (other == null) {
                return false;
            }
            if (RttVarianceUpdate.class != other.getClass()) {
                return false;
            }
            return Arrays.equals(fieldValues(), ((RttVarianceUpdate) other).fieldValues());
        }

        private Object[] fieldValues() {
            return new Object[]{rttDeviation};
        }

        /**
         * Adding 2 before dividing rounds to nearest: variance 20 and deviation 10 give (60 + 10 +
         * 2) / 4 = 18, where the exact value is 17.5.
         */
        @Override
        public int applyAsInt(final int operand) {
            // rounded int division / 4
            return (((3 * operand) + this.rttDeviation) + 2) / 4;
        }

        @Override
        public final boolean equals(final Object other) {
            return fieldsEqual(other);
        }

        @Override
        public final int hashCode() {
            return ValueHash.hash(RttVarianceUpdate.class, fieldValues());
        }

        @Override
        public final String toString() {
            return Strings.describe(fieldValues(), RttVarianceUpdate.class, "h");
        }

    }

    private static final class SmoothedRttUpdate extends RecordBase implements IntUnaryOperator {

        private final int rttSample;

        private SmoothedRttUpdate(final int rttSample) {
            this.rttSample = rttSample;
        }

        private boolean fieldsEqual(final Object other) {
            if (other == null) {
                return false;
            }
            if (SmoothedRttUpdate.class != other.getClass()) {
                return false;
            }
            return Arrays.equals(fieldValues(), ((SmoothedRttUpdate) other).fieldValues());
        }

        private Object[] fieldValues() {
            return new Object[]{rttSample};
        }

        /**
         * Adding 4 rounds to nearest: smoothed 100 and sample 60 give (700 + 60 + 4) / 8 = 95.
         */
        @Override
        public int applyAsInt(final int operand) {
            // rounded int division / 8
            return (((7 * operand) + this.rttSample) + 4) / 8;
        }

        @Override
        public final boolean equals(final Object other) {
            return fieldsEqual(other);
        }

        @Override
        public final int hashCode() {
            return ValueHash.hash(SmoothedRttUpdate.class, fieldValues());
        }

        @Override
        public final String toString() {
            return Strings.describe(fieldValues(), SmoothedRttUpdate.class, "h");
        }

    }

    private static final class SubtractClamped extends RecordBase implements LongUnaryOperator {

        private final long amount;

        private SubtractClamped(final long amount) {
            this.amount = amount;
        }

        private boolean fieldsEqual(final Object other) {
            if (other == null) {
                return false;
            }
            if (SubtractClamped.class != other.getClass()) {
                return false;
            }
            return Arrays.equals(fieldValues(), ((SubtractClamped) other).fieldValues());
        }

        private Object[] fieldValues() {
            return new Object[]{amount};
        }

        @Override
        public long applyAsLong(final long operand) {
            // Removing more than remains leaves 0, never a negative count.
            return Math.max(operand - this.amount, 0L);
        }

        @Override
        public final boolean equals(final Object other) {
            return fieldsEqual(other);
        }

        @Override
        public final int hashCode() {
            return ValueHash.hash(SubtractClamped.class, fieldValues());
        }

        @Override
        public final String toString() {
            return Strings.describe(fieldValues(), SubtractClamped.class, "h");
        }

    }

    private static final class WindowGrowth extends RecordBase implements LongUnaryOperator {

        private final Ticket sentPacket;

        private final long ssthreshold;

        private WindowGrowth(final Ticket sentPacket, final long ssthreshold) {
            this.sentPacket = sentPacket;
            this.ssthreshold = ssthreshold;
        }

        private boolean fieldsEqual(final Object other) {
            if (other == null) {
                return false;
            }
            if (WindowGrowth.class != other.getClass()) {
                return false;
            }
            return Arrays.equals(fieldValues(), ((WindowGrowth) other).fieldValues());
        }

        private Object[] fieldValues() {
            return new Object[]{sentPacket, ssthreshold};
        }

        @Override
        public long applyAsLong(final long operand) {
            // Below ssthreshold adds the whole slot; at or above adds slot × 1200 / window.
            // Example: window 24_000 and slot 1_200 grow by 60. The divisor is never zero, since
            // the window starts at 12_000 and never drops below 2400.
            return operand + (operand < this.ssthreshold ? this.sentPacket.getSlot() :
                    ((this.sentPacket.getSlot() * 1200L)
                            / operand));
        }

        @Override
        public final boolean equals(final Object other) {
            return fieldsEqual(other);
        }

        @Override
        public final int hashCode() {
            return ValueHash.hash(WindowGrowth.class, fieldValues());
        }

        @Override
        public final String toString() {
            return Strings.describe(fieldValues(), WindowGrowth.class, "h;i");
        }

    }

}
