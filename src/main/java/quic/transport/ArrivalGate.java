package quic.transport;

import java.util.concurrent.atomic.AtomicInteger;

final class ArrivalGate {

  private final AtomicInteger expected = new AtomicInteger(1);
  private final AtomicInteger arrived = new AtomicInteger(0);

  /**
   * Runs onComplete on arrivals 1, 2, 4, 8 and so on, because the threshold doubles after each
   * run.
   */
  public void arrive(Runnable onComplete) {
    if (arrived.incrementAndGet() == expected.get()) {
      onComplete.run();
      expected.updateAndGet(a -> 2 * a);
    }
  }

}
