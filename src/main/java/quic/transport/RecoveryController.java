/*
 * Tracks loss recovery for a connection that has three packet-number spaces. Each space has a
 * frame writer, loss detector, received-packet tracker, ack scheduler, abandonment flag and crypto
 * buffer, all reached through Origin.ordinal(). Each ack-eliciting packet that is sent becomes a
 * Ticket, which adds to bytesInFlight and goes to its space's ack scheduler. onPacketAcked and
 * onPacketLost later take that size back off and grow or halve the one shared congestion window.
 * updateRtt folds each sample into the smoothed RTT and variance that feed getPtoTimeoutMs;
 * initCryptoBuffers must run before the crypto buffers are used.
 */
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

    /**
     * One outgoing frame queue per space: sendFrame enqueues, removeSentFrame removes, and
     * discardSpace and resetSendState clear it.
     */
    private final FrameWriter[] frameWriters;

    private final LossDetector[] lossDetectors;

    /**
     * Per-space record of received packet numbers; onAckFrame evicts from it and discardSpace
     * resets it.
     */
    private final IdWindow[] receivedPacketTrackers;

    /**
     * Set to true by discardSpace and never set back to false in this class.
     */
    private final AtomicBoolean[] spaceAbandoned;

    private final CryptoDataBuffer[] cryptoBuffers;

    /**
     * Last sample after ack-delay adjustment; stays 0 until updateRtt accepts its first sample.
     */
    private final AtomicInteger latestRtt;

    /**
     * -1 means no sample yet, and getSmoothedRtt then answers initialRtt instead.
     */
    private final AtomicInteger smoothedRtt;

    /**
     * -1 until the first sample; getRttVariance then answers initialRtt / 4.
     */
    private final AtomicInteger rttVariance;

    /**
     * Starts at Integer.MAX_VALUE, so the first accepted sample always replaces it.
     */
    private final AtomicInteger minRtt;

    /**
     * Sum of the sizes of ack-eliciting tickets added to flight and not yet acked or lost;
     * SubtractClamped keeps it from going below 0.
     */
    private final AtomicLong bytesInFlight;

    /**
     * Running total fed by addDataSent and read by getConnectionSent; nothing in this class lowers
     * it.
     */
    private final AtomicLong dataSent;

    /**
     * Shared by all spaces; starts at 12_000, grows in onPacketAcked and halves in onPacketLost,
     * never below 2400.
     */
    private final AtomicLong congestionWindow;

    private final HalfWindowFloor windowReducer;

    /**
     * Stands in for smoothedRtt and rttVariance until the first sample arrives.
     */
    private final int initialRtt;

    private final AckScheduler[] ackSchedulers;

    /**
     * Caps the ack delay subtracted in updateRtt and is added in full to the probe timeout; starts
     * at 26.
     */
    protected volatile int maxAckDelay;


    /**
     * Connection-wide data limit, replaced whole by setPeerLimits or setConnectionLimit.
     */
    private volatile long connectionLimit;

    // the peer's initial data limits of a stream, by its type
    private volatile long peerMaxStreamDataBidiLocal;
    private volatile long peerMaxStreamDataBidiRemote;
    private volatile long peerMaxStreamDataUni;

    // congestion window after the last loss
    private volatile long ssthreshold;

    // timestamp in ms when last recovery began
    private volatile long recoveryStartTime;

    protected RecoveryController(final int version, final int initialRtt) {
        super(version);
        this.frameWriters = new FrameWriter[3];
        this.lossDetectors = new LossDetector[3];
        this.receivedPacketTrackers = new IdWindow[3];
        this.latestRtt = new AtomicInteger(0);
        this.smoothedRtt = new AtomicInteger(-1);
        this.rttVariance = new AtomicInteger(-1);
        this.minRtt = new AtomicInteger(Integer.MAX_VALUE);
        this.spaceAbandoned = new AtomicBoolean[3];
        this.cryptoBuffers = new CryptoDataBuffer[3];
        this.bytesInFlight = new AtomicLong(0);
        this.congestionWindow = new AtomicLong(12_000);
        this.dataSent = new AtomicLong(0);
        this.windowReducer = new HalfWindowFloor();
        this.ackSchedulers = new AckScheduler[3];
        this.maxAckDelay = 26;
        this.connectionLimit = 0;
        this.peerMaxStreamDataBidiLocal = 0;
        this.peerMaxStreamDataBidiRemote = 0;
        this.peerMaxStreamDataUni = 0;
        // With no threshold yet, WindowGrowth adds a packet's full size per ack until the first loss sets
        // one.
        this.ssthreshold = Long.MAX_VALUE;
        // Starting at 0 lets the first lost packet with a positive send time open a recovery period.
        this.recoveryStartTime = 0;
        this.initialRtt = initialRtt;

        // The writers and trackers are filled before the loss detector loop because each
        // LossDetector is handed its space's instances; running that loop first would hand it
        // nulls.
        for (Origin kind : Origin.values()) {
            this.frameWriters[kind.ordinal()] = new FrameWriter();
        }
        for (Origin kind : Origin.values()) {
            this.receivedPacketTrackers[kind.ordinal()] = new IdWindow();
        }
        this.spaceAbandoned[Origin.Initial.ordinal()] = new AtomicBoolean(false);
        this.spaceAbandoned[Origin.Handshake.ordinal()] = new AtomicBoolean(false);
        this.spaceAbandoned[Origin.App.ordinal()] = new AtomicBoolean(false);
        for (Origin kind : Origin.values()) {
            final int pnSpaceIndex = kind.ordinal();
            this.lossDetectors[pnSpaceIndex] = new LossDetector(version, kind,
                    this.frameWriters[pnSpaceIndex], this.receivedPacketTrackers[pnSpaceIndex]);
        }
        // Crypto buffers are not built here; they wait for initCryptoBuffers, which needs a
        // TlsEngine.
        for (Origin kind : Origin.values()) {
            this.ackSchedulers[kind.ordinal()] = new AckScheduler(this);
        }
    }

    /**
     * Before any sample this returns a quarter of initialRtt by integer division; for example, 100
     * gives 25.
     */
    final int getRttVariance() {
        final int rttV = this.rttVariance.get();
        if (rttV == -1) {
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

    final void setPeerLimits(final long maxData, final long maxStreamDataBidiLocal, final long maxStreamDataBidiRemote,
                             final long maxStreamDataUni) {
        peerMaxStreamDataBidiLocal = maxStreamDataBidiLocal;
        peerMaxStreamDataBidiRemote = maxStreamDataBidiRemote;
        peerMaxStreamDataUni = maxStreamDataUni;
        this.connectionLimit = maxData;
    }

    /**
     * cryptoBuffers stay null until this runs; before that getCryptoBuffer returns null and
     * discardAllSpaces throws NullPointerException.
     */
    protected void initCryptoBuffers(final TlsEngine engine) {
        // Each buffer gets its space's frame writer, the same one that sendFrame fills and
        // discardSpace clears.
        for (final Origin pnSpace : Origin.values()) {
            this.cryptoBuffers[pnSpace.ordinal()] = new CryptoDataBuffer(version, pnSpace, engine,
                    this.frameWriters[pnSpace.ordinal()]);
        }
    }

    final void sendFrame(final Origin space, final QuicFrame frame) {
        getFrameWriter(space).enqueue(frame);
    }

    final boolean isSpaceAbandoned(final Origin space) {
        return spaceAbandoned[space.ordinal()].get();
    }

    /**
     * Asks each space's scheduler in Origin order to check its probe timeout.
     */
    void checkProbeTimeouts() {
        for (final Origin space : Origin.values()) {
            this.ackSchedulers[space.ordinal()].checkProbeTimeout();
        }
    }

    final long getConnectionLimit() {
        return this.connectionLimit;
    }

    final void setConnectionLimit(final long connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    final long getConnectionSent() {
        return this.dataSent.get();
    }

    LossDetector getLossDetector(final Origin pnSpace) {
        return this.lossDetectors[pnSpace.ordinal()];
    }

    /**
     * Packets that don't elicit acks never enter bytesInFlight and are not scheduled, so they
     * never shrink getAvailableWindow.
     */
    final void onPacketSent(final QuicPacket packet, final long timeSent, final int packetSize) {
        if (QuicPacket.isAckEliciting(packet)) {
            final Ticket transmitAttempt = new Ticket(packet, timeSent, packetSize);
            addToFlight(transmitAttempt);
            this.ackSchedulers[packet.getPacketSpace().ordinal()].schedule(transmitAttempt);
        }

    }

    /**
     * The frame first evicts entries from this space's received tracker, then goes with its
     * receive time to the space's scheduler.
     */
    final void onAckFrame(final Frames.AckFrame ackFrame, final Origin ackSpace, final long receiveTime) {
        getReceivedPacketTracker(ackSpace).evict(ackFrame);
        this.ackSchedulers[ackSpace.ordinal()].onAckFrame(ackFrame, receiveTime);
    }

    /**
     * The window test reads bytesInFlight after this subtraction. ssthreshold is read once and
     * passed into WindowGrowth, so the growth step uses one fixed value even if updateAndGet
     * applies the function more than once.
     */
    final void onPacketAcked(final Ticket transmitAttempt) {
        this.bytesInFlight.updateAndGet(new SubtractClamped(transmitAttempt.getSize()));
        // Grows only while the window is still fully used and the packet was sent after the
        // current recovery start.
        if (bytesInFlight.get() >= congestionWindow.get() && transmitAttempt.getTimeSent() > this.recoveryStartTime) {
            this.congestionWindow.updateAndGet(new WindowGrowth(transmitAttempt, this.ssthreshold));
        }
    }

    final void addToFlight(final Ticket transmitAttempt) {
        this.bytesInFlight.addAndGet(transmitAttempt.getSize());
    }

    /**
     * recoveryStartTime comes from System.currentTimeMillis, so the comparison only means
     * something if ticket send times use the same millisecond clock.
     */
    final void onPacketLost(final Ticket transmitAttempt) {
        removeFromFlight(transmitAttempt);
        // Only a packet sent after recoveryStartTime opens a new recovery period, so
        // losses from before it shrink the window once. Example: 12_000 becomes 6_000 and
        // ssthreshold 6_000.
        if (transmitAttempt.getTimeSent() > this.recoveryStartTime) {
            this.recoveryStartTime = System.currentTimeMillis();
            // The new threshold is the reduced window that updateAndGet returns, so both hold the
            // same value afterwards.
            this.ssthreshold = this.congestionWindow.updateAndGet(this.windowReducer);
        }
    }

    final long getAvailableWindow() {
        // Clamped at 0: with a window of 12_000 and 13_000 bytes in flight, it returns 0, not
        // -1_000.
        return Math.max(this.congestionWindow.get() - this.bytesInFlight.get(), 0L);
    }

    final FrameWriter getFrameWriter(final Origin space) {
        return this.frameWriters[space.ordinal()];
    }

    final void resetAckSchedulers() {
        for (final AckScheduler ackSched : this.ackSchedulers) {
            ackSched.reset();
        }
    }

    final IdWindow getReceivedPacketTracker(final Origin space) {
        return this.receivedPacketTrackers[space.ordinal()];
    }

    final void addDataSent(final long bytes) {
        this.dataSent.getAndAdd(bytes);
    }

    final void removeSentFrame(final Origin space, final QuicFrame frame) {
        getFrameWriter(space).remove(frame);
    }

    /**
     * Folds one sample, taken from a send time and an ack time, into minRtt, latestRtt,
     * smoothedRtt and rttVariance.
     */
    final void updateRtt(final long ackReceived, final long timeSent, final int ackDelayMillis) {
        // A sample whose ack came before its send is logged and dropped, leaving every estimate
        // unchanged.
        if (ackReceived < timeSent) {
            CodecUtils.info("Receiving negative rtt estimate: sent=" + timeSent + ", received=" + ackReceived);
            return;
        }
        // The reported delay is capped at maxAckDelay: a reported 30 with maxAckDelay 26 uses 26.
        final int selectedAckDelay = ackDelayMillis > this.maxAckDelay ? this.maxAckDelay : ackDelayMillis;
        final int rtt = (int) (ackReceived - timeSent);
        // minRtt takes the raw sample, before any ack-delay adjustment.
        if (rtt < minRtt.get()) {
            this.minRtt.set(rtt);
        }
        // The delay is subtracted only if the result stays at or above minRtt. Example: rtt 100,
        // minRtt 60 and delay 26 give 74; with minRtt 80 it stays 100. On the very first sample
        // minRtt equals rtt, so a positive delay is never subtracted then.
        final int adjustedMsRtt = (rtt >= minRtt.get() + selectedAckDelay) ? (rtt - selectedAckDelay) : rtt;
        this.latestRtt.set(adjustedMsRtt);
        // First sample: an adjusted 74 sets smoothedRtt to 74 and rttVariance to 37.
        if (this.smoothedRtt.get() == -1) {
            this.smoothedRtt.set(adjustedMsRtt);
            this.rttVariance.set( adjustedMsRtt / 2);
        } else {
            // The deviation is measured against smoothedRtt before that value takes in this
            // sample; smoothed 100 and sample 120 give 20.
            final int deviation = Math.abs(this.smoothedRtt.get() - adjustedMsRtt);
            this.rttVariance.updateAndGet(new RttVarianceUpdate(deviation));
            this.smoothedRtt.updateAndGet(new SmoothedRttUpdate(adjustedMsRtt));
        }
    }

    /**
     * flush() runs after every space is discarded and before the crypto buffers are cleared.
     */
    void discardAllSpaces() {
        for (final Origin space : Origin.values()) {
            discardSpace(space);
        }
        flush();
        // Crypto buffers are cleared only here and not in discardSpace, so discarding a single
        // space keeps its crypto buffer.
        for (Origin kind : Origin.values()) {
            this.cryptoBuffers[kind.ordinal()].clear();
        }
    }

    /**
     * Clears every space's queued frames and resets the schedulers, but leaves received trackers,
     * abandonment flags, RTT and congestion state unchanged.
     */
    final void resetSendState() {
        for (final FrameWriter writer : this.frameWriters) {
            writer.clear();
        }
        resetAckSchedulers();
    }

    /**
     * Unidirectional streams are checked first, so a unidirectional stream that is also local gets
     * the uni limit; a stream that is none of the three throws.
     */
    final long getStreamLimit(final Http2Stream stream) {
        if (stream.isUnidirectional()) {
            return this.peerMaxStreamDataUni;
        } else if (stream.isLocal()) {
            return this.peerMaxStreamDataBidiRemote;
        } else if (stream.isRemote()) {
            return this.peerMaxStreamDataBidiLocal;
        }
        throw new IllegalStateException();
    }

    /**
     * Marks the space abandoned, then drops its queued frames, scheduler state and received-packet
     * record; its loss detector and crypto buffer are left as they are.
     */
    final void discardSpace(final Origin space) {
        this.spaceAbandoned[space.ordinal()].set(true);
        this.frameWriters[space.ordinal()].clear();
        this.ackSchedulers[space.ordinal()].reset();
        getReceivedPacketTracker(space).reset();
    }

    final void removeFromFlight(final Ticket packet) {
        this.bytesInFlight.updateAndGet(new SubtractClamped(packet.getSize()));
    }

    final CryptoDataBuffer getCryptoBuffer(final Origin space) {
        return this.cryptoBuffers[space.ordinal()];
    }

    final long getPeerMaxStreamDataBidiRemote() {
        return this.peerMaxStreamDataBidiRemote;
    }

    final int getLatestRtt() {
        return this.latestRtt.get();
    }

    final int getPtoTimeoutMs() {
        // Example before any sample, with initialRtt 100: 100 + 25 × 4 + 26 = 226.
        return getSmoothedRtt() + (getRttVariance() * 4) + this.maxAckDelay;
    }

    /**
     * Halves the window with a floor of 2400: 12_000 gives 6_000, and 4_000 gives 2_400 rather
     * than 2_000. It has no fields, so one instance serves every loss.
     */
    private static class HalfWindowFloor implements LongUnaryOperator {

        @Override
        public long applyAsLong(final long size) {
            final long reduced = size / 2;
            if (reduced < 2400) {
                return 2400;
            } else {
                return reduced;
            }
        }

    }

    /**
     * Variance step for updateAndGet: keeps three quarters of the old variance and adds a quarter
     * of the deviation it holds, so the function depends on nothing outside itself.
     */
    private static final class RttVarianceUpdate extends RecordBase implements IntUnaryOperator {

        private final int rttDeviation;

        private RttVarianceUpdate(final int rttDeviation) {
            this.rttDeviation = rttDeviation;
        }

        /**
         * Equality needs exactly this class and equal fieldValues arrays; hashCode and toString
         * use the same array, so the three stay in step.
         */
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
         * Example: variance 10 and deviation 6 give (30 + 6 + 2) / 4 = 9.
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
            return Strings.describe(fieldValues(), RttVarianceUpdate.class, "rttDeviation");
        }

    }

    /**
     * Smoothing step for updateAndGet: seven eighths of the old value plus one eighth of the held
     * sample.
     */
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
         * Example: smoothed 100 and sample 120 give (700 + 120 + 4) / 8 = 103.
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
            return Strings.describe(fieldValues(), SmoothedRttUpdate.class, "rttSample");
        }

    }

    /**
     * Subtraction floored at 0, used both on ack and on loss: 1_000 minus 1_500 gives 0.
     */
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
            return Strings.describe(fieldValues(), SubtractClamped.class, "amount");
        }

    }

    /**
     * Growth step built for each ack, holding the acked ticket and the ssthreshold read when the
     * ack was handled.
     */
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

        /**
         * Equality includes the Ticket, so it rests on Ticket's own equals.
         */
        private Object[] fieldValues() {
            return new Object[]{sentPacket, ssthreshold};
        }

        @Override
        public long applyAsLong(final long operand) {
            // Below ssthreshold adds the whole size; at or above adds size × 1200 / window.
            // Example: window 24_000 and size 1_200 grow by 60. The divisor is never zero, since
            // the window starts at 12_000 and never drops below 2400.
            return operand + (operand < this.ssthreshold ? this.sentPacket.getSize() :
                    ((this.sentPacket.getSize() * 1200L)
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
            return Strings.describe(fieldValues(), WindowGrowth.class, "sentPacket;ssthreshold");
        }

    }

}
