/*
 * Drives a metric collector on a fixed period through the task framework. The first action ticks
 * the collector at once with the clock's current milliseconds. Each later callback ticks it again
 * and returns the same prebuilt action, so the task repeats every interval.
 */
package org.galdevo.metrics.v1;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.galdevo.metrics.v1.collector.MetricCollector;
import org.galdevo.task.ActionResult;
import org.galdevo.task.ActionScheduler;
import org.galdevo.task.ScheduledAction;

public class MetricCollectionScheduler implements ActionScheduler {
    private final ScheduledAction action;
    private final MetricCollector collector;
    private final Clock clock;

    public MetricCollectionScheduler(Clock clock, Duration interval, MetricCollector collector) {
        this.clock = clock;
        // The interval is truncated to whole milliseconds before it is handed to the action.
        this.action = ScheduledAction.callback(interval.toMillis(), TimeUnit.MILLISECONDS, this::scheduleNextCollectionEpoch);
        this.collector = collector;
    }

    @Override
    public ScheduledAction getFirstScheduledAction() {
        return scheduleNextCollectionEpoch(null);
    }

    private ScheduledAction scheduleNextCollectionEpoch(ActionResult ignored) {
        collector.tick(clock.millis());
        return action;
    }
}
