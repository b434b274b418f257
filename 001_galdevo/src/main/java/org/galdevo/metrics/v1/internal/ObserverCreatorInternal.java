package org.galdevo.metrics.v1.internal;

import java.util.Collection;
import java.util.Set;

import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.collector.MetricProducerSupplier;

public interface ObserverCreatorInternal extends ObserverCreator {

    /**
     * Default start for the observer creator.
     * @return creator
     */
    static ObserverCreatorInternal internal() {
        // The choice between the real creator and the no-op singleton is made on every call, from
        // ObserverCreator.areMetricEnabled().
        if (ObserverCreator.areMetricEnabled()) {
            return DefaultObserverCreator.getInstance();
        }
        return NoopObserverCreator.getInstance();
    }

    Set<Observer> getObservers();

    TagsPool getTagsPool();

    MetricProducerSupplier getCounterCollectorSupplier();

    /**
     * Clean the metric observers
     */
    void clean();

    /**
     * A observer that is safe to be used in multiple threads.
     *
     * @return threadSafeobserver
     */
    @Override
    ObserverInternal threadSafe();

    /**
     * Remove the on tick actions.
     * @param action the action to remove
     */
    void removeOnTickAction(Runnable action);

    /**
     * Trigger the on tick actions.
     */
    void triggerOnTickActions();

    /**
     * Get all the registered on tick actions
     * @return All registered actions
     */
    Collection<Runnable> getOnTickActions();
}
