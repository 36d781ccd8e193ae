package quic.transport;

import java.util.concurrent.atomic.AtomicInteger;

final class ArrivalGate {

  private final AtomicInteger expected = new AtomicInteger(1);
  private final AtomicInteger arrived = new AtomicInteger(0);

  /**
   * Runs onComplete on arrivals 1, 2, 4, 8 and so on, because the threshold doubles before each
   * run. An arrival that meets a threshold passed already runs it, so none is missed for good.
   */
  public void arrive(Runnable onComplete) {
    int threshold = expected.get();
    if (arrived.incrementAndGet() >= threshold && expected.compareAndSet(threshold, 2 * threshold)) {
      onComplete.run();
    }
  }

}
