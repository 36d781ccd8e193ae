package quic.transport;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * An outgoing packet of one level: its packet number and frames, protected and written out by
 * serialize with the level's keys (RFC 9000 section 17, RFC 9001 section 5). Packet numbers are
 * always sent in 4 bytes.
 */
final class QuicPacket {

    /**
     * The largest connection id length this client handles.
     */
    private static final int MAX_ID_LENGTH = 8;

    private final Origin level;
    private final long packetNumber;
    private final List<QuicFrame> frames;
    private final int length;

    QuicPacket(Origin level, long packetNumber, List<QuicFrame> frames) {
        this.level = level;
        this.packetNumber = packetNumber;
        this.frames = frames;
        int size = overhead(level);
        for (QuicFrame frame : frames) {
            size += frame.getPayloadLength();
        }
        this.length = level == Origin.Initial ? Math.max(size, 1200) : size;
    }

    /**
     * The most bytes that the header and the AEAD tag of a packet of this level take.
     */
    static int overhead(Origin level) {
        int header = level == Origin.App ? 1 + MAX_ID_LENGTH + 4
                : 1 + 4 + 1 + MAX_ID_LENGTH + 1 + PacketDecoder.LOCAL_ID_LENGTH + (level == Origin.Initial ? 1 : 0) + 2 + 4;
        return header + 16;
    }

    static boolean isAckEliciting(QuicPacket packet) {
        for (QuicFrame frame : packet.frames) {
            if (QuicFrame.isAckEliciting(frame)) {
                return true;
            }
        }
        return false;
    }

    Origin getLevel() {
        return level;
    }

    Origin getPacketSpace() {
        return level;
    }

    long getPacketNumber() {
        return packetNumber;
    }

    List<QuicFrame> getFrames() {
        return frames;
    }

    /**
     * At least the size of the serialized packet.
     */
    int getLength() {
        return length;
    }

    byte[] serialize(Metadata keys) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        byte[] destination = idBytes(keys.getDestination());
        if (level == Origin.App) {
            header.write(0x40 | (keys.getKeyPhase() << 2) | 0x03);
            header.writeBytes(destination);
        } else {
            header.write(0xc0 | (level == Origin.Initial ? 0 : 0x20) | 0x03);
            header.writeBytes(new byte[]{0, 0, 0, 1});
            header.write(destination.length);
            header.writeBytes(destination);
            byte[] source = idBytes(keys.getSource());
            header.write(source.length);
            header.writeBytes(source);
            if (level == Origin.Initial) {
                header.write(0); // no token
            }
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (QuicFrame frame : frames) {
            payload.writeBytes(frame.getPayload());
        }
        if (level == Origin.Initial) {
            // A client pads every datagram that carries an Initial packet to 1200 bytes.
            int size = header.size() + 2 + 4 + payload.size() + 16;
            payload.writeBytes(new byte[Math.max(0, 1200 - size)]);
        }
        if (level != Origin.App) {
            int remainder = 4 + payload.size() + 16;
            header.write(0x40 | (remainder >> 8));
            header.write(remainder);
        }
        int pnOffset = header.size();
        header.writeBytes(ByteBuffer.allocate(4).putInt((int) packetNumber).array());
        byte[] head = header.toByteArray();
        try {
            byte[] sealed = keys.seal(packetNumber, head, payload.toByteArray());
            byte[] sample = new byte[16];
            System.arraycopy(sealed, 0, sample, 0, 16);
            byte[] mask = keys.writeMask(sample);
            head[0] ^= mask[0] & (level == Origin.App ? 0x1f : 0x0f);
            for (int i = 0; i < 4; i++) {
                head[pnOffset + i] ^= mask[1 + i];
            }
            return ByteBuffer.allocate(head.length + sealed.length).put(head).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A connection id as bytes: 4 for an Integer, 8 for any other Number.
     */
    static byte[] idBytes(Number id) {
        return id instanceof Integer ? ByteBuffer.allocate(4).putInt(id.intValue()).array()
                : ByteBuffer.allocate(8).putLong(id.longValue()).array();
    }
}
