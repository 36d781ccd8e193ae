package quic.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Builds the next packet of one packet number space: an ACK of the received packets when one is
 * due or can ride along, then the frames that the space's FrameWriter holds, within the datagram
 * and the congestion window.
 */
final class LossDetector {

    private final Origin space;
    private final FrameWriter sent;
    private final IdWindow received;

    LossDetector(int version, Origin space, FrameWriter sent, IdWindow received) {
        this.space = space;
        this.sent = sent;
        this.received = received;
    }

    /**
     * Null when there is nothing to send. ACK-only packets do not count against the window.
     */
    QuicPacket buildPacket(int window, int datagramRoom, Number nextPn, Number largestAcked) {
        int room = datagramRoom - QuicPacket.overhead(space);
        boolean hasData = sent.hasData();
        if (room <= 0 || (!hasData && !received.isAckDue(space))) {
            return null;
        }
        long packetNumber = nextPn.longValue();
        List<QuicFrame> frames = new ArrayList<>();
        final int ackRoom = room;
        QuicFrame ack = received.tryCommit(packetNumber, (Function<Integer, Boolean>) size -> size <= ackRoom);
        int ackSize = ack == null ? 0 : ack.getPayloadLength();
        if (ack != null) {
            frames.add(ack);
        }
        int allowed = Math.min(room, window - QuicPacket.overhead(space)) - ackSize;
        if (hasData && allowed > 0) {
            frames.addAll(sent.next(allowed));
        }
        return frames.isEmpty() ? null : new QuicPacket(space, packetNumber, frames);
    }
}
