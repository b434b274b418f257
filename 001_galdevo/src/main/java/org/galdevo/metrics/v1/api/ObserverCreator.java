/*
 * Picks the default or the no-op ObserverCreator singleton from MetricsConfiguration, then hands
 * out thread-safe or thread-local observers.
 */
package org.galdevo.metrics.v1.api;

import java.util.function.Consumer;

import org.galdevo.MetricsConfiguration;
import org.galdevo.metrics.v1.internal.DefaultObserverCreator;
import org.galdevo.metrics.v1.internal.NoopObserverCreator;

public interface ObserverCreator {

    static ObserverCreator get() {
        // The check runs on every get() call, so the result follows the configuration at the time
        // of the call.
        if (areMetricEnabled()) {
            return DefaultObserverCreator.getInstance();
        }
        return NoopObserverCreator.getInstance();
    }

    Observer threadSafe();

    Observer threadLocal(Runnable threadDisposableCallBack);

    Observer threadLocal(Consumer<Observer> threadDisposableCallBack);

    static boolean areMetricEnabled() {
        return MetricsConfiguration.areMetricsEnabled();
    }

}
