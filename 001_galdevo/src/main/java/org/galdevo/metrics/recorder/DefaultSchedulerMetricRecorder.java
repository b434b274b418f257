/*
 * Tracks the status of scheduled tasks and records their run metrics. A concurrent map holds the
 * current tag set for each task name. Lifecycle callbacks replace that tag set with new tags
 * carrying the status, and at startup also origin, scope and partition, expiring the old tags when
 * they differ. completed records counts and times under the task's tags and ignores unknown names.
 * On each hand-off, every task's tags are recorded as SCHEDULER_ACTION_STATUS metadata, and a
 * CANCELED task is reported once, then expired and removed.
 */
package org.galdevo.metrics.recorder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class DefaultSchedulerMetricRecorder implements SchedulerMetricRecorder {
    /**
     * A ConcurrentHashMap lets the hand-off loop iterate and remove entries while compute calls
     * update it, without ConcurrentModificationException.
     */
    private final Map<String, Tags> task2Tags = new ConcurrentHashMap<>();
    private final Observer observer;

    DefaultSchedulerMetricRecorder(Observer observer) {
        this.observer = observer;

        observer.addOnMetricsHandoff((directObserver, tickTimestamp) -> {
            for (Map.Entry<String, Tags> entry : task2Tags.entrySet()) {
                Tags tagger = entry.getValue();
                directObserver.recordMetadata(VoltMetric.SCHEDULER_ACTION_STATUS, tagger);
                // The removal check runs after the metadata call, so a CANCELED status is still
                // reported in this tick before the entry goes away.
                removeTagsWhenDestroyed(observer, entry);
            }
        });
    }

    @Override
    public void initialized(String name, Status status) {
        // compute replaces the entry atomically per key. Status-only tags drop origin, scope and
        // partition set at startup. Example: a running task on partition 3 that becomes FAILED
        // keeps only TASK_NAME and TASK_STATUS.
        task2Tags.compute(name, (key, existing) -> overrideStatus(key, existing, status.name()));
    }

    @Override
    public void initializedRunning(String name, boolean isSystemTask, Enum<?> scope, int scopeId) {
        task2Tags.compute(name, (key, existing) -> overrideOnStartup(key, existing, isSystemTask, scope.name(), scopeId));
    }

    @Override
    public void terminated(String name, Status status, String message) {
        task2Tags.compute(name, (key, existing) -> overrideStatus(key, existing, status.name()));
    }

    @Override
    public void completed(String name, long executionTime, long waitTime,
                          ExecutionTarget target, ExecutionResult result) {
        // A task that has not been initialized has no tags, so its completions record nothing.
        Tags tags = task2Tags.get(name);
        if (tags != null) {
            if (target == ExecutionTarget.TASK) {
                observer.increment(VoltMetric.SCHEDULER_TASK_INVOCATION, tags);
                observer.recordTime(VoltMetric.SCHEDULER_TASK_EXECUTION_TIME, executionTime, tags);
                observer.recordTime(VoltMetric.SCHEDULER_TASK_WAIT_TIME, waitTime, tags);
            } else if (target == ExecutionTarget.PROCEDURE) {
                observer.increment(VoltMetric.SCHEDULER_PROCEDURE_INVOCATION, tags);
                observer.recordTime(VoltMetric.SCHEDULER_PROCEDURE_EXECUTION_TIME, executionTime, tags);
                observer.recordTime(VoltMetric.SCHEDULER_PROCEDURE_WAIT_TIME, waitTime, tags);

                // Any result other than SUCCESS counts as a failure. TASK targets never record
                // failures, and other targets record nothing at all.
                if (result != ExecutionResult.SUCCESS) {
                    observer.increment(VoltMetric.SCHEDULER_PROCEDURE_FAILURE, tags);
                }
            }
        }
    }

    @Override
    public void destroyed(String taskName, Status status) {
        // Handled like terminated with the given status. If that status is CANCELED, the next
        // hand-off reports the task and then removes it.
        terminated(taskName, status, "Task was removed from catalog");
    }

    private Tags overrideStatus(String name, Tags existing, String status) {
        Tags newTags = observer.tags()
                .with(VoltTag.TASK_NAME, name)
                .with(VoltTag.TASK_STATUS, status)
                .create();

        return override(existing, newTags);
    }

    private Tags overrideOnStartup(String name, Tags existing, boolean isSystemTask,
                                   String scope, int partitionId) {
        Tags newTags = observer.tags()
                .with(VoltTag.TASK_NAME, name)
                .with(VoltTag.TASK_STATUS, Status.RUNNING.name())
                .with(VoltTag.TASK_ORIGIN, isSystemTask ? Origin.SYSTEM.name() : Origin.USER.name())
                .with(VoltTag.TASK_SCOPE, scope)
                .with(VoltTag.PARTITION_ID, partitionId)
               .create();

        return override(existing, newTags);
    }

    private Tags override(Tags existing, Tags newTags) {
        // Tags are expired only when replaced by different ones, so repeating the same status
        // keeps the same series.
        if (!newTags.equals(existing)) {
            observer.expireTags(existing);
        }
        return newTags;
    }

    private void removeTagsWhenDestroyed(Observer observer, Map.Entry<String, Tags> entry) {
        Tags tagger = entry.getValue();
        // Compares by enum name because tags store TASK_STATUS as a string. Both override methods
        // always set it.
        if (Status.CANCELED.name().equals(tagger.get(VoltTag.TASK_STATUS))) {
            observer.expireTags(tagger);

            String key = entry.getKey();
            task2Tags.remove(key);
        }
    }
}
