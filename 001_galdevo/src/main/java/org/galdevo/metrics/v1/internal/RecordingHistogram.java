/*
 * A Histogram that also accepts new values through recordValue.
 */
package org.galdevo.metrics.v1.internal;

public interface RecordingHistogram extends Histogram {
    void recordValue(long value);
}
