package org.galdevo.metrics.recorder;

import org.galdevo.MetricsConfiguration;
import org.galdevo.metrics.v1.api.ObserverCreator;

/**
 * Records metrics for exercised scheduler service activities.
 *
 */
public interface SchedulerMetricRecorder {

    /**
     * Execution targets are the kinds of of tasks the scheduler works with:
     * <ul>
     * <li>{@link #TASK} an internal task</li>
     * <li>{@link #PROCEDURE} a stored procedure</li>
     * </ul>
     * This adds labels to the metrics in order to differentiate their intended targets.
     */
    public enum ExecutionTarget {
        /**
         * Only these two targets exist, so the recorder tells work apart only as an internal task
         * or a stored procedure.
         */
        TASK,
        PROCEDURE
    }

    /**
     * Execution results indicate success or failure of the tasked targets.
     * <p>
     * The level of detail regarding success and failure isn't distinguished in this recorder.
     */
    public enum ExecutionResult {
        /**
         * Only pass or fail is kept. A caller with a more detailed outcome must reduce it to one
         * of these two.
         */
        SUCCESS,
        FAILURE
    }

    /**
     * States of a schedule known to the scheduler.
     */
    public enum Status {
        /**
         * The schedule has been loaded or is running.
         */
        INITIALIZED,
        /**
         * Covered by the comment on INITIALIZED: the schedule is running.
         */
        RUNNING,

        /**
         * The schedule is temporarily suspended.
         */
        PAUSED,

        /**
         * The schedule has stopped, either in error, by being disabled or canceled, or by exiting.
         */
        ERROR,
        /**
         * These three and ERROR are the stopped states described on ERROR. Each one names the way
         * the schedule stopped.
         */
        DISABLED,
        CANCELED,
        EXITED
    }

    /**
     * Where a schedule comes from: defined by the system or created by the {@link #USER}.
     */
    public enum Origin {
        /**
         * A schedule defined by the system.
         */
        SYSTEM,

        /**
         * A user-defined schedule.
         */
        USER
    }

    /**
     * Represents no-op behavior for all methods
     */
    SchedulerMetricRecorder NOOP = new NoopSchedulerMetricRecorder();

    /**
     * Creates a recorder for the Scheduler subsystem.
     *
     * @return recorder
     */
    static SchedulerMetricRecorder create() {
        // Enablement is checked once, when the recorder is created, and the choice holds for that
        // recorder's lifetime.
        if (MetricsConfiguration.areMetricsEnabled()) {
            // Each call made while metrics are enabled builds a new recorder instance around an
            // observer taken from the shared creator.
            return new DefaultSchedulerMetricRecorder(ObserverCreator.get().threadSafe());
        } else {
            // Every caller made while metrics are disabled gets this same shared instance.
            return NOOP;
        }
    }

    /**
     * Notify the initial loading of one particular schedule loaded into the scheduler's memory.
     *
     * @param name the schedule name
     * @param status the status of the schedule
     */
    void initialized(String name, Status status);

    /**
     * Notify the initial run of a schedule defined in the scheduler.
     *
     * @param name the schedule name
     * @param systemDefinedSchedule indicate if the schedule come is defined by system
     * @param executionTarget Can be a schedule target for a stored procedure or internal task
     * @param priority the priority value pertaining to the schedule
     */
    void initializedRunning(String name, boolean systemDefinedSchedule, Enum<?> executionTarget, int priority);

    /**
     * Notify the termination of a schedule.
     *
     * @param name the schedule name
     * @param status the status of the schedule
     * @param statusMessage can indicate the cause of the termination
     */
    void terminated(String name, Status status, String statusMessage);

    /**
     * Notify the result of one complete invocation of some work the scheduler will advance.
     *
     * @param name of the schedule being processed.
     * @param executionStartTimeNanos start of invocation of target.
     * @param executionCompletionTimeNanos completion of invocation of target.
     * @param executionTarget one of the defined targets where the work is completed.
     * @param executionResult was the work completed successfully or not.
     */
    void completed(String name, long executionStartTimeNanos, long executionCompletionTimeNanos,
                   ExecutionTarget executionTarget, ExecutionResult executionResult);

    /**
     * Notify the removal of the schedule.
     *
     * @param name the schedule name
     * @param status the status of the schedule
     */
    void destroyed(String name, Status status);
}
