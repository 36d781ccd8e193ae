package quic.transport;

import tech.kwik.agent15.extension.Extension;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The quic_transport_parameters TLS extension (RFC 9001 section 8.2, type 0x39) and the transport
 * parameters it carries (RFC 9000 section 18). Parsing skips unknown parameters and gives
 * absent ones their RFC defaults; integer values beyond int range are clamped to
 * Integer.MAX_VALUE.
 */
final class PacketParser extends Extension {

    private static final int EXTENSION_TYPE = 0x39;

    private final TransportParameters parameters;
    private final byte[] initialSourceConnectionId;

    PacketParser(TransportParameters parameters, byte[] initialSourceConnectionId) {
        this.parameters = parameters;
        this.initialSourceConnectionId = initialSourceConnectionId;
    }

    static boolean isLongHeader(int extensionType) {
        return extensionType == EXTENSION_TYPE;
    }

    /**
     * isServer tells that the parameters come from a client, which must not send the server-only
     * ones (RFC 9000 section 18.2).
     */
    static PacketParser parse(int version, ByteBuffer src, boolean isServer) throws IOException {
        if (src.remaining() < 4 || (src.getShort() & 0xffff) != EXTENSION_TYPE) {
            throw new IOException("not a quic_transport_parameters extension");
        }
        int length = src.getShort() & 0xffff;
        if (src.remaining() < length) {
            throw new IOException("extension underflow");
        }
        ByteBuffer buffer = src.slice().limit(length);
        src.position(src.position() + length);

        // integer parameters indexed by id, preset to their defaults
        long[] ints = new long[0x0f];
        ints[0x03] = 65527;
        ints[0x0a] = 3;
        ints[0x0b] = 25;
        ints[0x0e] = 2;
        long maxDatagramSize = 0;
        boolean migrationEnabled = true;
        byte[] originalDestinationConnectionId = null, statelessResetToken = null, sourceConnectionId = null;
        TransportParameters.PreferredAddress preferredAddress = null;
        TransportParameters.VersionInformation versionInformation = null;
        try {
            while (buffer.hasRemaining()) {
                long id = VarInt.readVarint(buffer);
                long size = VarInt.readVarint(buffer);
                if (size > buffer.remaining()) {
                    throw new IOException("transport parameter " + id + " overflows the extension");
                }
                ByteBuffer value = buffer.slice().limit((int) size);
                buffer.position(buffer.position() + (int) size);
                if (isServer && (id == 0x00 || id == 0x02 || id == 0x0d || id == 0x10)) {
                    throw new IOException("server-only transport parameter " + id + " from a client");
                }
                if (id == 0x01 || (id >= 0x03 && id <= 0x0b) || id == 0x0e || id == 0x20) {
                    long v = VarInt.readVarint(value);
                    if (id == 0x20) {
                        maxDatagramSize = v;
                    } else {
                        ints[(int) id] = v;
                    }
                } else if (id == 0x00) {
                    originalDestinationConnectionId = bytes(value, value.remaining());
                } else if (id == 0x02) {
                    statelessResetToken = bytes(value, 16);
                } else if (id == 0x0c) {
                    migrationEnabled = false;
                } else if (id == 0x0d) {
                    InetAddress ipv4 = InetAddress.getByAddress(bytes(value, 4));
                    int ipv4Port = value.getShort() & 0xffff;
                    InetAddress ipv6 = InetAddress.getByAddress(bytes(value, 16));
                    int ipv6Port = value.getShort() & 0xffff;
                    byte[] connectionId = bytes(value, value.get() & 0xff);
                    preferredAddress = new TransportParameters.PreferredAddress(ipv4, ipv4Port, ipv6, ipv6Port,
                            connectionId, bytes(value, 16));
                } else if (id == 0x0f) {
                    sourceConnectionId = bytes(value, value.remaining());
                } else if (id == 0x11) {
                    if (size < 4 || size % 4 != 0) {
                        throw new IOException("malformed version_information");
                    }
                    int chosen = value.getInt();
                    int[] others = new int[value.remaining() / 4];
                    for (int i = 0; i < others.length; i++) {
                        others[i] = value.getInt();
                    }
                    versionInformation = new TransportParameters.VersionInformation(chosen, others);
                }
                if (value.hasRemaining() && (id <= 0x0f || id == 0x20)) {
                    throw new IOException("transport parameter " + id + " has a wrong length");
                }
            }
        } catch (BufferUnderflowException e) {
            throw new IOException("truncated transport parameter");
        }
        if (ints[0x03] < 1200 || ints[0x0a] > 20 || ints[0x0b] >= 1 << 14 || ints[0x0e] < 2
                || ints[0x08] > 1L << 60 || ints[0x09] > 1L << 60) {
            throw new IOException("invalid transport parameter value");
        }
        TransportParameters parameters = new TransportParameters(preferredAddress, versionInformation, null,
                clamp(ints[0x01]), clamp(ints[0x04]), clamp(ints[0x05]), clamp(ints[0x06]), clamp(ints[0x07]),
                clamp(ints[0x08]), clamp(ints[0x09]), clamp(ints[0x0a]), clamp(ints[0x0b]),
                sourceConnectionId == null ? 0 : sourceConnectionId.length, clamp(ints[0x03]), version,
                originalDestinationConnectionId, statelessResetToken, migrationEnabled, clamp(maxDatagramSize),
                clamp(ints[0x0e]));
        return new PacketParser(parameters, sourceConnectionId);
    }

    private static byte[] bytes(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private static int clamp(long value) {
        return (int) Math.min(value, Integer.MAX_VALUE);
    }

    TransportParameters getTransportParameters() {
        return parameters;
    }

    byte[] getInitialSourceConnectionId() {
        return initialSourceConnectionId;
    }

    /**
     * Encodes the parameters a client sends; max_datagram_frame_size is left out because the
     * client does not support DATAGRAM frames.
     */
    @Override
    public byte[] getBytes() {
        TransportParameters p = parameters;
        int cidLength = initialSourceConnectionId == null ? 0 : initialSourceConnectionId.length;
        ByteBuffer buffer = ByteBuffer.allocate(4 + 11 * 10 + 2 + 10 + cidLength);
        buffer.putShort((short) EXTENSION_TYPE);
        buffer.putShort((short) 0);
        long[] values = {p.getIdleTimeout(), p.getMaxUdpPayloadSize(), p.getInitialMaxData(),
                p.getInitialMaxStreamDataBidiLocal(), p.getInitialMaxStreamDataBidiRemote(),
                p.getInitialMaxStreamDataUni(), p.getInitialMaxStreamsBidi(), p.getInitialMaxStreamsUni(),
                p.getAckDelayExponent(), p.getMaxAckDelay()};
        int[] ids = {0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b};
        for (int i = 0; i < ids.length; i++) {
            putInteger(buffer, ids[i], values[i]);
        }
        putInteger(buffer, 0x0e, p.getActiveConnectionIdLimit());
        if (migrationDisabled(p)) {
            VarInt.putVarint(0x0c, buffer);
            VarInt.putVarint(0, buffer);
        }
        if (initialSourceConnectionId != null) {
            VarInt.putVarint(0x0f, buffer);
            VarInt.putVarint(cidLength, buffer);
            buffer.put(initialSourceConnectionId);
        }
        buffer.putShort(2, (short) (buffer.position() - 4));
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static void putInteger(ByteBuffer buffer, int id, long value) {
        VarInt.putVarint(id, buffer);
        VarInt.putVarint(VarInt.encodedLength(value), buffer);
        VarInt.putVarint(value, buffer);
    }

    /**
     * TransportParameters has no getter for migrationEnabled: p has migration disabled exactly when
     * it equals its own copy with migrationEnabled false (a client has no preferred address).
     */
    private static boolean migrationDisabled(TransportParameters p) {
        return p.equals(new TransportParameters(null, p.getVersionInformation(), p.getOriginalVersion(),
                p.getIdleTimeout(), p.getInitialMaxData(), p.getInitialMaxStreamDataBidiLocal(),
                p.getInitialMaxStreamDataBidiRemote(), p.getInitialMaxStreamDataUni(), p.getInitialMaxStreamsBidi(),
                p.getInitialMaxStreamsUni(), p.getAckDelayExponent(), p.getMaxAckDelay(), p.getConnectionIdLength(),
                p.getMaxUdpPayloadSize(), p.getVersion(), p.getOriginalDestinationConnectionId(),
                p.getStatelessResetToken(), false, p.getMaxDatagramSize(), p.getActiveConnectionIdLimit()));
    }
}
