/*
 * Runs the client side of a libp2p QUIC connection. open builds the connection, connects the
 * socket, starts a daemon receiver thread that hands each datagram to parsePacket, starts the TLS
 * handshake and the sender, then waits on a latch. agent15 calls back through ClientMessageSender
 * to queue handshake messages in per-level crypto buffers, and through TlsStatusEventHandler to
 * install each level's keys and take the server's transport parameters. handshakeFinished and fail
 * both release the latch after setting failure, so open knows whether to throw. The server is
 * addressed first by a random 8-byte id, which is replaced by the id the server names in its first
 * Initial packet; the client's own ids are 4 bytes.
 */
package quic.transport;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.X509TrustManager;

import net.p2p.PeerId;
import tech.kwik.agent15.NewSessionTicket;
import tech.kwik.agent15.TlsConstants.CipherSuite;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.engine.CertificateWithPrivateKey;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.TlsClientEngine;
import tech.kwik.agent15.engine.TlsClientEngineFactory;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;
import tech.kwik.agent15.handshake.FinishedMessage;

/**
 * The client connection to a libp2p peer over QUIC version 1: it receives the peer's datagrams on
 * its own thread, runs the TLS 1.3 handshake (ALPN "libp2p", client certificate) through agent15,
 * and checks that the server certificate belongs to the expected peer.
 */
public final class OutgoingPacket extends QuicConnection implements ClientMessageSender, TlsStatusEventHandler {

    /**
     * How long open waits for the handshake latch before it closes the connection and throws
     * TimeoutException.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 5_000;
    /**
     * Source of the original destination id, the client's first id and each replacement id.
     */
    private static final Random random = new SecureRandom();

    static {
        // libp2p certificates have an empty issuer and subject, which the JDK's own X.509 parser
        // refuses; agent15 parses certificates with the first X.509 CertificateFactory installed.
        Provider certificates = new Provider("libp2p-x509", "1", "X.509 certificates by BouncyCastle") {
        };
        certificates.put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
        // Position 1 puts this provider ahead of the JDK's for every X.509 CertificateFactory
        // lookup in the JVM; the BouncyCastle class is resolved by name, so it must be on the
        // class path.
        Security.insertProviderAt(certificates, 1);
    }

    /**
     * The peer the server must prove to be: handshakeFinished compares it with the peer id derived
     * from the server's certificate.
     */
    private final PeerId peerId;
    private final Function<Http2Stream, DataHandler> streamFactory;
    /**
     * Sent to the server in the transport parameters extension, and read again for the initial
     * stream window and the local idle timeout.
     */
    private final TransportParameters localParameters;
    /**
     * Each level's Metadata reads the current destination through peerIds::getActiveValue, so a
     * change of active id reaches packets sent after it.
     */
    private final ConnectionIdManager peerIds;
    private final ConnectionIdManager localIds;
    /**
     * Used as the source id at every level and sent as initial_source_connection_id.
     */
    private final Integer sourceId;
    private final TlsClientEngine engine;
    /**
     * One counter for all three packet number spaces; getNextPacketNumber hands out 0, 1, 2, and
     * so on.
     */
    private final AtomicLong packetNumbers = new AtomicLong(0);
    /**
     * Counted down once by a completed handshake and once by fail; the count never goes below
     * zero, so a second call changes nothing.
     */
    private final CountDownLatch handshake = new CountDownLatch(1);
    /**
     * Set once the server's first Initial packet has named its id, so that later Initial packets
     * leave the destination alone.
     */
    private volatile boolean destinationKnown = false;
    /**
     * Integer.MAX_VALUE means a probe timeout count can never exceed it, so probe timeouts never
     * fail the connection until setMaxRetries lowers it.
     */
    private volatile int maxRetries = Integer.MAX_VALUE;
    /**
     * Written before the latch is released, so open reads it after await.
     */
    private volatile Throwable failure;
    /**
     * Stays null until the server's certificate matches the expected peer.
     */
    private volatile PeerId remotePeerId;

    private OutgoingPacket(DatagramSocket socket, int initialRtt, String host, PeerId peerId,
                           InetSocketAddress remoteAddress, int version, List<CipherSuite> cipherSuites,
                           X509TrustManager trustManager, X509Certificate certificate, PrivateKey privateKey,
                           Function<Http2Stream, DataHandler> streamFactory) {
        super(version, initialRtt, socket, remoteAddress);
        this.peerId = peerId;
        this.streamFactory = streamFactory;
        // A random int is a 4-byte id, the length PacketDecoder assumes when it reads the
        // destination of a short-header packet.
        this.sourceId = random.nextInt();
        // A long becomes an 8-byte id; the Initial keys are derived from its bytes, so it must
        // exist before applyMeta.
        long originalDestination = random.nextLong();
        this.peerIds = new ConnectionIdManager(originalDestination);
        this.localIds = new ConnectionIdManager(sourceId);
        this.localParameters = TransportParameters.createDefault(version, PacketDecoder.LOCAL_ID_LENGTH, null);
        // The keys use the original destination bytes, while the destination written into each
        // packet is read from peerIds when the packet is sent.
        applyMeta(Origin.Initial, Metadata.initial(QuicPacket.idBytes(originalDestination),
                peerIds::getActiveValue, sourceId));
        // The engine reports back through this connection, which is both its message sender and
        // its status handler.
        engine = TlsClientEngineFactory.createClientEngine(this, this);
        engine.setServerName(host);
        engine.addSupportedCiphers(cipherSuites);
        engine.setTrustManager(trustManager);
        // The peer is authenticated by its peer id, not by a host name.
        engine.setHostnameVerifier((name, cert) -> true);
        engine.add(new ApplicationLayerProtocolNegotiationExtension("libp2p"));
        // Carries this client's transport parameters together with the bytes of sourceId.
        engine.add(new PacketParser(localParameters, QuicPacket.idBytes(sourceId)));
        // The authorities named by the server are ignored; the same certificate and key are always
        // offered.
        engine.setClientCertificateCallback(authorities -> new CertificateWithPrivateKey(certificate, privateKey));
        initCryptoBuffers(engine);
    }

    /**
     * Opens the connection and returns once the handshake is complete and the server has proven
     * to be the given peer.
     */
    static OutgoingPacket open(DatagramSocket socket, int initialRtt, String host, PeerId peerId,
                               InetSocketAddress remoteAddress, int version, List cipherSuites,
                               X509TrustManager trustManager, X509Certificate certificate, PrivateKey privateKey,
                               Function<Http2Stream, DataHandler> streamFactory, ExecutorService executor)
            throws InterruptedException, ConnectException, TimeoutException {
        OutgoingPacket connection = new OutgoingPacket(socket, initialRtt, host, peerId, remoteAddress, version,
                cipherSuites, trustManager, certificate, privateKey, streamFactory);
        try {
            // A connected DatagramSocket receives only from remoteAddress.
            socket.connect(remoteAddress);
            Thread receiver = new Thread(connection::receive, "receiver");
            // A daemon thread does not keep the JVM running.
            receiver.setDaemon(true);
            // The state is Handshaking before the first datagram can be parsed, so isAlive is
            // already true.
            connection.setState(ConnectionState.Handshaking);
            receiver.start();
            // agent15 takes the server's answer only once startHandshake has returned, so the
            // ClientHello goes out after that.
            connection.engine.startHandshake();
            connection.startSender();
        } catch (IOException e) {
            // fail releases the latch, so await returns at once and open throws ConnectException
            // with the I/O error's message.
            connection.fail(e);
        }
        // A failure set by fail or by a peer id mismatch also releases the latch, so reaching the
        // timeout means neither happened within 5000 ms.
        if (!connection.handshake.await(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            connection.finishClose();
            throw new TimeoutException("handshake with " + remoteAddress + " timed out");
        }
        if (connection.failure != null) {
            throw new ConnectException(connection.failure.getMessage());
        }
        return connection;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Alive while handshaking or connected.
     */
    public boolean isAlive() {
        return getState() == ConnectionState.Handshaking || getState() == ConnectionState.Connected;
    }

    /**
     * This client only opens connections.
     */
    public boolean isOutgoing() {
        return true;
    }

    private void receive() {
        // One buffer serves every datagram, because parsePacket finishes before the next receive
        // overwrites it; the bytes of a datagram longer than 1500 are lost.
        byte[] data = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(data, data.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                // Closing the socket ends the loop without a failure; any other receive error
                // fails the connection.
                if (!socket.isClosed()) {
                    fail(e);
                }
                return;
            }
            parsePacket(ByteBuffer.wrap(data, 0, datagram.getLength()), System.currentTimeMillis());
        }
    }

    /**
     * The order matters: failure is set before the latch opens, so open sees it.
     */
    private void fail(Throwable t) {
        failure = t;
        finishClose();
        setState(ConnectionState.Failed);
        handshake.countDown();
    }

    /**
     * The server's first Initial packet names the connection id that it wants to be addressed by.
     */
    @Override
    protected Packet decryptPacket(Origin origin, Number length, byte firstByte, int packetOffset,
                                   ByteBuffer buffer) throws TlsProtocolException, IOException {
        Packet packet = super.decryptPacket(origin, length, firstByte, packetOffset, buffer);
        // Only a packet that decrypted can name the destination, so a packet that fails to decrypt
        // cannot redirect the connection.
        if (packet != null && origin == Origin.Initial && !destinationKnown) {
            // After the first byte, the 4-byte version and the destination id length at +5, the
            // destination id starts at +6; a 4-byte destination id puts the source id length at
            // packetOffset + 10 and its bytes from +11. The reads are absolute, so the buffer
            // position does not move.
            int sourceOffset = packetOffset + 6 + (buffer.get(packetOffset + 5) & 0xff);
            byte[] source = new byte[buffer.get(sourceOffset) & 0xff];
            buffer.get(sourceOffset + 1, source);
            peerIds.setFirstValue(toId(source));
            destinationKnown = true;
        }
        return packet;
    }

    /**
     * Lengths of 4 and 8 map to Integer and Long, the same types that QuicPacket.idBytes turns
     * back into 4 and 8 bytes; any other length, zero included, is rejected.
     */
    private static Number toId(byte[] id) throws IOException {
        if (id.length == 4) {
            return ByteBuffer.wrap(id).getInt();
        } else if (id.length == 8) {
            return ByteBuffer.wrap(id).getLong();
        }
        throw new IOException("unsupported connection id length " + id.length);
    }

    @Override
    boolean processPayload(Packet packet, long timestamp) throws IOException {
        return parseFrames(packet, timestamp);
    }

    @Override
    void handleHandshakeDone(Frames.NewTokenFrame nt) {
        // HANDSHAKE_DONE confirms the handshake: the Handshake keys are no longer needed.
        setHandshakeDone();
        discardSpace(Origin.Handshake);
    }

    /**
     * NEW_CONNECTION_ID: one more id to address the peer by, and the ids it wants retired.
     */
    @Override
    void handleNewConnectionId(Frames.ConnectionIdFrame frame) {
        try {
            // An id of a length that toId rejects closes the connection with PROTOCOL_VIOLATION
            // before any id is retired.
            peerIds.addId(frame.getSequenceNumber(), toId(frame.getConnectionId()), frame.getStatelessResetToken());
        } catch (IOException e) {
            closeImmediately(Origin.App, new TransportError(TransportError.TransportErrorCode.PROTOCOL_VIOLATION));
            return;
        }
        // Each id with a sequence number below retire_prior_to is answered with its own
        // RETIRE_CONNECTION_ID frame.
        for (Object sequenceNumber : peerIds.retireIdsBefore(frame.getRetirePriorTo())) {
            sendFrame(Origin.App, QuicFrame.createRetireConnectionIdFrame((Integer) sequenceNumber));
        }
    }

    /**
     * RETIRE_CONNECTION_ID: the peer drops one of this client's ids, and gets a new one in its
     * place. The id that the retiring packet was sent to may not be the one retired.
     */
    @Override
    void handleRetireConnectionId(Frames.NewConnectionIdFrame frame, Number destination) {
        // retire yields the id value for a known sequence number and null otherwise; a null
        // changes nothing and sends nothing.
        Integer retired = localIds.retire(frame.getSequenceNumber());
        // destination is the 4-byte id that PacketDecoder read from the carrying packet, so it
        // compares with an Integer id.
        if (retired != null && retired.equals(destination)) {
            closeImmediately(Origin.App, new TransportError(TransportError.TransportErrorCode.PROTOCOL_VIOLATION));
        } else if (retired != null) {
            // The new sequence number follows the highest in use: if maxId is 2, the replacement
            // gets 3.
            int sequenceNumber = localIds.maxId() + 1;
            Integer id = random.nextInt();
            localIds.addId(sequenceNumber, id, null);
            // A retire_prior_to of 0 asks the server to retire none of the client's other ids.
            sendFrame(Origin.App, QuicFrame.createNewConnectionIdFrame(sequenceNumber, 0, id));
        }
    }

    @Override
    public PeerId getRemotePeerId() {
        return remotePeerId;
    }

    @Override
    void onFatalError(Throwable t) {
        fail(t);
    }

    @Override
    Number getLargestAckedPacket() {
        return packetNumbers.get();
    }

    @Override
    Number getNextPacketNumber() {
        return packetNumbers.getAndIncrement();
    }

    @Override
    Function streamFactory() {
        return streamFactory;
    }

    @Override
    long getInitialWindow() {
        return localParameters.getInitialMaxStreamDataBidiLocal();
    }

    @Override
    void flushStreams() {
        // This connection only checks its probe timers here.
        checkProbeTimeouts();
    }

    @Override
    void flush() {
        // Closing the socket also ends the receive loop without recording a failure.
        socket.close();
    }

    @Override
    void onProbeTimeout(int count) {
        // With maxRetries 3, counts 1 to 3 pass and count 4 fails the connection.
        if (count > maxRetries) {
            fail(new TimeoutException("peer " + peerId + " does not answer"));
        }
    }

    // ClientMessageSender: the client's handshake messages go out in CRYPTO frames of their level.

    @Override
    public void send(ClientHello clientHello) {
        getCryptoBuffer(Origin.Initial).onData(clientHello);
        signalSender();
    }

    @Override
    public void send(FinishedMessage finished) {
        getCryptoBuffer(Origin.Handshake).onData(finished);
        signalSender();
    }

    @Override
    public void send(CertificateMessage certificate) {
        // Certificate and CertificateVerify come before Finished in a TLS 1.3 client flight, so
        // the signal sent with Finished sends all three.
        getCryptoBuffer(Origin.Handshake).onData(certificate);
    }

    @Override
    public void send(CertificateVerifyMessage certificateVerify) {
        getCryptoBuffer(Origin.Handshake).onData(certificateVerify);
    }

    // TlsStatusEventHandler

    @Override
    public void earlySecretsKnown() {
    }

    @Override
    public void handshakeSecretsKnown() {
        applyMeta(Origin.Handshake, new Metadata(engine.getClientHandshakeTrafficSecret(),
                engine.getServerHandshakeTrafficSecret(), peerIds::getActiveValue, sourceId));
    }

    @Override
    public void handshakeFinished() {
        applyMeta(Origin.App, new Metadata(engine.getClientApplicationTrafficSecret(),
                engine.getServerApplicationTrafficSecret(), peerIds::getActiveValue, sourceId));
        // Once the App keys are in place, the Initial keys are discarded.
        discardSpace(Origin.Initial);
        // The peer id comes from the leaf certificate, the first in the chain.
        PeerId remote = PeerId.fromCertificate(engine.getServerCertificateChain().get(0));
        if (remote.equals(peerId)) {
            remotePeerId = remote;
            setState(ConnectionState.Connected);
        } else {
            // failure is set before the latch opens, so open throws ConnectException with this
            // message.
            failure = new ConnectException("peer " + remote + " is not the expected peer " + peerId);
            // The server reads nothing newer than Handshake packets until the handshake completes.
            closeImmediately(Origin.Handshake, new TransportError(TransportError.TransportErrorCode.CRYPTO_ERROR));
        }
        handshake.countDown();
    }

    @Override
    public void newSessionTicketReceived(NewSessionTicket ticket) {
    }

    /**
     * The server's transport parameters set the stream and data limits, ACK delay and idle timeout.
     */
    @Override
    public void extensionsReceived(List<Extension> extensions) {
        for (Extension extension : extensions) {
            // Only the server's transport parameters are read; any other extension is passed over.
            if (extension instanceof PacketParser parameters) {
                TransportParameters remote = parameters.getTransportParameters();
                ackDelayExponent.set(remote.getAckDelayExponent());
                maxAckDelay = remote.getMaxAckDelay();
                setPeerLimits(remote.getInitialMaxData(), remote.getInitialMaxStreamDataBidiLocal(),
                        remote.getInitialMaxStreamDataBidiRemote(), remote.getInitialMaxStreamDataUni());
                raiseBidiStreamLimit(remote.getInitialMaxStreamsBidi());
                raiseUniStreamLimit(remote.getInitialMaxStreamsUni());
                // Both idle timeouts are passed, the local one from localParameters and the
                // server's.
                updateIdleTimeout(localParameters.getIdleTimeout(), remote.getIdleTimeout());
            }
        }
    }

    @Override
    public boolean isEarlyDataAccepted() {
        return false;
    }
}
