package org.galdevo.metrics.recorder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.agrona.collections.Long2ObjectHashMap;
import org.galdevo.ClientResponseImpl;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * Captures the initiator metrics with connection and procedure tags.
 *
 */
class DefaultInitiatorMetricsRecorder implements InitiatorMetricsRecorder {

    private Observer observer;
    /**
     * Two levels, connection id to procedure name to tags, so dropping a connection frees all its
     * procedure tags in one removal.
     */
    private final Long2ObjectHashMap<Map<String, Tags>> connectionIdStats = new Long2ObjectHashMap<>();

    @Override
    public void recordInvocation(
            final long connectionId,
            final String procedureName,
            final long invocationTimeNanos,
            final byte status,
            final Function<Long, Tags> parentTagsFn) {

        // setObserver must be called first; without it this fails fast with a
        // NullPointerException.
        Objects.requireNonNull(this.observer, "Observer cannot be null");
        // Identify the tags required to capture the metric.
        final Tags tags = getTags(connectionId, procedureName, parentTagsFn);

        // Increment the invoked stats
        observer.increment(VoltMetric.INITIATOR_PROCEDURE_INVOKED, tags);
        // Record the time taken for the procedure invocation.
        observer.recordTime(VoltMetric.INITIATOR_PROCEDURE_INVOKED_TIME, invocationTimeNanos, TimeUnit.NANOSECONDS,
                tags);
        // Based on the client response status.
        if (ClientResponseImpl.aborted(status)) {
            // Aborted is checked first, so a status is counted as aborted or failed, never both; a
            // success adds to neither.
            observer.increment(VoltMetric.INITIATOR_PROCEDURE_ABORTED, tags);
        } else if (ClientResponseImpl.failed(status)) {
            observer.increment(VoltMetric.INITIATOR_PROCEDURE_FAILED, tags);
        }
    }

    private Tags getTags(
            final long connectionId,
            final String procedureName,
            final Function<Long, Tags> parentTagsFn) {

        // parentTagsFn runs only when a connection and procedure pair is first seen; later calls
        // reuse the cached tags.
        return this.connectionIdStats
                // create a map to hold connection id to a specific procedure tag.
                .computeIfAbsent(connectionId, id -> new HashMap<>())
                // create a tag for the specific procedure if it not exits yet and return the same tags.
                .computeIfAbsent(
                        procedureName,
                        (Function<String, Tags>) procedure -> observer
                                .tags(parentTagsFn.apply(connectionId))
                                .with(VoltTag.PROCEDURE_NAME, procedure)
                                .create());
    }

    @Override
    public void onDroppedConnection(final long connectionId) {
        // Null when the connection never completed a transaction, so there is nothing to expire.
        final Map<String, Tags> removedProcedureTags = connectionIdStats.remove(connectionId);
        if (removedProcedureTags != null) {
            // For the connection release the tags related to the procedure that was using the connection prior to closure.
            removedProcedureTags.forEach((procedure, tags) -> observer.expireTags(tags));
        }
    }

    @Override
    public void setObserver(final Observer observer) {
        this.observer = observer;
    }
}
