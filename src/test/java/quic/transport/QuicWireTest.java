/*
 * Round-trips QUIC wire encodings through the transport classes and checks them against fixed
 * values: variable-length integers, the Initial header-protection mask, packet number expansion,
 * peer-to-peer packet protection across a key update, Initial padding and tamper refusal, ACK
 * ranges and delay, ArrivalGate replies and transport parameters. Each test builds its own
 * objects, and only the HEX formatter is shared.
 */
package quic.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The wire rules that the QUIC connection rests on: variable-length integers, packet protection
 * (with the RFC 9001 appendix A values), packet numbers, ACK ranges and transport parameters.
 */
class QuicWireTest {

    private static final HexFormat HEX = HexFormat.of();

    @Test
    void variableLengthIntegersTakeTheirShortestForm() {
        // Each pair straddles a length boundary: 63, 16383 and 1073741823 are the largest values
        // of the 1-, 2- and 4-byte forms, so the value after each needs the longer form. 1L << 62
        // is one past the 8-byte maximum, so it is refused.
        long[] values = {0, 63, 64, 16383, 16384, 1073741823, 1073741824, 151288809941952652L};
        int[] lengths = {1, 1, 2, 2, 4, 4, 8, 8};
        for (int i = 0; i < values.length; i++) {
            // Eight bytes fit the longest form, so the position after the write is the encoded
            // length, and flip limits the read to exactly those bytes.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            VarInt.putVarint(values[i], buffer);
            assertEquals(lengths[i], buffer.position());
            assertEquals(values[i], VarInt.readVarint(buffer.flip()));
        }
        assertThrows(IllegalArgumentException.class, () -> VarInt.encodedLength(1L << 62));
    }

    @Test
    void initialKeysFollowRfc9001() throws Exception {
        Metadata client = Metadata.initial(HEX.parseHex("8394c8f03e515708"), () -> 0, 0);
        byte[] sample = HEX.parseHex("d1b1c98dd7689fb8ec11d242b123dc9b");
        // Only the first five mask bytes (ten hex digits) are checked, as header protection uses
        // one for the first byte and at most four for the packet number.
        assertEquals("437b9aec36", HEX.formatHex(client.writeMask(sample)).substring(0, 10));
    }

    @Test
    void packetNumbersAreExpandedNearTheLargestReceived() {
        // The expected number is 0xa82f30eb, and replacing its low 16 bits gives 0xa82f9b32. That
        // is 0x6a47 above, within half the 0x10000 window, so it stands.
        assertEquals(0xa82f9b32L, PacketDecoder.decodePacketNumber(0xa82f30eaL, 0x9b32, 16));
        // the candidate 0x102 lies too far below 0x1ff, 0x2fe too far above 0x201
        assertEquals(0x202L, PacketDecoder.decodePacketNumber(0x1fe, 0x02, 8));
        // Expected 0x201 and low byte 0xfe give 0x2fe, which is 0xfd above, beyond half the 0x100
        // window, so one window is taken off to reach 0x1fe.
        assertEquals(0x1feL, PacketDecoder.decodePacketNumber(0x200, 0xfe, 8));
    }

    @Test
    void protectedPacketsOpenOnTheOtherSideAndFollowAKeyUpdate() throws Exception {
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        b[0] = 1;
        // The two sides get their secrets in swapped order, so what the client seals the server
        // can open. The decoded destination 7 is the value the client's supplier returns.
        Metadata client = new Metadata(a, b, () -> 7, 9);
        Metadata server = new Metadata(b, a, () -> 9, 7);
        QuicFrame frame = QuicFrame.createStreamFrame(4, 0, "hello".getBytes(), true);
        // The server Metadata is built once, so the second pass, sealed with client.nextKeys(),
        // checks that the receiver follows the key update; hasMeta is true only for that pass.
        for (Metadata keys : List.of(client, client.nextKeys())) {
            ByteBuffer wire = ByteBuffer.wrap(new QuicPacket(Origin.App, 300, List.of(frame)).serialize(keys));
            byte first = wire.get();
            Origin level = PacketDecoder.decodeLevel(first, 1, wire);
            Packet packet = PacketDecoder.decodeOneRtt(wire, PacketDecoder.readLength(level, wire),
                    first, 0, 1, server, 299);
            assertEquals(300, packet.getPacketNumber());
            assertEquals(7, packet.getDestination());
            assertArrayEquals(frame.getPayload(), packet.getPayload());
            assertEquals(keys != client, packet.hasMeta());
        }
    }

    @Test
    void initialPacketsArePaddedAndCorruptedOnesRefused() {
        Metadata client = Metadata.initial(new byte[8], () -> 5L, 6);
        QuicFrame ping = QuicFrame.pingFrame;
        byte[] datagram = new QuicPacket(Origin.Initial, 0, List.of(ping)).serialize(client);
        // 1200 bytes is the minimum size for a client Initial datagram.
        assertEquals(1200, datagram.length);
        // Flipping one bit at the end damages authenticated bytes, so opening must fail with
        // IOException instead of returning a packet.
        datagram[datagram.length - 1] ^= 1;
        ByteBuffer wire = ByteBuffer.wrap(datagram);
        byte first = wire.get();
        Origin level = PacketDecoder.decodeLevel(first, 1, wire);
        assertEquals(Origin.Initial, level);
        Number length = PacketDecoder.readLength(level, wire);
        assertThrows(IOException.class, () -> PacketDecoder.decodeInitial(wire, length, first, 0, 1, client, -1));
    }

    @Test
    void ackFramesListTheirRangesFromTheLargest() throws Exception {
        // Numbers 1 to 3 and 7 to 8 form two ranges. getRanges lists each range as largest then
        // smallest, highest range first.
        QuicFrame ack = QuicFrame.createAckFrame(new Long[]{1L, 2L, 3L, 7L, 8L}, 0);
        ByteBuffer payload = ByteBuffer.wrap(ack.getPayload());
        byte type = payload.get();
        Frames.AckFrame parsed = Frames.parseAckFrame(type, payload, 3);
        assertArrayEquals(new long[]{8, 7, 3, 1}, parsed.getRanges());
        assertEquals(8, parsed.getLargestAcknowledged());

        // the delay is the time since the first packet that asked for an ACK arrived
        IdWindow window = new IdWindow();
        window.record(Origin.App, true, 5, System.currentTimeMillis() - 100);
        payload = ByteBuffer.wrap(window.tryCommit(0, size -> true).getPayload());
        assertTrue(Frames.parseAckFrame(payload.get(), payload, 3).getAckDelay() >= 100);
    }

    @Test
    void closeRepliesGoOutOnArrivalsThatDouble() {
        // Replies go out on arrivals 1, 2 and 4. The first reply only triggers arrival 2 inside
        // itself, and arrival 3 is passed over, so arrivals 2 and 4 make the count 2.
        ArrivalGate gate = new ArrivalGate();
        AtomicInteger runs = new AtomicInteger();
        // the second arrival comes while the first reply still runs
        gate.arrive(() -> gate.arrive(runs::incrementAndGet));
        gate.arrive(runs::incrementAndGet);
        gate.arrive(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test
    void transportParametersSurviveTheTlsExtension() throws Exception {
        TransportParameters local = TransportParameters.createDefault(1, 4, null);
        byte[] id = {1, 2, 3, 4};
        PacketParser parsed = PacketParser.parse(1, ByteBuffer.wrap(new PacketParser(local, id).getBytes()), false);
        TransportParameters remote = parsed.getTransportParameters();
        assertEquals(local.getInitialMaxData(), remote.getInitialMaxData());
        assertEquals(local.getInitialMaxStreamDataBidiRemote(), remote.getInitialMaxStreamDataBidiRemote());
        assertEquals(local.getInitialMaxStreamsBidi(), remote.getInitialMaxStreamsBidi());
        assertEquals(local.getIdleTimeout(), remote.getIdleTimeout());
    }
}
