/*
 * Lets an MBean client drive a MetricCollector by hand. requestTick resets the export flag on each
 * registered thread-local observer and on the thread-safe observer, then ticks the collector with
 * the clock's current time. clearCollectedMetrics clears those observers and then the collector's
 * own counter state. tryFinalizeEpochWithSnapshot passes straight through.
 */
package org.galdevo.metrics.v1.collector;

import java.time.Clock;

import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.internal.AbstractObserver;
import org.galdevo.metrics.v1.internal.ObserverCreatorInternal;
import org.galdevo.metrics.v1.internal.ThreadLocalObserver;
import org.galdevo.metrics.v1.internal.ThreadSafeObserver;

public class MetricCollectorAdmin implements MetricCollectorAdminMBean {
    private final MetricCollector collector;
    private final Clock clock;

    public MetricCollectorAdmin(MetricCollector collector, Clock clock) {
        this.collector = collector;
        this.clock = clock;
    }

    @Override
    public void requestTick() {
        // Export flags are reset before the tick, so every observer's flag is already reset when
        // the new epoch starts.
        ObserverCreatorInternal.internal().getObservers()
                .stream()
                .filter(i -> i instanceof ThreadLocalObserver)
                .map(i -> (ThreadLocalObserver)i)
                .forEach(AbstractObserver::resetExportFlag);
        ((ThreadSafeObserver)ObserverCreator.get().threadSafe()).resetExportFlag();

        // The epoch is milliseconds from the injected Clock, so a fixed Clock gives a predictable
        // epoch.
        long millis = clock.millis();
        collector.tick(millis);
    }

    @Override
    public void tryFinalizeEpochWithSnapshot() {
        collector.finalizePreviousEpochWithSnapshot();
    }

    @Override
    public void clearCollectedMetrics() {
        ObserverCreatorInternal internalCreator = ObserverCreatorInternal.internal();
        internalCreator.getObservers().stream()
                .filter(i -> i instanceof ThreadLocalObserver)
                .map(i -> (ThreadLocalObserver)i)
                .forEach(AbstractObserver::clear);
        internalCreator.threadSafe().clear();

        // The collector is cleared last, after every observer.
        collector.clearCollectedMetrics();
    }
}
