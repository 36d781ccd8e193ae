package quic.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

/**
 * The frames waiting to be sent in one packet number space: frames queued as they are, and
 * suppliers that build a frame of at most the size they are offered once a packet has room.
 */
final class FrameWriter {

    private final Queue<QuicFrame> frames = new ConcurrentLinkedQueue<>();
    private final Queue<Supplier> suppliers = new ConcurrentLinkedQueue<>();

    private static final class Supplier {
        private final Function<Integer, QuicFrame> build;
        private final int minSize;

        Supplier(Function<Integer, QuicFrame> build, int minSize) {
            this.build = build;
            this.minSize = minSize;
        }
    }

    void enqueue(QuicFrame frame) {
        frames.add(frame);
    }

    /**
     * The supplier is called once a packet has at least minSize bytes free; it may return null.
     */
    void schedule(Function supplier, int minSize) {
        suppliers.add(new Supplier(supplier, minSize));
    }

    void remove(QuicFrame frame) {
        frames.remove(frame);
    }

    void clear() {
        frames.clear();
        suppliers.clear();
    }

    boolean hasData() {
        return !frames.isEmpty() || !suppliers.isEmpty();
    }

    /**
     * Takes the queued frames that fit in size bytes, then asks each supplier scheduled so far
     * for a frame; suppliers scheduled while this runs wait for the next packet.
     */
    List<QuicFrame> next(int size) {
        List<QuicFrame> taken = new ArrayList<>();
        int left = size;
        for (int n = frames.size(); n > 0; n--) {
            QuicFrame frame = frames.poll();
            if (frame == null) {
                break;
            }
            if (frame.getPayloadLength() <= left) {
                taken.add(frame);
                left -= frame.getPayloadLength();
            } else {
                frames.add(frame);
            }
        }
        for (int n = suppliers.size(); n > 0; n--) {
            Supplier supplier = suppliers.poll();
            if (supplier == null) {
                break;
            }
            if (left < supplier.minSize) {
                suppliers.add(supplier);
                continue;
            }
            QuicFrame frame = supplier.build.apply(left);
            if (frame != null) {
                taken.add(frame);
                left -= frame.getPayloadLength();
            }
        }
        return taken;
    }
}
