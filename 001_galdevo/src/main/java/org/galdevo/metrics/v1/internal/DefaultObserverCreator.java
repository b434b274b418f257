/*
 * Process-wide singleton that hands out observers: one shared thread-safe observer, and one
 * ThreadLocalObserver for each calling thread. All of them share a single TagsPool and
 * MetricsEncoderFactory. Observers are tracked in a concurrent set exposed read-only, and tick
 * actions are kept in a concurrent set that triggerOnTickActions runs in turn. The thread-safe
 * observer's poll is registered as a tick action by init, both at construction and again after
 * clean.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.collector.MetricProducerSupplier;
import org.galdevo.metrics.v1.internal.collector.MetricsEncoderFactory;

public class DefaultObserverCreator implements ObserverCreatorInternal {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultObserverCreator.class.getSimpleName());

    /**
     * Created during class initialisation through the private constructor, so every caller of
     * getInstance shares this one object.
     */
    private static final ObserverCreatorInternal instance = new DefaultObserverCreator();
    private final TagsPool tagsPool;
    private final Set<Observer> observers;
    private final Set<Observer> readOnlyObservers;
    private final MetricProducerSupplier collectorSupplier;
    private final MetricsEncoderFactory encoderFactory;
    private final Set<Runnable> onTickActions;
    private final ObserverInternal threadSafe;

    public static ObserverCreatorInternal getInstance() {
        return instance;
    }

    /**
     * A thread gets the same ThreadLocalObserver on every call, but each threadLocal call wraps it
     * in a new handle that has its own tick action.
     */
    private final ThreadLocal<ThreadLocalObserver> holder = new ThreadLocal<>();

    private DefaultObserverCreator() {
        this.tagsPool = new TagsPool();
        this.observers = ConcurrentHashMap.newKeySet();
        this.readOnlyObservers = Collections.unmodifiableSet(observers);
        this.collectorSupplier = new MetricProducerSupplier();
        this.encoderFactory = new MetricsEncoderFactory(collectorSupplier);
        this.onTickActions = ConcurrentHashMap.newKeySet();

        this.threadSafe = new ThreadSafeObserver(tagsPool, encoderFactory);
        init();
    }

    @Override
    public ObserverInternal threadLocal(Consumer<Observer> onTickAction) {
        ThreadLocalObserver observer = holder.get();
        // The first call on a thread creates the observer, stores it and adds it to observers. In
        // this class only clean removes it from that set.
        if (observer == null) {
            observer = new ThreadLocalObserver(tagsPool, encoderFactory);
            holder.set(observer);
            observers.add(observer);
        }

        // always register on tick action as it may differ per registered observer
        Runnable actualAction = registerOnTickAction(observer, onTickAction);

        return new DeregisterOnDestroyObserver(this, observer, actualAction);
    }

    @Override
    public ObserverInternal threadLocal(Runnable onTickAction) {
        // Every call builds a new lambda, so each registration is a separate tick action even if
        // the same Runnable is passed twice.
        return threadLocal(observer -> onTickAction.run());
    }

    @Override
    public ObserverInternal threadSafe() {
        return this.threadSafe;
    }

    @Override
    public void removeOnTickAction(Runnable action) {
        onTickActions.remove(action);
    }

    @Override
    public void triggerOnTickActions() {
        // Iterating a concurrent key set is weakly consistent, so an action added or removed
        // during the loop may or may not run on this tick.
        for (Runnable action : onTickActions) {
            try {
                action.run();
            } catch (Exception e) {
                LOGGER.warn("Metric system experienced exception and will ignore it.", e);
            }
        }
    }

    @Override
    public Collection<Runnable> getOnTickActions() {
        // Returns the live mutable set, not a read-only view, unlike getObservers.
        return onTickActions;
    }

    @Override
    public Set<Observer> getObservers() {
        return readOnlyObservers;
    }

    @Override
    public TagsPool getTagsPool() {
        return this.tagsPool;
    }

    @Override
    public MetricProducerSupplier getCounterCollectorSupplier() {
        return this.collectorSupplier;
    }

    @Override
    public void clean() {
        // holder.remove clears only the calling thread's observer; other threads keep theirs even
        // though the observers set is emptied. The thread-safe observer is reset, its epoch set to
        // zero, and then init registers it again.
        tagsPool.clean();
        holder.remove();
        observers.clear();
        onTickActions.clear();
        threadSafe.resetAll();
        ((ThreadSafeObserver) threadSafe).resetEpoch();
        init();
    }

    @VisibleForTesting
    public void setObserver(ThreadLocalObserver observer) {
        // Replaces this thread's observer without adding it to observers and without registering a
        // tick action.
        holder.set(observer);
    }

    private void init() {
        observers.add(threadSafe);
        registerOnTickAction(threadSafe::poll);
    }

    private void registerOnTickAction(Runnable action) {
        this.onTickActions.add(action);
    }

    private Runnable registerOnTickAction(Observer observer, Consumer<Observer> action) {
        // The wrapping lambda is unique per call, and the returned reference is the key that
        // removeOnTickAction needs to unregister it.
        Runnable curriedAction = () -> action.accept(observer);
        this.onTickActions.add(curriedAction);
        return curriedAction;
    }
}
