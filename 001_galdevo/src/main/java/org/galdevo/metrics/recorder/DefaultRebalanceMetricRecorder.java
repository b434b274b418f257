/*
 * Publishes partition-rebalance progress as metadata. The constructor creates its own thread-safe
 * observer and registers a hand-off callback on it. On each hand-off, the supplier is asked for
 * the current stats points, and each point becomes one BALANCE_PARTITIONS record under an empty
 * tag set. Every figure in that record is turned into a string tag.
 */
package org.galdevo.metrics.recorder;

import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.elastic.BalancePartitionsStatistics;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultRebalanceMetricRecorder implements RebalanceMetricRecorder {
    /**
     * Queried on each hand-off, not at construction. It must return a non-null collection, since
     * forEach is called on the result; an empty collection records nothing.
     */
    private final Supplier<Collection<BalancePartitionsStatistics.StatsPoint>> dataSupplier;

    public DefaultRebalanceMetricRecorder(Supplier<Collection<BalancePartitionsStatistics.StatsPoint>> dataSupplier) {
        this.dataSupplier = dataSupplier;
        Observer observer = ObserverCreator.get().threadSafe();
        Tags emptyTagger = observer.tags().emptyTag();
        // The tick timestamp is not used. Every figure comes from the stats points themselves.
        observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> recordRebalance(directObserver, emptyTagger));
    }

    private void recordRebalance(DirectObserver direct, Tags emptyTagger) {
        Collection<BalancePartitionsStatistics.StatsPoint> statsPoints = dataSupplier.get();
        // Numbers are written with Long.toString or Double.toString. For example, a duration of
        // 3000 becomes "3000" and a rate of 12.5 becomes "12.5".
        statsPoints.forEach(point ->
            direct.recordMetadata(VoltMetric.BALANCE_PARTITIONS, emptyTagger,
                    Pair.of(VoltTag.BALANCE_IS_IN_PROGRESS, Boolean.toString(point.isRebalancingInProgress())),
                    Pair.of(VoltTag.BALANCE_DURATION, Long.toString(point.getDurationMillis())),
                    Pair.of(VoltTag.BALANCE_ID, Long.toString(point.getStartTimeMillis())),
                    Pair.of(VoltTag.BALANCE_PERCENTAGE_MOVED, Double.toString(point.getPercentageMoved())),
                    Pair.of(VoltTag.BALANCE_MOVED_ROWS, Long.toString(point.getMovedRows())),
                    Pair.of(VoltTag.BALANCE_ROWS_PER_SECOND, Double.toString(point.getRowsPerSecond())),
                    Pair.of(VoltTag.BALANCE_ESTIMATED_REMAINING, Double.toString(point.getEstimatedRemaining())),
                    Pair.of(VoltTag.BALANCE_MEGABYTES_PER_SECOND, Double.toString(point.getMegabytesPerSecond())),
                    Pair.of(VoltTag.BALANCE_CALLS_PER_SECOND, Double.toString(point.getInvocationsPerSecond())),
                    Pair.of(VoltTag.BALANCE_CALLS_LATENCY, Double.toString(point.getAverageInvocationLatency())),
                    Pair.of(VoltTag.BALANCE_CALLS_TIME, Double.toString(point.getAverageInvocationTime())),
                    Pair.of(VoltTag.BALANCE_CALLS_TRANSFER_TIME, Double.toString(point.getAverageInvocationTransferTime()))
            )
        );
    }
}
