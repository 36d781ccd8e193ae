package quic.transport;

import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Tracks received packet numbers not yet acknowledged, plus the ACKs already sent, keyed by the
 * number of the packet that carried each.
 */
final class IdWindow {

  private static Long[] newBoxedArray(int anInt) {
    return new Long[anInt];
  }

  private final ConcurrentSkipListSet ids = new ConcurrentSkipListSet<>(Long::compareTo);
  private final ConcurrentSkipListMap idsByKey = new ConcurrentSkipListMap<>(Long::compareTo);

  private final AtomicLong firstArrival = new AtomicLong(-1);
  private final AtomicInteger hits = new AtomicInteger(0);

  void evict(Frames.AckFrame ack) {
    // ranges hold pairs of (largest, smallest); find the largest acknowledged key we stored
    long[] ranges = ack.getRanges();
    // Only the first range that contains a stored key counts; a key of 0 never triggers eviction.
    long lastMax = -1;
    for (int i = 0; i < ranges.length; i += 2) {
      long min = ranges[i + 1];
      long max = ranges[i];
      for (; max >= min; max--) {
        if (idsByKey.containsKey(max)) {
          lastMax = max;
          break;
        }
      }
      if (lastMax > 0) {
        break;
      }
    }
    if (lastMax > 0) {
      Long[] acknowledged = (Long[]) idsByKey.get(lastMax);
      if (acknowledged != null) {
        for (Long packetNumber : acknowledged) {
          ids.remove(packetNumber);
        }
      }
      // headMap excludes lastMax, so that batch key stays while all older batches are dropped.
      for (Long key : (NavigableSet<Long>) idsByKey.headMap(lastMax).keySet()) {
        idsByKey.remove(key);
      }
    }
  }

  void reset() {
    ids.clear();
    idsByKey.clear();
    hits.set(0);
    firstArrival.set(-1);
  }

  /**
   * Returns null when nothing is pending or fits rejects the payload length; in that case the ids
   * and the first arrival are kept for a later try.
   */
  QuicFrame tryCommit(long packetNumber, Function fits) {
    if (!ids.isEmpty()) {
      long first = firstArrival.get();
      int ackDelay = first == -1 ? 0 : Math.max((int) (System.currentTimeMillis() - first), 0);
      // Snapshot of the ids at this moment; ids recorded later are not in this frame.
      Long[] includedIds = (Long[]) this.ids.stream().toArray(IdWindow::newBoxedArray);
      QuicFrame ackFrame = QuicFrame.createAckFrame(includedIds, ackDelay);
      if ((Boolean) fits.apply(ackFrame.getPayloadLength())) {
        idsByKey.put(packetNumber, includedIds);
        firstArrival.set(-1);
        hits.set(0);
        return ackFrame;
      }
    }
    return null;
  }

  /**
   * Non-App origins are due whenever a response is pending; App is due after two hits or 26 ms past
   * the first arrival.
   */
  boolean isAckDue(Origin origin) {
    long firstArrival = this.firstArrival.get();
    if (firstArrival != -1) {
      if (origin == Origin.App) {
        if (this.hits.get() >= 2) {
          return true;
        }
        return System.currentTimeMillis() > firstArrival + 26;
      } else {
        return true;
      }
    }
    return false;
  }

  void record(Origin origin, boolean mustRespond, long packetNumber, long receiveTime) {
    ids.add(packetNumber);
    if (mustRespond) {
      // Only the first responding record after a reset or commit sets the first arrival.
      firstArrival.updateAndGet(time -> time == -1L ? receiveTime : time);
      if (origin == Origin.App) {
        hits.incrementAndGet();
      }
    }
  }

}
