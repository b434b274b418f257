/*
 * Lists the units a metric's values are expressed in, read through VoltMetric.getUnit.
 */
package org.galdevo.metrics.v1.api;

public enum VoltUnit {
    BYTES,
    BYTES_PER_SECOND,
    NANOSECONDS,
    MICROSECONDS,
    MILLISECONDS,
    SECONDS,
    COUNTS,
    PERCENT,
    INFO,
    OFFSET, // e.g. for topic metrics
    UNKNOWN
}
