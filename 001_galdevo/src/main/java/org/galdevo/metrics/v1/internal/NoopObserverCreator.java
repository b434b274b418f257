/*
 * Supplies the path chosen by ObserverCreatorInternal.internal() when
 * ObserverCreator.areMetricEnabled() is false. A single instance hands out one shared NoopObserver
 * for every thread-local or thread-safe request. That observer discards all recorded values, and
 * its tags builder returns one fixed Tags object whatever keys are added. The matching tags pool
 * returns that same object for any id and refuses to create new tags, so nothing accumulates while
 * metrics are off.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.MetricsHandoffAction;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.TagsBuilder;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.metrics.v1.collector.MetricProducerSupplier;

public class NoopObserverCreator implements ObserverCreatorInternal {

    /**
     * The constructor is private, so getInstance always yields this one object.
     */
    private static final ObserverCreatorInternal INSTANCE = new NoopObserverCreator();

    private static final Disposable NO_OP_DISPOSABLE = () -> {};

    /**
     * Only get works on this pool; create throws IllegalStateException.
     */
    private final TagsPool tagsPool = new NoopTagsPool();
    private final ObserverInternal observer = new NoopObserver();
    /**
     * Callers iterating the observers see only the shared no-op observer.
     */
    private final Set<Observer> observers = ImmutableSet.of(observer);
    private final MetricProducerSupplier counterCollectorSupplier = new MetricProducerSupplier();

    public static ObserverCreatorInternal getInstance() {
        return INSTANCE;
    }

    private NoopObserverCreator() {
    }

    @Override
    public ObserverInternal threadLocal(Consumer<Observer> onTickAction) {
        return observer;
    }

    @Override
    public ObserverInternal threadLocal(Runnable onTickAction) {
        return observer;
    }


    @Override
    public ObserverInternal threadSafe() {
        return observer;
    }

    @Override
    public void removeOnTickAction(Runnable action) {
    }

    @Override
    public void triggerOnTickActions() {

    }

    @Override
    public Collection<Runnable> getOnTickActions() {
        return Collections.emptySet();
    }

    @Override
    public Set<Observer> getObservers() {
        return observers;
    }

    @Override
    public TagsPool getTagsPool() {
        return tagsPool;
    }

    @Override
    public MetricProducerSupplier getCounterCollectorSupplier() {
        return counterCollectorSupplier;
    }

    @Override
    public void clean() {
    }

    /**
     * Every recording method ignores its arguments, and both tags methods return the same builder,
     * so a parent passed to tags(Tags) is not copied.
     */
    public static class NoopObserver implements ObserverInternal {

        private final TagsBuilder builder = new NoopTagsBuilder();

        @Override
        public TagsBuilder tags() {
            return builder;
        }

        @Override
        public TagsBuilder tags(Tags parent) {
            return builder;
        }

        @Override
        public void increment(VoltMetric metric, Tags tags) {

        }

        @Override
        public void increment(VoltMetric metric, long value, Tags tags) {

        }

        @Override
        public void recordTime(VoltMetric metric, long durationNanos, Tags tags) {

        }

        @Override
        public void recordTime(VoltMetric metric, Duration duration, Tags tags) {

        }

        @Override
        public void recordTime(VoltMetric metric, long duration, TimeUnit unit, Tags tags) {

        }

        @Override
        public void recordHistogram(VoltMetric metric, long value, Tags tags) {

        }

        @Override
        public void record(VoltMetric metric, long value, Tags tags) {

        }

        @Override
        public void register(VoltMetric metric, LongSupplier valueSetter, Tags tags) {

        }

        @Override
        public void expireTags(Tags tags) {

        }

        @Override
        public void poll() {

        }

        @Override
        public Disposable addOnMetricsHandoff(MetricsHandoffAction callback) {
            // The returned disposable does nothing, and the callback is never stored or called.
            return NO_OP_DISPOSABLE;
        }

        @Override
        public void clear() {

        }

        @Override
        public void resetAll() {

        }
    }

    @VisibleForTesting
    static class NoopTagsBuilder implements TagsBuilder {

        /**
         * Carries TagId.INVALID_ID and a single UNKNOWN entry; every create and emptyTag call
         * returns this object, so all tags built while metrics are disabled are the same instance.
         */
        static final Tags oneTagsForAll = new Tags(TagId.INVALID_ID, new EnumMap<>(Collections.singletonMap(VoltTag.UNKNOWN, "UNKNOWN")));

        /**
         * The key and value are dropped; chaining still works because this builder is returned.
         */
        @Override
        public TagsBuilder with(VoltTag key, String value) {
            return this;
        }

        @Override
        public TagsBuilder with(VoltTag key, long value) {
            return this;
        }

        @Override
        public TagsBuilder with(VoltTag key, int value) {
            return this;
        }

        @Override
        public Tags create() {
            return oneTagsForAll;
        }

        @Override
        public Tags emptyTag() {
            return oneTagsForAll;
        }
    }

    /**
     * Unlike the base pool, get never throws TagsPoolMissException: any id, including one never
     * created, maps to the shared placeholder tags.
     */
    private static class NoopTagsPool extends TagsPool {


        @Override
        public Tags create(EnumMap<VoltTag, Object> lid) {
            throw new IllegalStateException("Illegal call - metrics are disabled.");
        }

        @Override
        public Tags get(long id) {
            return NoopTagsBuilder.oneTagsForAll;

        }

    }

}
