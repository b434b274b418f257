/*
 * Wraps one TotalsCountingHistogram for a single thread: recordValue writes into it, and every
 * read method queries that same object.
 */
package org.galdevo.metrics.v1.internal;

import java.util.function.LongConsumer;

public class SingleThreadHistogram implements Histogram {

    // variable for writing
    private final RecordingHistogram writeRef = new TotalsCountingHistogram(inf, 2);

    // values outside the histogram range are dropped
    public void recordValue(long value) {
        try {
            writeRef.recordValue(value);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }

    // getting and reading are the same object, not a copy
    private Histogram asReadRef() {
        return writeRef;
    }

    /**
     * Nothing needs preparing because readers see the writes directly, with no swap or copy.
     */
    @Override
    public void prepareForRead() {
    }

    @Override
    public long getSamplesCount() {
        return asReadRef().getSamplesCount();
    }

    @Override
    public long getSum() {
        return asReadRef().getSum();
    }

    @Override
    public void iterateOverBuckets(LongConsumer consumer) {
        asReadRef().iterateOverBuckets(consumer);
    }

    @Override
    public long getMin() {
        return asReadRef().getMin();
    }

    @Override
    public long getMax() {
        return asReadRef().getMax();
    }

    /**
     * Acts on the same object that writes go to, so whatever it clears affects later reads and
     * writes alike.
     */
    @Override
    public void reset() {
        asReadRef().reset();
    }
}
