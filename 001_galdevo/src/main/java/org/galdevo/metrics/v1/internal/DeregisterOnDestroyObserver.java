/*
 * Per-call handle returned by the creator's threadLocal, wrapping that thread's shared
 * ThreadLocalObserver and owning exactly one tick action. Every method except getOnTickAction and
 * hasExported first checks the destroyed flag and throws IllegalStateException once the handle is
 * disposed; otherwise it forwards to the delegate. dispose unregisters the tick action from the
 * creator, disposes the delegate and then marks the handle destroyed, so calling dispose a second
 * time throws.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.MetricsHandoffAction;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.TagsBuilder;
import org.galdevo.metrics.v1.api.VoltMetric;

public class DeregisterOnDestroyObserver implements ObserverInternal {

    private final ObserverCreatorInternal observerCreator;
    private final ThreadLocalObserver delegate;
    private final Runnable onTickAction;
    /**
     * A plain, non-volatile flag that only dispose ever sets.
     */
    private boolean isDestroyed;

    public DeregisterOnDestroyObserver(ObserverCreatorInternal observerCreator, ThreadLocalObserver delegate, Runnable onTickAction) {
        this.observerCreator = observerCreator;
        this.delegate = delegate;
        this.onTickAction = onTickAction;
    }

    @VisibleForTesting
    public Runnable getOnTickAction() {
        // Returns the same Runnable that was registered with the creator, which is the one dispose
        // removes.
        return onTickAction;
    }

    @Override
    public TagsBuilder tags() {
        verifyNotDestroyed();
        return delegate.tags();
    }

    @Override
    public TagsBuilder tags(Tags parent) {
        verifyNotDestroyed();
        return delegate.tags(parent);
    }

    @Override
    public void expireTags(Tags tags) {
        verifyNotDestroyed();
        delegate.expireTags(tags);
    }

    @Override
    public void increment(VoltMetric metric, Tags tags) {
        verifyNotDestroyed();
        delegate.increment(metric, tags);
    }

    @Override
    public void increment(VoltMetric metric, long value, Tags tags) {
        verifyNotDestroyed();
        delegate.increment(metric, value, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, long durationNanos, Tags tags) {
        verifyNotDestroyed();
        delegate.recordTime(metric, durationNanos, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, Duration duration, Tags tags) {
        verifyNotDestroyed();
        delegate.recordTime(metric, duration, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, long duration, TimeUnit unit, Tags tags) {
        verifyNotDestroyed();
        delegate.recordTime(metric, duration, unit, tags);
    }

    @Override
    public void recordHistogram(VoltMetric metric, long value, Tags tags) {
        verifyNotDestroyed();
        delegate.recordHistogram(metric, value, tags);
    }

    @Override
    public void record(VoltMetric metric, long value, Tags tags) {
        verifyNotDestroyed();
        delegate.record(metric, value, tags);
    }

    @Override
    public void register(VoltMetric metric, LongSupplier valueSupplier, Tags tags) {
        verifyNotDestroyed();
        delegate.register(metric, valueSupplier, tags);
    }

    @Override
    public void poll() {
        verifyNotDestroyed();
        delegate.poll();
    }

    @Override
    public Disposable addOnMetricsHandoff(MetricsHandoffAction callback) {
        verifyNotDestroyed();
        return delegate.addOnMetricsHandoff(callback);
    }

    @Override
    public void dispose() {
        verifyNotDestroyed();
        // The tick action is removed first, so later ticks stop reaching the delegate once it has
        // been disposed.
        observerCreator.removeOnTickAction(onTickAction);
        // Several handles on the same thread share this delegate, so disposing one handle disposes
        // the delegate for the others too, even though their own flags stay false.
        delegate.dispose();
        // The flag is set last, so if removal or the delegate's dispose throws, the handle is not
        // marked destroyed and dispose can be called again.
        this.isDestroyed = true;
    }

    @Override
    public void clear() {
        verifyNotDestroyed();
        delegate.clear();
    }

    @Override
    public void resetAll() {
        verifyNotDestroyed();
        delegate.resetAll();
    }

    @VisibleForTesting
    public boolean hasExported() {
        // Skips the destroyed check, so this still answers after dispose.
        return delegate.hasExported();
    }

    private void verifyNotDestroyed() {
        if (isDestroyed) {
            throw new IllegalStateException("Observer already destroyed");
        }
    }
}
