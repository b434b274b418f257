package org.galdevo.metrics.recorder;

import com.google.common.annotations.VisibleForTesting;

import java.util.function.LongSupplier;

import org.galdevo.SiteId;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.ObserverCreator;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultStarvationMetricsRecorder implements StarvationMetricsRecorder {
    /**
     * Both fields are read by the handoff callback as well as by begin and end.
     */
    private volatile boolean starved = false;
    private volatile long starvationStartTime;
    private final Tags tags;
    private final LongSupplier clock;

    /**
     * This default observer builds the tags. Periodic idle time is recorded only once setObserver
     * registers the handoff callback.
     */
    private Observer observer = ObserverCreator.get().threadSafe();

    public DefaultStarvationMetricsRecorder(SiteId siteId, LongSupplier clock) {
        tags = observer.tags()
                .with(VoltTag.SITE_ID, siteId.intValue())
               .create();
        this.clock = clock;
    }

    @Override
    public void setObserver(Observer observer) {
        this.observer = observer;
        this.observer.addOnMetricsHandoff(this::recordIdleTimeIfIsStarving);
    }

    @Override
    public void beginStarvation() {
        // A repeated begin is ignored, so the start time is not reset. The pauses are the count of
        // the idle time histogram.
        if (!this.starved) {
            this.starved = true;
            this.starvationStartTime = clock.getAsLong();
        }
    }

    @Override
    public void endStarvation() {
        if (this.starved) {
            this.starved = false;
            recordIdleTime(clock.getAsLong());
        }
    }

    @VisibleForTesting
    protected Tags getTags() {
        return tags;
    }

    private void recordIdleTimeIfIsStarving(DirectObserver directObserver, long tickTimestamp) {
        if (starved) {
            // A long starvation is recorded in slices, with the start moved to each tick so no
            // interval is counted twice. The slice ends on the recorder's clock, not at the tick's
            // timestamp (epoch ms). Example: begin at 100, tick at 150 records 50, end at 180
            // records 30.
            starvationStartTime = recordIdleTime(clock.getAsLong());
        }
    }

    private long recordIdleTime(long starvationEndTime) {
        long durationInNanos = starvationEndTime - starvationStartTime;
        observer.recordHistogram(VoltMetric.IDLE_TIME_PAUSES, durationInNanos, tags);
        return starvationEndTime;
    }
}
