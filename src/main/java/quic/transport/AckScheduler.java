package quic.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ack-eliciting packets of one packet number space that are in flight (RFC 9002): ACK frames
 * acknowledge them and give RTT samples, packets left behind by later acknowledged ones are lost,
 * and a probe timeout sends the unacknowledged frames again.
 */
final class AckScheduler {

    private static final int PACKET_THRESHOLD = 3;

    private final RecoveryController connection;
    private final ConcurrentSkipListMap<Long, Ticket> inFlight = new ConcurrentSkipListMap<>();
    private final AtomicInteger probeCount = new AtomicInteger(0);

    AckScheduler(RecoveryController connection) {
        this.connection = connection;
    }

    void schedule(Ticket ticket) {
        inFlight.put(ticket.getPacket().getPacketNumber(), ticket);
    }

    void onAckFrame(Frames.AckFrame ack, long receiveTime) {
        long[] ranges = ack.getRanges();
        Ticket largest = null;
        for (int i = 0; i < ranges.length; i += 2) {
            for (Ticket ticket : inFlight.subMap(ranges[i + 1], true, ranges[i], true).values()) {
                if (take(ticket)) {
                    connection.onPacketAcked(ticket);
                    probeCount.set(0);
                    if (ticket.getPacket().getPacketNumber() == ack.getLargestAcknowledged()) {
                        largest = ticket;
                    }
                }
            }
        }
        if (largest != null) {
            connection.updateRtt(receiveTime, largest.getTimeSent(), ack.getAckDelay());
        }
        long lossDelay = Math.max(9L * Math.max(connection.getSmoothedRtt(), connection.getLatestRtt()) / 8, 1);
        long sentBefore = System.currentTimeMillis() - lossDelay;
        for (Ticket ticket : inFlight.headMap(ack.getLargestAcknowledged()).values()) {
            if (ticket.getPacket().getPacketNumber() <= ack.getLargestAcknowledged() - PACKET_THRESHOLD
                    || ticket.getTimeSent() <= sentBefore) {
                if (take(ticket)) {
                    connection.onPacketLost(ticket);
                    resend(ticket);
                }
            }
        }
    }

    /**
     * On a probe timeout, which doubles with each one in a row, every packet in flight is sent
     * again.
     */
    void checkProbeTimeout() {
        // The receiving thread may empty the flight at any time, by an ACK or a discarded space.
        Map.Entry<Long, Ticket> last = inFlight.lastEntry();
        if (last == null) {
            return;
        }
        long timeout = (long) connection.getPtoTimeoutMs() << Math.min(probeCount.get(), 16);
        if (System.currentTimeMillis() > last.getValue().getTimeSent() + timeout) {
            for (Ticket ticket : inFlight.values()) {
                if (take(ticket)) {
                    connection.removeFromFlight(ticket);
                    resend(ticket);
                }
            }
            connection.onProbeTimeout(probeCount.incrementAndGet());
        }
    }

    /**
     * The packets in flight are forgotten, and no longer count against the congestion window.
     */
    void reset() {
        for (Ticket ticket : inFlight.values()) {
            if (take(ticket)) {
                connection.removeFromFlight(ticket);
            }
        }
        probeCount.set(0);
    }

    private boolean take(Ticket ticket) {
        return inFlight.remove(ticket.getPacket().getPacketNumber()) != null;
    }

    private void resend(Ticket ticket) {
        QuicPacket packet = ticket.getPacket();
        for (QuicFrame frame : packet.getFrames()) {
            if (QuicFrame.isAckEliciting(frame)) {
                connection.sendFrame(packet.getPacketSpace(), frame);
            }
        }
    }
}
