/*
 * Keeps a plain long with no synchronization; instances come only from the from factories, and add
 * and set return this for chaining.
 */
package org.galdevo.metrics.v1.internal;

/**
 * Single threaded counter for the separate thread observer.
 */
class SingleThreadCounter implements Counter {

    // single thread writable value
    private long counter;

    private SingleThreadCounter(long value) {
        this.counter = value;
    }

    public static SingleThreadCounter from(long value) {
        return new SingleThreadCounter(value);
    }

    public static SingleThreadCounter from() {
        return new SingleThreadCounter(0);
    }

    /**
     * The sum follows Java long arithmetic, so it wraps past Long.MAX_VALUE without an error.
     */
    public SingleThreadCounter add(long value) {
        counter += value;
        return this;
    }

    public SingleThreadCounter set(long value) {
        counter = value;
        return this;
    }

    @Override
    public long get() {
        return counter;
    }
}
