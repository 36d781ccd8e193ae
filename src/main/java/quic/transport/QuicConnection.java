package quic.transport;

import tech.kwik.agent15.TlsProtocolException;
import tls.UnsupportedLevelException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import net.p2p.CodecUtils;
import net.p2p.PeerId;

public abstract class QuicConnection extends AbstractStreamManager {

    public static enum ConnectionState {
        Created, Handshaking, Connected, Closing, Draining, Closed, Failed;

        /** True when the connection is shutting down (Closing or Draining). */
        boolean isClosingOrDraining() {
            return this == Closing || this == Draining;
        }

        /** True only in the Closing state. */
        boolean isClosing() {
            return this == Closing;
        }

        /** True when the handshake is complete and the connection is usable. */
        boolean isEstablished() {
            return this == Connected;
        }
    }

    /** Current encryption level. */
    protected final AtomicReference<Origin> currentLevel = new AtomicReference<>(Origin.Initial);
    // The largest value received per level.
    // Zero means nothing received at that level yet.
    private final long[] largestPacketNumbers = new long[3];
 
    /** ACK delay exponent applied when parsing ACK frames (default 8). */
    protected final AtomicReference<Integer> ackDelayExponent = new AtomicReference<>(8);

    private final AtomicLong idleTimeoutMs = new AtomicLong(30_000);
    /** Timestamp of the last activity — reset by touchActivity() and on sending ack-eliciting packets. */
    private final AtomicLong lastActivityMs = new AtomicLong(-1);
    /** Keep-alive flag: true → send a PING every 5 seconds. */
    private final AtomicBoolean keepAliveEnabled   = new AtomicBoolean(false);
    private final AtomicLong lastKeepAliveMs      = new AtomicLong(-1);
    /** True once the idle timer has been armed. */
    private final AtomicBoolean idleTimerArmed = new AtomicBoolean(false);
    /** Number of consecutive waits of the sender loop that ended without a signal. */
    private final AtomicInteger idleBackoff = new AtomicInteger(0);
    /** Lock and condition used to wake the sender loop. */
    private final ReentrantLock sendLock = new ReentrantLock();
    private final Condition sendCondition = sendLock.newCondition();
    private final AtomicBoolean handshakeDoneFlag = new AtomicBoolean(false);
    private volatile boolean stopped = false;
    /** Current lifecycle state of this connection. */
    private volatile ConnectionState connectionState = ConnectionState.Created;
    /** Used to defer replies to packets received while closing. */
    private final ArrivalGate dispatcher = new ArrivalGate();
      
    private long receiveLimit = 768 * 1024;
    private long advertisedReceiveLimit = receiveLimit;
    private final long receiveLimitStep = receiveLimit / 10;
    protected final DatagramSocket socket;           // UDP socket used for sending
    /** Remote endpoint (IP + port) used as the destination for all outgoing datagrams. */
    private final InetSocketAddress remoteAddress;
    private final Thread senderThread;

    protected QuicConnection(int streamDataLimit, int connectionDataLimit, DatagramSocket socket, InetSocketAddress remoteAddress) {
        super(streamDataLimit, connectionDataLimit);
        this.socket = socket;
        this.remoteAddress = remoteAddress;
        senderThread = new Thread(() -> runSenderLoop(), "sender-loop");
        senderThread.setDaemon(true);
    }

    /** Hand a reply task for the given level to the dispatcher. */
    private void runLater(Origin origin) {
        dispatcher.arrive(() -> sendPendingFrames(origin));
    }

    private void sendKeepAliveIfIdle() {
        if (keepAliveEnabled.get() && System.currentTimeMillis() > lastKeepAliveMs.get() + 5000L) {
            // Queue a PING to generate outbound activity.
            sendFrame(Origin.App, QuicFrame.pingFrame);
            lastKeepAliveMs.set(System.currentTimeMillis());
        }
    }

    /** Answer a packet received while closing with another CONNECTION_CLOSE frame. */
    private void sendPendingFrames(Origin origin) {
        sendFrame(origin, QuicFrame.createCloseNoError());
    }

    /** Record the current time as the last activity timestamp if the idle timer is armed. */
    private void touchActivity() {
        if (idleTimerArmed.get()) {
            lastActivityMs.set(System.currentTimeMillis());
        }
    }

    /** Refresh the idle timer when an ack-eliciting packet has been sent. */
    private void refreshActivityOnAck(QuicPacket packet, long timestampMs) {
        if (idleTimerArmed.get() && QuicPacket.isAckEliciting(packet)) {
            lastActivityMs.set(timestampMs);
        }
    }

    /**
     * Handle a CONNECTION_CLOSE frame: log it if it carries an error, answer
     * with a CONNECTION_CLOSE frame and enter the draining state.
     */
    private void handleConnectionClose(Frames.ConnectionCloseFrame cc, Origin origin) {
        if (!connectionState.isClosingOrDraining()) {
            if (cc.isError()) {
                CodecUtils.info("Connection closed with " + describeClose(cc));
            }
            resetSendState();
            sendFrame(origin, QuicFrame.createCloseNoError());
            enterDraining();
        }
    }

    /**
     * Convert a Throwable into a TransportError for CONNECTION_CLOSE.
     * Maps TlsProtocolException to CRYPTO_ERROR, preserves a TransportError cause,
     * and defaults to INTERNAL_ERROR for other exceptions.
     */
    private static TransportError toCloseError(Throwable t) {
        if (t instanceof TlsProtocolException) {
            return new TransportError(TransportError.TransportErrorCode.CRYPTO_ERROR);
        }
        if (t.getCause() instanceof TransportError) {
            return (TransportError) t.getCause();
        }
        return new TransportError(TransportError.TransportErrorCode.INTERNAL_ERROR);
    }

    private void runSenderLoop() {
        try {
            while (!stopped) {
                flushStreams();
                // Build packets and send them
                flushAll();
                // Keep-alive: PING every 5 seconds while enabled
                sendKeepAliveIfIdle();
                // Idle timeout: silently close when no traffic for too long
                checkIdleTimeout();
                // Wait for a signal or until the backoff delay expires
                sendLock.lock();
                try {
                    int timeout = Math.min((idleBackoff.get() + 1) * 26, 5000);
                    if (!sendCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                        idleBackoff.incrementAndGet();
                    }
                } finally {
                    sendLock.unlock();
                }
            }
        } catch (Throwable t) {
            if (!stopped) {
                onFatalError(t);
            }
        }
    }

    /** Schedule finishClose after a delay (for Closing/Draining states). */
    private void scheduleTermination(int delayMs) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(this::finishClose, delayMs, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    /** Send all packets produced by collectOutgoingPackets(). */
    private void sendPackets(List<QuicPacket> packets) throws IOException {
        for (QuicPacket packet : packets) {
            Metadata levelState = getMetadata(packet.getLevel());
            if (levelState == null) {
                continue;
            }
            byte[] datagram = packet.serialize(levelState);
            DatagramPacket dp = new DatagramPacket(datagram, datagram.length,
                    remoteAddress.getAddress(), remoteAddress.getPort());
            long nowMs = System.currentTimeMillis();
            socket.send(dp);
            idleBackoff.set(0);
            onPacketSent(packet, nowMs, datagram.length);
            refreshActivityOnAck(packet, nowMs);
        }
    }

    /** Repeatedly build and send packets until no more packets are produced. */
    private void flushAll() throws IOException {
        while (true) {
            List<QuicPacket> packets = collectOutgoingPackets();
            if (packets.isEmpty()) {
                break;
            }
            sendPackets(packets);
        }
    }

    /** Arm the idle timer with the given timeout, at least three times the PTO. */
    private void armIdleTimer(long idleTimeoutMs) {
        if (!idleTimerArmed.getAndSet(true)) {
            lastActivityMs.set(System.currentTimeMillis());
            final long ptoMs = getPtoTimeoutMs();
            this.idleTimeoutMs.set(Math.max(idleTimeoutMs, ptoMs * 3));
        }
    }

    /**
     * If the received packet carries metadata, apply it and store a
     * snapshot of the level state for the packet's level.
     */
    private void acknowledgePacket(Origin origin, Packet packet) {
        if (packet.hasMeta()) {
            applyMeta(origin, packet.getMeta());
            Metadata state = getMetadata(origin);
            storeSnapshot(origin, Metadata.snapshot(getVersion(), state));
        }
    }

    /** Remember the largest value seen for this level. */
    private void updateLargestReceived(Origin origin, Packet packet) {
        if (packet.getPacketNumber() > largestPacketNumbers[origin.ordinal()]) {
            largestPacketNumbers[origin.ordinal()] = packet.getPacketNumber();
        }
    }

    private List<QuicPacket> collectOutgoingPackets() {
        Number nextPn = getNextPacketNumber();
        Number largestAcked = getLargestAckedPacket();
        int ackFrameBudget = VarInt.encodedLength(largestAcked) + 19;
        // Coalesced packets: fill a datagram of at most 1232 bytes with packets from all levels,
        // bounded by the available window.
        int remainingCapacity = Integer.min((int) getAvailableWindow(), 1232);
        List<QuicPacket> packets = new ArrayList<>();
        int usedSize = 0;
        for (Origin origin : Origin.values()) {
            if (isSpaceAbandoned(origin)) continue;
            QuicPacket packet = getLossDetector(origin).buildPacket(
                    remainingCapacity, 1232 - usedSize, nextPn, largestAcked);
            if (packet != null) {
                packets.add(packet);
                int packetSize = packet.getLength();
                usedSize += packetSize;
                remainingCapacity -= packetSize;
            }
            // Stop once neither the window nor the datagram has room for another packet.
            if (remainingCapacity < ackFrameBudget && (1232 - usedSize) < ackFrameBudget) {
                break;
            }
        }
        return packets;
    }

    /** Close silently after the idle timeout expires without any traffic. */
    private void checkIdleTimeout() {
        if (idleTimerArmed.get() && System.currentTimeMillis() - lastActivityMs.get() > idleTimeoutMs.get()) {
            idleTimerArmed.set(false);
            CodecUtils.debug("Idle timeout: silently closing connection " + remoteAddress);
            resetSendState();
            finishClose();
        }
    }

    private static String describeClose(Frames.ConnectionCloseFrame cc) {
        if (cc.isTransportError()) {
            if (cc.isCryptoError()) {
                return "TLS error " + cc.getTlsErrorCode()
                        + (cc.hasReason() ? ": " + cc.getReason() : "");
            }
            return "transport error " + cc.getErrorCode()
                    + (cc.hasReason() ? ": " + cc.getReason() : "");
        }
        if (cc.isApplicationError()) {
            return "application protocol error " + cc.getErrorCode()
                    + (cc.hasReason() ? ": " + cc.getReason() : "");
        }
        return "";
    }

    private void enterDraining() {
        this.setState(ConnectionState.Draining);
        scheduleTermination(getPtoTimeoutMs());
    }

    /** Wake the sender loop. */
    final void signalSender() {
        if (sendLock.tryLock()) {
            try {
                sendCondition.signal();
            } finally {
                sendLock.unlock();
            }
        }
    }

    /** Send CONNECTION_CLOSE, enter Closing, and schedule termination. */
    protected final void closeImmediately(Origin origin, TransportError error) {
        if (this.connectionState.isClosingOrDraining()) {
            CodecUtils.info("Immediate close ignored because already closing");
            return;
        }
        this.clearKeepAlive();
        resetSendState();
        sendFrame(origin, QuicFrame.createConnectionClose(error));
        signalSender();
        setState(ConnectionState.Closing);
        // At every level the sender loop needs time to send the CONNECTION_CLOSE before the
        // state is discarded.
        scheduleTermination(getPtoTimeoutMs());
    }

    public boolean isConnected() {
        return connectionState.isEstablished();
    }
 
    /** True once the handshake has been completed. */
    public boolean isHandshakeDone() {
        return handshakeDoneFlag.get();
    }

    /** Mark the handshake as completed. */
    public void setHandshakeDone() {
        handshakeDoneFlag.set(true);
    }

    protected final void parsePacket(ByteBuffer packetQueue, long timestamp) {
        if (packetQueue.remaining() < 2) {
            return;
        }
        int offset = packetQueue.position();
        byte firstByte = packetQueue.get();
        Origin origin = PacketDecoder.decodeLevel(firstByte, version, packetQueue);
        if (origin == null) {
            return;
        }
        Number length = PacketDecoder.readLength(origin, packetQueue);
        if (length == null) {
            return;
        }
        processPacket(origin, length, firstByte, offset, packetQueue, timestamp);
    }

    /**
     * Decode and decrypt a packet.
     * Returns the decoded packet, or null if the packet is to be ignored or could
     * not be decoded. Throws if no level state is available for the level.
     */
    protected Packet decryptPacket(Origin origin, Number length, byte firstByte,
                                   int packetOffset, ByteBuffer inputBuffer)
            throws TlsProtocolException, IOException {
        if (PacketDecoder.hasInvalidFlags(firstByte)) {
            return null;
        }
        if (isSpaceAbandoned(origin)) {
            return null;
        }
        Metadata levelState = findMetadata(origin);
        if (levelState == null) {
            throw new UnsupportedLevelException(origin.name());
        }
        long largestPn = largestPacketNumbers[origin.ordinal()];
        Packet packet = switch (origin) {
            case Initial -> PacketDecoder.decodeInitial(inputBuffer, length, firstByte, packetOffset, version, levelState, largestPn);
            case Handshake -> PacketDecoder.decodeHandshake(inputBuffer, length, firstByte, packetOffset, version, levelState, largestPn);
            case App -> PacketDecoder.decodeOneRtt(inputBuffer, length, firstByte, packetOffset, version, levelState, largestPn);
        };
        if (packet == null) {
            return null;
        }
        trackReceivedPacket(packet);
        return packet;
    }

    /**
     * Decrypt the packet and handle its frames, then continue with any
     * coalesced packet that follows in the same buffer.
     */
    final void processPacket(Origin origin, Number length, byte firstByte, int packetOffset, ByteBuffer peerBuffer, long timestamp) {
        try {
            Packet packet = decryptPacket(origin, length, firstByte, packetOffset, peerBuffer);
            if (packet == null) {
                return;
            }
            handleDecryptedPacket(packet, timestamp);
            parsePacket(peerBuffer, timestamp);
        } catch (Throwable t) {
            CodecUtils.onError(t);
            parsePacket(peerBuffer, timestamp);
        }
    }

    /** Pass an inbound CRYPTO frame to the crypto buffer of its level. */
    final void handleCryptoFrame(Frames.CryptoFrame frame, Origin origin) {
        try {
            getCryptoBuffer(origin).onCryptoFrame(frame);
        } catch (Throwable e) {
            closeImmediately(origin, toCloseError(e));
        }
    }

    // --- Frame handling ---------------------------------------------------
    // Frame handlers called from parseFrames().

    /** Handle a HANDSHAKE_DONE frame (type 0x1e). */
    abstract void handleHandshakeDone(Frames.NewTokenFrame nt);

    final void handleMaxStreamData(Frames.ResetStreamFrame rs) {
        try {
            onMaxStreamData(rs);
        } catch (TransportError te) {
            closeImmediately(Origin.App, te);
        }
    }

    /** Handle a NEW_CONNECTION_ID frame (type 0x18). */
    abstract void handleNewConnectionId(Frames.ConnectionIdFrame frame);

    /** Reply to a PATH_CHALLENGE with a matching PATH_RESPONSE. */
    final void handlePathChallenge(Frames.PathChallengeFrame frame) {
        sendFrame(Origin.App, QuicFrame.createPathResponseFrame(frame.getData()));
    }

    /** Handle a RETIRE_CONNECTION_ID frame (type 0x19) sent to the given connection id. */
    abstract void handleRetireConnectionId(Frames.NewConnectionIdFrame frame, Number destination);

    /** Handle a STREAM frame. */
    final void handleStreamFrame(Frames.DataFrame df) {
        try {
            onStreamFrame(this, df);
        } catch (TransportError te) {
            closeImmediately(Origin.App, te);
        }
    }

    /**
     * Process all frames in a decrypted packet.
     * Returns true if the packet was ack-eliciting.
     */
    abstract boolean processPayload(Packet packet, long timestamp) throws IOException;

    // -------------------------------------------------------------------------
    // Frame decoding
    //
    // Dispatches every frame in a decrypted payload to its handler.
    // Returns true if the packet contained at least one ack-eliciting frame.
    // -------------------------------------------------------------------------
    protected boolean parseFrames(Packet packet, long timestamp) throws IOException {
        ByteBuffer payload = ByteBuffer.wrap(packet.getPayload());
        boolean ackEliciting = false;
        while (payload.remaining() > 0) {
            byte type = payload.get();
            switch (type) {
                case 0x00:  // PADDING
                    Frames.parsePadding(payload);
                    continue; // PADDING is not ack-eliciting
                case 0x01:  // PING
                    // No payload; ack-eliciting regardless.
                    break;
                case 0x02: // ACK
                case 0x03: // ACK_ECN
                    onAckFrame(Frames.parseAckFrame(type, payload, ackDelayExponent.get()), packet.getKind(), timestamp);
                    // ACK alone does not ack-elicit; no flag set
                    continue;
                case 0x04: // RESET_STREAM
                    onResetStream(Frames.parseResetStream(payload));
                    break;
                case 0x05: // STOP_SENDING
                    onStopSending(Frames.parseStopSending(payload));
                    break;
                case 0x06: // CRYPTO
                    handleCryptoFrame(Frames.parseCrypto(payload), packet.getKind());
                    break;
                case 0x07: // NEW_TOKEN
                    Frames.parseNewToken(payload);
                    break;
                case 0x10:  // MAX_DATA
                    onMaxData(Frames.parseMaxData(payload));
                    break;
                case 0x11: // MAX_STREAM_DATA
                    handleMaxStreamData(Frames.parseMaxStreamData(payload));
                    break;
                case 0x12: // MAX_STREAMS
                case 0x13:
                    onMaxStreams(Frames.parseMaxStreamsFrame(type, payload));
                    break;
                case 0x14: // DATA_BLOCKED
                    CodecUtils.debug("parseDataBlockedFrame");
                    Frames.parseDataBlocked(payload);
                    break;
                case 0x15: // STREAM_DATA_BLOCKED
                    CodecUtils.debug("parseStreamDataBlockedFrame");
                    Frames.parseStreamDataBlocked(payload);
                    break;
                case 0x16: // STREAMS_BLOCKED
                case 0x17: // STREAMS_BLOCKED
                    CodecUtils.debug("parseStreamDataBlockedFrame");
                    Frames.parseStreamsBlockedFrame(type, payload);
                    break;
                case 0x18: // NEW_CONNECTION_ID
                    handleNewConnectionId(Frames.parseNewConnectionId(payload));
                    break;
                case 0x19: // RETIRE_CONNECTION_ID
                    handleRetireConnectionId(Frames.parseRetireConnectionId(payload), packet.getDestination());
                    break;
                case 0x1a: // PATH_CHALLENGE
                    handlePathChallenge(Frames.parsePathChallenge(payload));
                    break;
                case 0x1b: // PATH_RESPONSE
                    CodecUtils.debug("parsePathResponseFrame");
                    Frames.parsePathResponse(payload);
                    break;
                case 0x1c: // CONNECTION_CLOSE
                case 0x1d: // CONNECTION_CLOSE (application)
                    handleConnectionClose(Frames.parseConnectionClose(type, payload), packet.getKind());
                    // CONNECTION_CLOSE does not ack-elicit
                    continue;
                case 0x1e: // HANDSHAKE_DONE
                    handleHandshakeDone(Frames.parseHandshakeDone());
                    break;
                default:
                    if (type >= 0x08 && type <= 0x0f) {
                        handleStreamFrame(Frames.parseDataFrame(type, payload));
                        break;
                    }
                    throw new IOException("Receipt a frame of unknown type " + type);
            }
            ackEliciting = true;
        }
        return ackEliciting;
    }

    /**
     * Apply a decrypted packet: process its payload and record it for
     * acknowledgement. While closing, answer it with a CONNECTION_CLOSE instead.
     */
    final void handleDecryptedPacket(Packet packet, long timestamp) throws IOException {
        try {
            if (this.connectionState.isClosingOrDraining()) {
                if (this.connectionState.isClosing()) {
                    runLater(packet.getKind());
                }
            } else {
                final Origin origin = packet.getKind();
                boolean ackEliciting = processPayload(packet, timestamp);
                getReceivedPacketTracker(origin).record(origin, ackEliciting, packet.getPacketNumber(), timestamp);
                touchActivity();
            }
        } finally {
            // Wake the sender loop.
            signalSender();
        }
    }
    
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;     
    }
    
    public abstract PeerId getRemotePeerId();

    /**
     * Stop the sender loop.
     * Does <b>not</b> change {@link #connectionState}.
     */
    final void stopSender() {
        this.stopped = true;
        this.senderThread.interrupt();
    }

    final void startSender() {
        this.senderThread.start();
    }
    
    /** Return the current connection state. */
    final ConnectionState getState() {
        return connectionState;
    }

    /** Set the connection state to the given value. */
    final void setState(ConnectionState state) {
        this.connectionState = state;
    }
    
    /** Final cleanup: stop the sender and discard all data structures. */
    void finishClose() {
        stopSender();
        super.discardAllSpaces();
        setState(ConnectionState.Closed);
    }

    /** Raise the receive limit by the bytes consumed and send a new MAX_DATA frame once it has grown by more than the step. */
    final void recordDataConsumed(int bytes) {
        receiveLimit += bytes;
        if (receiveLimit - advertisedReceiveLimit > receiveLimitStep) {
            sendFrame(Origin.App, QuicFrame.createMaxDataFrame(receiveLimit));
            advertisedReceiveLimit = receiveLimit;
        }
    }

    /** Apply a received packet's metadata and update the largest value seen for its level. */
    public final void trackReceivedPacket(Packet packet) {
        Origin origin = packet.getKind();
        acknowledgePacket(origin, packet);
        updateLargestReceived(origin, packet);
    }

    abstract void onFatalError(Throwable t);
 
    abstract Number getLargestAckedPacket();
    
    public final int getVersion() {
        return version;
    }
    
    abstract Number getNextPacketNumber();

    public final void closeNoError() {
        closeImmediately(Origin.App, new TransportError(TransportError.TransportErrorCode.NO_ERROR));
    }

    /**
     * Open a new stream whose data is handled by the given function.
     *
     * @param streamConsumer creates the handler for the stream
     * @param bidirectional  whether the stream is bidirectional
     * @return               the new stream
     */
    public Http2Stream createStream(Function streamConsumer, boolean bidirectional) throws InterruptedException, TimeoutException {
        return openStream(this, bidirectional, streamConsumer);
    }

    /**
     * Arm the idle timer with the smaller non-zero of both timeouts,
     * or without limit if both are zero.
     *
     * @param localIdleMs  our advertised idle timeout (ms)
     * @param remoteIdleMs the peer's advertised idle timeout (ms), or 0 if not set
     */
    final void updateIdleTimeout(long localIdleMs, long remoteIdleMs) {
        long effective = Long.min(localIdleMs, remoteIdleMs);
        if (effective == 0L) {
            effective = Long.max(localIdleMs, remoteIdleMs);
        }
        if (effective != 0L) {
            armIdleTimer(effective);
        } else {
            armIdleTimer(Long.MAX_VALUE);
        }
    }

    public final void clearKeepAlive() {
        this.keepAliveEnabled.set(false);
    }

    /** Enable keep-alive. */
    public final void startKeepAlive() {
        if (keepAliveEnabled.compareAndSet(false, true)) {
            lastKeepAliveMs.set(System.currentTimeMillis());
            idleBackoff.set(0);
        }
    }
}
