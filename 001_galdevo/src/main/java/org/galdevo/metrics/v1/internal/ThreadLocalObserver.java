/*
 * Records counters, histograms and value suppliers for the thread that constructs it, keyed first
 * by metric and then by the tags' TagId. Each recording call first checks that it runs on that
 * owner thread and throws IllegalStateException otherwise. The first call for a metric and tag set
 * lazily creates the inner map and a zero counter or empty histogram. tags() and tags(parent)
 * share one TagsBuilderImpl backed by the given pool.
 */
package org.galdevo.metrics.v1.internal;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.LongSupplier;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.TagsBuilder;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.collector.MetricsEncoderFactory;

public class ThreadLocalObserver extends AbstractObserver<SingleThreadCounter, SingleThreadHistogram> {

    private final TagsBuilderImpl builder;

    /**
     * Captured at construction, so the creating thread is the only one allowed to record.
     */
    private final long ownerThreadId = Thread.currentThread().getId();

    ThreadLocalObserver(TagsPool tagsPool, MetricsEncoderFactory factory) {
        super(new EnumMap<>(VoltMetric.class),
                new EnumMap<>(VoltMetric.class),
                new EnumMap<>(VoltMetric.class),
                new HashSet<>(),
                factory.getProducer(), factory::threadLocalEncoder, tagsPool);
        this.builder = new TagsBuilderImpl(tagsPool);
    }

    @Override
    public void dispose() {
        // Disposal just runs poll and does not check the thread.
        poll();
    }

    @Override
    public TagsBuilder tags() {
        return builder;
    }

    @Override
    public TagsBuilder tags(Tags parent) {
        // Adds the parent's entries to the shared builder, on top of anything added there but not
        // yet created.
        return builder.fromParent(parent);
    }

    @Override
    public void increment(VoltMetric metric, Tags tags) {
        increment(metric, 1, tags);
    }

    @Override
    public void increment(VoltMetric metric, long value, Tags tags) {
        verifyThread(tags);
        final TagId tagsId = tags.getId();
        // increment and record share one counter per metric and tags: increment(m, 5, t), then
        // record(m, 2, t), then increment(m, t) leaves the counter at 3.
        counters
                .computeIfAbsent(metric, key -> new HashMap<>())
                .computeIfAbsent(tagsId, key -> SingleThreadCounter.from())
                .add(value);
    }

    @Override
    public void recordHistogram(VoltMetric metric, long value, Tags tags) {
        verifyThread(tags);
        final TagId tagsId = tags.getId();
        histograms
                .computeIfAbsent(metric, key -> new HashMap<>())
                .computeIfAbsent(tagsId, key -> new SingleThreadHistogram())
                .recordValue(value);
    }

    @Override
    public void record(final VoltMetric vmetric, final long value, final Tags tags) {
        verifyThread(tags);
        final TagId tagsId = tags.getId();
        counters
                .computeIfAbsent(vmetric, key -> new HashMap<>())
                .computeIfAbsent(tagsId, key -> SingleThreadCounter.from())
                .set(value);
    }

    @Override
    public void register(final VoltMetric vmetric, final LongSupplier valueSupplier, final Tags tags) {
        verifyThread(tags);
        final TagId tagsId = tags.getId();
        valueSuppliers
                .computeIfAbsent(vmetric, key -> new HashMap<>())
                .put(tagsId, (Counter) valueSupplier::getAsLong);
    }

    private void verifyThread(Tags tags) {
        long currentTid = Thread.currentThread().getId();

        if (currentTid != ownerThreadId) {
            String msg = String.format("%s Expected to be executing on thread %d but it is %d(%s); %s.",
                    this.hashCode(),
                    ownerThreadId,
                    currentTid,
                    Thread.currentThread().getName(),
                    tags);
            throw new IllegalStateException(msg);
        }
    }
}
