/*
 * Read-only source of a long value, used as the type of value-supplier entries in observers.
 */
package org.galdevo.metrics.v1.internal;

public interface Counter {
    long get();
}
