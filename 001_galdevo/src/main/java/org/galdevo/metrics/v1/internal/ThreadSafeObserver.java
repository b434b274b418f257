/*
 * Records counters, histograms and supplier-backed gauges in nested concurrent maps keyed first by
 * metric and then by tag id, so many threads can record without locks. Tag builders are kept per
 * thread and reused: each tags call clears the calling thread's builder and returns that same
 * object. A thread must therefore finish building one set of tags before asking for another.
 * Histograms are ThreadSafeHistogram instances, and encoding uses the factory's thread-safe
 * encoder and producer.
 */
package org.galdevo.metrics.v1.internal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.cliffc_voltpatches.high_scale_lib.NonBlockingHashMap;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.TagsBuilder;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.collector.MetricsEncoderFactory;

public class ThreadSafeObserver extends AbstractObserver<ThreadSafeCounter, ThreadSafeHistogram> {

    /**
     * One builder per thread, created on first use from the shared tags pool.
     */
    private final ThreadLocal<TagsBuilderImpl> threadLocalTagsLookupId;

    ThreadSafeObserver(TagsPool tagsPool, MetricsEncoderFactory factory) {
        super(new NonBlockingHashMap<>(),
              new NonBlockingHashMap<>(),
              new NonBlockingHashMap<>(),
              ConcurrentHashMap.newKeySet(),
              factory.getProducer(),
              factory::threadSafeEncoder,
              tagsPool);
        threadLocalTagsLookupId = ThreadLocal.withInitial(() -> new TagsBuilderImpl(tagsPool));
    }

    @Override
    public TagsBuilder tags() {
        TagsBuilderImpl result = threadLocalTagsLookupId.get();
        result.clear();
        return result;
    }

    @Override
    public TagsBuilder tags(Tags parent) {
        TagsBuilderImpl tagsBuilder = threadLocalTagsLookupId.get();
        tagsBuilder.clear();
        // Applied after clear so the builder starts with exactly the parent's tags.
        tagsBuilder.fromParent(parent);
        return tagsBuilder;
    }

    @Override
    public void increment(VoltMetric metric, Tags tags) {
        increment(metric, 1L, tags);
    }

    @Override
    public void increment(VoltMetric metric, long value, Tags tags) {
        TagId tagsId = tags.getId();
        // The nested computeIfAbsent creates the per-metric map and the per-tag counter on first
        // use. Later calls add to that same counter, so two increments of 3 give 6.
        counters.computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
                .computeIfAbsent(tagsId, key -> ThreadSafeCounter.zero())
                .add(value);
    }

    @Override
    public void recordHistogram(VoltMetric metric, long value, Tags tags) {
        TagId tagsId = tags.getId();
        // Lazily creates one double-buffered histogram per metric and tag id. Values outside its
        // range are dropped inside recordValue.
        histograms.computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
                  .computeIfAbsent(tagsId,  key -> new ThreadSafeHistogram())
                  .recordValue(value);
    }

    @Override
    public void record(VoltMetric metric, long value, Tags tags) {
        TagId tagsId = tags.getId();
        // compute always replaces any existing counter with a fresh zero counter before set. Only
        // the last recorded value is kept, so recording 5 then 2 leaves 2.
        counters.computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
                .compute(tagsId, (key, counter) -> ThreadSafeCounter.zero())
                .set(value);
    }

    @Override
    public void register(VoltMetric metric, LongSupplier valueSupplier, Tags tags) {
        TagId tagsId = tags.getId();
        // put replaces any supplier already registered for the same metric and tags. The supplier
        // is adapted to Counter through a method reference.
        valueSuppliers.computeIfAbsent(metric, key -> new NonBlockingHashMap<>())
                .put(tagsId, (Counter) valueSupplier::getAsLong);
    }

}
