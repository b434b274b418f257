package org.galdevo.metrics.v1.internal;

import java.util.function.LongConsumer;

import org.HdrHistogram_voltpatches.IntCountsHistogram;

/**
 * This class is a wrapper over an {@see org.HdrHistogram_voltpatches.IntCountsHistogram}
 * with two key differences:
 *
 * 1) It provides a way to get "raw" bucket counts so that the values can be converted
 *    into a cumulative sum of bucket counts
 *
 * 2) It also keeps track of the total samples value (bucket value times number of
 *    samples in that bucket). This does not take into account the full range of values.
 *
 */
public class TotalsCountingHistogram implements RecordingHistogram {
    private final IntCountsHistogram histogram;
    private long totalSum;
    private long maxValue;
    private long minValue;

    /**
     * The min and max sentinels make the first recorded value replace both.
     */
    public TotalsCountingHistogram(long highestTrackableValue, int numberOfSignificantValueDigits) {
        maxValue = Long.MIN_VALUE;
        minValue = Long.MAX_VALUE;
        histogram = new IntCountsHistogram(highestTrackableValue, numberOfSignificantValueDigits);
        reset();
    }

    /**
     * This class is read directly; only the double-buffered wrapper swaps, so this always throws.
     */
    @Override
    public void prepareForRead() {
        throw new RuntimeException("this method is not supported");
    }

    @Override
    public long getSamplesCount() {
        return histogram.getTotalCount();
    }

    @Override
    public long getSum() {
        return totalSum;
    }

    /**
     * Emits BUCKET_COUNT cumulative counts, one per bound in BUCKETS. Each bucket runs from just
     * past the previous bound's highest equivalent value to its own. Example: per-bucket counts 3,
     * 0, 5 emit 3, 3, 8.
     */
    @Override
    public void iterateOverBuckets(LongConsumer consumer) {
        long runningCount = 0;
        long bucketStart = 0;

        for (int i = 0; i < BUCKET_COUNT - 1; i++) {
            long start = bucketStart;
            long end = histogram.highestEquivalentValue(BUCKETS[i]);
            long value = histogram.getCountBetweenValues(start, end);

            runningCount += value;
            consumer.accept(runningCount);

            bucketStart = end + 1;
        }

        // The start here equals bucketStart after the loop. BUCKET_COUNT must be at least 2, else
        // BUCKETS[-1] throws.
        int lastElementIndex = BUCKET_COUNT - 1;

        long end = histogram.highestEquivalentValue(BUCKETS[lastElementIndex]);
        long start = histogram.highestEquivalentValue(BUCKETS[lastElementIndex - 1]) + 1;
        long value = histogram.getCountBetweenValues(start, end);

        runningCount += value;
        consumer.accept(runningCount);
    }

    @Override
    public long getMin() {
        // A non-positive totalSum reports 0 instead of the sentinel; this covers an empty
        // histogram and one holding only zeros.
        if (totalSum > 0L) {
            return minValue;
        }
        return 0L;
    }

    @Override
    public long getMax() {
        if (totalSum > 0L) {
            return maxValue;
        }
        return 0L;
    }

    @Override
    public void reset() {
        histogram.reset();
        totalSum = 0;
        maxValue = Long.MIN_VALUE;
        minValue = Long.MAX_VALUE;
    }

    @Override
    public void recordValue(long value) {
        // Min and max are taken before capping, so getMax can exceed Histogram.inf while the sum
        // and the buckets use the capped value.
        long capped = capToHistogramMaxValue(value);
        histogram.recordValue(capped);
        totalSum += capped;
        minValue = Math.min(value, minValue);
        maxValue = Math.max(value, maxValue);
    }

    protected long capToHistogramMaxValue(long duration) {
        return Math.min(duration, Histogram.inf);
    }

}
