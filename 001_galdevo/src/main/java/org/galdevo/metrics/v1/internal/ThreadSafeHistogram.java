/*
 * Double-buffers a histogram so recording and reading use separate instances. Writers record into
 * whichever of two TotalsCountingHistogram instances the atomic write reference points to.
 * prepareForRead swaps that reference to the other instance and makes the previous write target
 * the source for every getter. The getters throw until prepareForRead has run once, because
 * readRef starts null.
 */
package org.galdevo.metrics.v1.internal;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongConsumer;

class ThreadSafeHistogram implements RecordingHistogram {

    private final RecordingHistogram one;
    private final RecordingHistogram two;

    /**
     * Selects which instance prepareForRead installs next, so the two instances alternate on every
     * call.
     */
    private boolean isWritingToOne;

    private final AtomicReference<RecordingHistogram> writeRef;

    /**
     * Null until the first prepareForRead, so any getter or reset called before it fails with a
     * NullPointerException.
     */
    private Histogram readRef;

    ThreadSafeHistogram() {
        one = new TotalsCountingHistogram(inf, 2);
        two = new TotalsCountingHistogram(inf, 2);
        writeRef = new AtomicReference<>(one);
        isWritingToOne = true;
        readRef = null;
    }

    @Override
    public void recordValue(long value) {
        try {
            writeRef.get().recordValue(value);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // values outside the tracked range are dropped
        }
    }

    @Override
    public void prepareForRead() {
        final RecordingHistogram local;
        if (isWritingToOne) {
            isWritingToOne = false;
            // getAndSet hands back the instance writers were using while making the other one the
            // target. For example, after the first call readers see one and writers see two.
            local = writeRef.getAndSet(two);
        } else {
            isWritingToOne = true;
            local = writeRef.getAndSet(one);
        }
        readRef = local;
    }

    @Override
    public long getSamplesCount() {
        return readRef.getSamplesCount();
    }

    @Override
    public long getSum() {
        return readRef.getSum();
    }

    @Override
    public void iterateOverBuckets(LongConsumer consumer) {
        readRef.iterateOverBuckets(consumer);
    }

    @Override
    public long getMin() {
        return readRef.getMin();
    }

    @Override
    public long getMax() {
        return readRef.getMax();
    }

    @Override
    public void reset() {
        // Clears only the read-side instance, so it starts empty when the next swap makes it the
        // write target again.
        readRef.reset();
    }

}
