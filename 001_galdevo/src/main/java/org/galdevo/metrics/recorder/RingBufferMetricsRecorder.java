package org.galdevo.metrics.recorder;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds up ring buffer error and overflow counts in atomic counters and keeps the most recently
 * reported size and capacity. getMetrics copies all four values into a RingBufferMetrics value
 * object. The counters only grow, while size and capacity are overwritten by each report.
 */
public class RingBufferMetricsRecorder {
  private final AtomicLong overflowCounter;
  private final AtomicLong errorCounter;
  private long sizeValue;
  private long capacityValue;

  public RingBufferMetricsRecorder() {
    overflowCounter = new AtomicLong(0);
    errorCounter = new AtomicLong(0);
    sizeValue = 0;
    capacityValue = 0;
  }

  public void recordRingBufferError() {
    errorCounter.incrementAndGet();
  }

  public void recordRingBufferOverflow() {
    overflowCounter.incrementAndGet();
  }

  /**
   * Example: reporting size 12 and capacity 64 makes the next getMetrics return 12 and 64, widened
   * from int to long.
   */
  public void reportRingBufferSizeAndCapacity(int size, int capacity) {
    sizeValue = size;
    capacityValue = capacity;
  }

  /**
   * Each value is read separately at call time, and later recordings do not change the returned
   * object.
   */
  public RingBufferMetrics getMetrics() {
    return new RingBufferMetrics(
        overflowCounter.get(), errorCounter.get(), sizeValue, capacityValue);
  }

  /**
   * Value holder whose fields are all final and set only in the constructor.
   */
  public static class RingBufferMetrics {

    private final long overflowCount;
    private final long errorCount;
    private final long size;
    private final long capacity;

    public RingBufferMetrics(long overflowCount, long errorCount, long size, long capacity) {
      this.overflowCount = overflowCount;
      this.errorCount = errorCount;
      this.size = size;
      this.capacity = capacity;
    }

    public long getOverflowCount() {
      return overflowCount;
    }

    public long getErrorCount() {
      return errorCount;
    }

    public long getSize() {
      return size;
    }

    public long getCapacity() {
      return capacity;
    }
  }
}
