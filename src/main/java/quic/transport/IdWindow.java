package quic.transport;

import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Tracks received ids not yet acknowledged, plus the batches already sent, keyed by the time each
 * batch was committed.
 */
final class IdWindow {

  private static Long[] newBoxedArray(int anInt) {
    return new Long[anInt];
  }

  private final ConcurrentSkipListSet ids = new ConcurrentSkipListSet<>(Long::compareTo);
  private final ConcurrentSkipListMap idsByKey = new ConcurrentSkipListMap<>(Long::compareTo);

  private final AtomicLong deadline = new AtomicLong(-1);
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
      Long[] mts = (Long[]) idsByKey.get(lastMax);
      if (mts != null) {
        for (Long mt : mts) {
          ids.remove(mt);
        }
      }
      // headMap excludes lastMax, so that batch key stays while all older batches are dropped.
      for (Long eats : (NavigableSet<Long>) idsByKey.headMap(lastMax).keySet()) {
        idsByKey.remove(eats);
      }
    }
  }

  void reset() {
    ids.clear();
    idsByKey.clear();
    hits.set(0);
    deadline.set(-1);
  }

  /**
   * Returns null when nothing is pending or mtu rejects the payload length; in that case the ids
   * and deadline are kept for a later try.
   */
  QuicFrame tryCommit(long now, Function mtu) {
    if (!ids.isEmpty()) {
      long first = deadline.get();
      int ackDelay = first == -1 ? 0 : Math.max((int) (System.currentTimeMillis() - first), 0);
      // Snapshot of the ids at this moment; ids recorded later are not in this frame.
      Long[] includedIds = (Long[]) this.ids.stream().toArray(IdWindow::newBoxedArray);
      QuicFrame ackFrame = QuicFrame.createAckFrame(includedIds, ackDelay);
      if ((Boolean) mtu.apply(ackFrame.getPayloadLength())) {
        idsByKey.put(now, includedIds);
        deadline.set(-1);
        hits.set(0);
        return ackFrame;
      }
    }
    return null;
  }

  /**
   * Non-App origins block whenever a response is pending; App blocks after two hits or 26 ms past
   * the deadline.
   */
  boolean isBlocked(Origin origin) {
    long deadline = this.deadline.get();
    if (deadline != -1) {
      if (origin == Origin.App) {
        if (this.hits.get() >= 2) {
          return true;
        }
        return System.currentTimeMillis() > deadline + 26;
      } else {
        return true;
      }
    }
    return false;
  }

  void record(Origin origin, boolean mustRespond, long millis, long streamId) {
    ids.add(millis);
    if (mustRespond) {
      // Only the first responding record after a reset or commit sets the deadline.
      deadline.updateAndGet(acc -> acc == -1L ? streamId : acc);
      if (origin == Origin.App) {
        hits.incrementAndGet();
      }
    }
  }

}
