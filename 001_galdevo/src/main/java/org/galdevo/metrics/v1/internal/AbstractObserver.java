/*
 * Base for observers that keep counters, histograms and value suppliers in per-metric maps keyed
 * by TagId, plus a MetricEncoder built over those same maps. Every recordTime overload converts
 * its input to nanoseconds and passes it to recordHistogram. poll is driven by the producer's
 * collection epoch. When that epoch has moved past the last exported one, poll runs the handoff
 * callbacks, encodes the maps, and then drops data for tags queued by expireTags. Removal is
 * therefore deferred until after encoding, so expired tags still appear in that export.
 */
package org.galdevo.metrics.v1.internal;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.cliffc_voltpatches.high_scale_lib.NonBlockingHashSet;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Disposable;
import org.galdevo.metrics.v1.api.MetricsHandoffAction;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.collector.MetricProducer;
import org.galdevo.metrics.v1.internal.collector.MetricEncoder;
import org.galdevo.metrics.v1.internal.collector.MetricsEncoderFactory;

public abstract class AbstractObserver<COUNTER_TYPE extends Counter, HISTOGRAM_TYPE extends Histogram>
        implements ObserverInternal {
    protected final Set<Tags> markedForRemoval;
    protected final Map<VoltMetric, Map<TagId, COUNTER_TYPE>> counters;
    protected final Map<VoltMetric, Map<TagId, HISTOGRAM_TYPE>> histograms;
    protected final Map<VoltMetric, Map<TagId, Counter>> valueSuppliers;
    private final MetricEncoder<COUNTER_TYPE, HISTOGRAM_TYPE> metricEncoder;
    private final DirectObserver directObserver;

    private final MetricProducer producer;
    private final TagsPool tagsPool;
    private long currentExportEpoch;
    private volatile boolean exported;

    private final Set<MetricsHandoffAction> onHandoffCallbacks = new NonBlockingHashSet<>();

    AbstractObserver(Map<VoltMetric, Map<TagId, COUNTER_TYPE>> counters,
            Map<VoltMetric, Map<TagId, HISTOGRAM_TYPE>> histograms,
            Map<VoltMetric, Map<TagId, Counter>> valueSuppliers,
            Set<Tags> markedForRemoval,
            MetricProducer producer,
            MetricsEncoderFactory.EncoderCreator creator,
            TagsPool tagsPool) {
        this.counters = counters;
        this.histograms = histograms;
        this.valueSuppliers = valueSuppliers;
        this.markedForRemoval = markedForRemoval;
        this.producer = producer;
        // The encoder captures these exact map instances and reads their live contents, so the
        // fields must never be replaced with other maps.
        this.metricEncoder = creator.capture(counters, histograms, valueSuppliers);
        this.tagsPool = tagsPool;
        // This DirectObserver, which wraps this observer and its encoder, is the instance passed
        // to every handoff callback.
        this.directObserver = new DirectObserver(this, metricEncoder);
    }

    @Override
    public void recordTime(VoltMetric metric, long durationNanos, Tags tags) {
        recordHistogram(metric, durationNanos, tags);
    }

    @Override
    public void recordTime(VoltMetric metric, Duration duration, Tags tags) {
        recordTime(metric, duration.toNanos(), tags);
    }

    @Override
    public void recordTime(VoltMetric metric, long duration, TimeUnit unit, Tags tags) {
        recordTime(metric, convertTimeToNanos(duration, unit), tags);
    }

    private long convertTimeToNanos(long duration, TimeUnit unit) {
        // Only NANOSECONDS through SECONDS are converted. MINUTES, HOURS and DAYS fall to the
        // default and are recorded as Histogram.inf, so 2 minutes becomes 10_000_000_000 ns.
        // TimeUnit.toNanos saturates at Long.MAX_VALUE instead of overflowing.
        switch (unit) {
            case NANOSECONDS:
                return duration;
            case MICROSECONDS:
            case MILLISECONDS:
            case SECONDS:
                return unit.toNanos(duration);
            default:
                return Histogram.inf;
        }
    }

    @Override
    public void poll() {
        long currentCollectionEpoch = producer.getCurrentCollectionEpoch();
        // For example, with currentExportEpoch 3 and the producer at 4, this poll exports and
        // stores 4. A second poll while the producer is still at 4 exports nothing and sets
        // exported to false.
        if (currentExportEpoch < currentCollectionEpoch) {
            // first call "onHandoffCallbacks", then get data, then drop state
            currentExportEpoch = currentCollectionEpoch;
            // The epoch field is updated before the callbacks run, and each callback receives the
            // new epoch together with the shared DirectObserver.
            onHandoffCallbacks.forEach(callback -> callback.beforeHandoff(directObserver, currentCollectionEpoch));

            // get data
            metricEncoder.encode();

            // after data collection clear postponed cache
            dropDataForRemovedTags();
            // The flag reports only whether the most recent poll encoded data, not whether any
            // poll ever did.
            exported = true;
        } else {
            exported = false;
        }
    }

    @Override
    public Disposable addOnMetricsHandoff(MetricsHandoffAction onMetricsHandoffAction) {
        onHandoffCallbacks.add(onMetricsHandoffAction);
        // The returned Disposable removes exactly this callback. Because callbacks are kept in a
        // set, adding the same instance twice keeps a single entry, and one dispose removes it.
        return () -> onHandoffCallbacks.remove(onMetricsHandoffAction);
    }

    @Override
    @VisibleForTesting
    public void clear() {
        // Unlike resetAll, this keeps value suppliers, the removal queue and the handoff
        // callbacks.
        counters.clear();
        histograms.clear();
    }

    @Override
    @VisibleForTesting
    public void resetAll() {
        counters.clear();
        histograms.clear();
        valueSuppliers.clear();
        markedForRemoval.clear();
        onHandoffCallbacks.clear();
    }

    @VisibleForTesting
    public void resetEpoch() {
        // With the epoch back at zero, the next poll exports again as soon as the producer's epoch
        // is above zero.
        currentExportEpoch = 0;
    }

    @VisibleForTesting
    public boolean hasExported() {
        return exported;
    }

    @VisibleForTesting
    public void resetExportFlag() {
        exported = false;
    }

    @Override
    public void expireTags(Tags tags) {
        // Null is ignored. The tags are only queued here; their data stays in the maps until the
        // next poll that actually exports.
        if (tags != null) {
            markedForRemoval.add(tags);
        }
    }

    private void dropDataForRemovedTags() {
        // Removal works by TagId across every metric, so the cost is the number of metrics times
        // the number of queued tags, repeated for each of the three map kinds.
        for (var tags2Counters : counters.values()) {
            for (var tags : markedForRemoval) {
                tags2Counters.remove(tags.getId());
            }
        }

        for (var tags2Histograms : histograms.values()) {
            for (var tags : markedForRemoval) {
                tags2Histograms.remove(tags.getId());
            }
        }

        for (var tags2Suppliers : valueSuppliers.values()) {
            for (var tags : markedForRemoval) {
                tags2Suppliers.remove(tags.getId());
            }
        }

        // The pool is told the tags are expired only after all three maps are purged, and the
        // queue is emptied last.
        for (var tags : markedForRemoval) {
            tagsPool.markAsExpired(tags);
        }
        markedForRemoval.clear();
    }
}
