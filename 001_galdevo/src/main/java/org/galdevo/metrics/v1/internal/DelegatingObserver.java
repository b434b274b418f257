/*
 * Passes every Observer call unchanged to the wrapped observer and returns its result, adding no
 * checks and no state of its own. A subclass that overrides some methods keeps forwarding for all
 * the others, including poll, handoff registration and dispose.
 */
package org.galdevo.metrics.v1.internal;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.MetricsHandoffAction;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.TagsBuilder;
import org.galdevo.metrics.v1.api.VoltMetric;

public class DelegatingObserver implements Observer {

    /**
     * Fixed at construction and not checked for null, so a null observer fails on the first
     * forwarded call.
     */
    private final Observer observer;

    public DelegatingObserver(Observer observer) {
        this.observer = observer;
    }

    @Override
    public TagsBuilder tags() {
        return observer.tags();
    }

    @Override
    public TagsBuilder tags(Tags parent) {
        return observer.tags(parent);
    }

    @Override
    public void expireTags(Tags tags) {
        observer.expireTags(tags);
    }

    @Override
    public void increment(VoltMetric metric, Tags tags) {
        observer.increment(metric, tags);
    }

    @Override
    public void increment(VoltMetric metric, long value, Tags tags) {
        observer.increment(metric, value, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, long durationNanos, Tags tags) {
        observer.recordTime(metric, durationNanos, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, Duration duration, Tags tags) {
        observer.recordTime(metric, duration, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, long duration, TimeUnit unit, Tags tags) {
        observer.recordTime(metric, duration, unit, tags);
    }

    @Override
    public void recordHistogram(VoltMetric metric, long value, Tags tags) {
        observer.recordHistogram(metric, value, tags);
    }

    @Override
    public void record(VoltMetric metric, long value, Tags tags) {
        observer.record(metric, value, tags);
    }

    @Override
    public void register(VoltMetric metric, LongSupplier valueSupplier, Tags tags) {
        observer.register(metric, valueSupplier, tags);
    }

    @Override
    public void poll() {
        observer.poll();
    }

    @Override
    public Disposable addOnMetricsHandoff(MetricsHandoffAction callback) {
        // The Disposable comes from the wrapped observer, so disposing it removes the callback
        // there.
        return observer.addOnMetricsHandoff(callback);
    }

    @Override
    public void dispose() {
        // Disposes the wrapped observer itself; the wrapper holds nothing else that needs
        // releasing.
        observer.dispose();
    }
}
