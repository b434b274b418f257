/*
 * Wraps an AtomicLong so several threads can add to or set the same counter; add and set return
 * this, and a set racing with adds keeps whichever write lands last.
 */
package org.galdevo.metrics.v1.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counter for a threadsafe-observer.
 */
public class ThreadSafeCounter implements Counter {

    private final AtomicLong counter;

    private ThreadSafeCounter(long value) {
        this.counter = new AtomicLong(value);
    }

    /**
     * Same result as from(0).
     */
    public static ThreadSafeCounter zero() {
        return new ThreadSafeCounter(0);
    }

    public static ThreadSafeCounter from(long value) {
        return new ThreadSafeCounter(value);
    }

    public ThreadSafeCounter add(long value) {
        counter.addAndGet(value);
        return this;
    }

    public ThreadSafeCounter set(long value) {
        counter.set(value);
        return this;
    }

    @Override
    public long get() {
        return counter.get();
    }
}
