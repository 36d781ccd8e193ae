package quic.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Loss recovery as RecoveryController and AckScheduler run it: acknowledged packets leave the
 * flight, packets three behind an acknowledged one are lost and their frames sent again, and a
 * probe timeout sends everything in flight again.
 */
class RecoveryTest {

    private final AtomicInteger probes = new AtomicInteger();

    private final RecoveryController connection = new RecoveryController(1, 10) {
        long getInitialWindow() {
            return 0;
        }

        void flushStreams() {
        }

        void flush() {
        }

        void onProbeTimeout(int count) {
            probes.set(count);
        }
    };

    private void send(long packetNumber, long time) {
        QuicFrame frame = QuicFrame.createMaxDataFrame(packetNumber);
        connection.onPacketSent(new QuicPacket(Origin.App, packetNumber, List.of(frame)), time, 1000);
    }

    private void acknowledge(long largest, long smallest) throws Exception {
        Long[] numbers = new Long[(int) (largest - smallest + 1)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = smallest + i;
        }
        ByteBuffer ack = ByteBuffer.wrap(QuicFrame.createAckFrame(numbers, 0).getPayload());
        connection.onAckFrame(Frames.parseAckFrame(ack.get(), ack, 3), Origin.App, System.currentTimeMillis());
    }

    @Test
    void lostPacketsAreSentAgainAndShrinkTheWindow() throws Exception {
        // Sent 100 ms before the ACK: within 9/8 of that RTT no packet is lost by time alone.
        long sent = System.currentTimeMillis() - 100;
        for (int pn = 0; pn < 6; pn++) {
            send(pn, sent);
        }
        assertEquals(12_000 - 6_000, connection.getAvailableWindow());
        acknowledge(5, 4);
        // Packets 0 to 2 are lost: the window halves to 6000, and packet 3 is still in flight.
        assertEquals(6_000 - 1_000, connection.getAvailableWindow());
        // Each frame carries its packet's number as its value.
        List<Byte> again = connection.getFrameWriter(Origin.App).next(1200).stream()
                .map(frame -> frame.getPayload()[1]).toList();
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 2), again);
    }

    @Test
    void probeTimeoutSendsTheFlightAgain() {
        send(0, System.currentTimeMillis() - 10_000);
        connection.checkProbeTimeouts();
        assertEquals(1, probes.get());
        assertEquals(12_000, connection.getAvailableWindow());
        assertEquals(1, connection.getFrameWriter(Origin.App).next(1200).size());
        connection.checkProbeTimeouts();
        assertEquals(1, probes.get(), "nothing is in flight any more");
    }

    @Test
    void aDiscardedSpaceLeavesTheFlight() {
        send(0, System.currentTimeMillis());
        connection.discardSpace(Origin.App);
        assertEquals(12_000, connection.getAvailableWindow());
    }
}
