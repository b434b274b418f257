/*
 * Lists the metrics reported through this API. Each constant fixes at construction the VoltUnit
 * its values are expressed in and the VoltMetricType that says whether it is a gauge, counter,
 * histogram or metadata entry. Callers read these through getUnit and getType. fromId turns a
 * numeric id back into a constant by indexing a cached copy of values(), so a metric's numeric id
 * is its ordinal, which depends on declaration order. Constants are grouped by subsystem:
 * procedures and statements, tables, network I/O, memory, planner, topics, scheduler, TTL,
 * snapshots, DR and partition balancing.
 */
package org.galdevo.metrics.v1.api;

public enum VoltMetric {
    /**
     * UNKNOWN is declared first, so it has ordinal 0 and is what fromId(0) returns; it is a
     * METADATA entry whose unit is UNKNOWN rather than INFO.
     */
    UNKNOWN(VoltUnit.UNKNOWN, VoltMetricType.METADATA),

    PROCEDURE_SAMPLED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PROCEDURE_INVOKED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    /**
     * Timing histograms are in nanoseconds: recordTime stores nanoseconds whatever unit it is
     * given, and the histogram buckets are nanosecond bounds. Read getUnit rather than assuming
     * one time scale.
     */
    PROCEDURE_INVOKED_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    PROCEDURE_FAILED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PROCEDURE_TIMEOUT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PROCEDURE_ABORTED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PROCEDURE_BAD_INPUT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    /**
     * Size metrics such as this one are COUNTERs in BYTES, so they accumulate byte totals. Current
     * sizes, such as TABLE_ALLOCATED_MEMORY, are GAUGEs in BYTES.
     */
    PROCEDURE_RESULT_SIZE(VoltUnit.BYTES, VoltMetricType.COUNTER),
    PROCEDURE_PARAMS_SIZE(VoltUnit.BYTES, VoltMetricType.COUNTER),

    PROCEDURE_STATEMENT_INVOKED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PROCEDURE_STATEMENT_INVOKED_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    PROCEDURE_STATEMENT_FAILED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PROCEDURE_STATEMENT_RESULT_SIZE(VoltUnit.BYTES, VoltMetricType.COUNTER),
    PROCEDURE_STATEMENT_PARAMS_SIZE(VoltUnit.BYTES, VoltMetricType.COUNTER),

    INITIATOR_PROCEDURE_INVOKED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    INITIATOR_PROCEDURE_INVOKED_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    INITIATOR_PROCEDURE_FAILED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    INITIATOR_PROCEDURE_ABORTED(VoltUnit.COUNTS, VoltMetricType.COUNTER),

    /**
     * Table, memory and index figures are GAUGEs because they report a current level that can rise
     * or fall, not a running total.
     */
    TABLE_TUPLE(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    TABLE_ALLOCATED_MEMORY(VoltUnit.BYTES, VoltMetricType.GAUGE),
    TABLE_DATA_MEMORY(VoltUnit.BYTES, VoltMetricType.GAUGE),
    TABLE_STRING_DATA_MEMORY(VoltUnit.BYTES, VoltMetricType.GAUGE),

    IO_NETWORK_READ(VoltUnit.BYTES, VoltMetricType.COUNTER),
    IO_NETWORK_READ_ERROR(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IO_NETWORK_OUTSTANDING_REQUEST_BYTES(VoltUnit.BYTES, VoltMetricType.GAUGE),
    IO_MESSAGE_HANDLED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IO_NETWORK_WRITE(VoltUnit.BYTES, VoltMetricType.COUNTER),
    IO_OUTSTANDING_RESPONSE_MESSAGES(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    IO_MESSAGE_WRITTEN(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IO_OUTSTANDING_MESSAGES(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    IO_TLS_MESSAGES_ENCRYPTED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IO_TLS_ENCRYPTION_LATENCY(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    IO_TLS_MESSAGES_DECRYPTED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IO_TLS_DECRYPTION_LATENCY(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),

    CPU_LOAD(VoltUnit.PERCENT, VoltMetricType.GAUGE),
    /**
     * GC_TIME is a COUNTER in MILLISECONDS, not NANOSECONDS like the timing histograms, so
     * accumulated GC time must be read on a millisecond scale.
     */
    GC_TIME(VoltUnit.MILLISECONDS, VoltMetricType.COUNTER),
    GC_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),

    COMPACTION_INVOKED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    COMPACTION_EXECUTION(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    /**
     * Not every HISTOGRAM is a timing: COMPACTION_RELOCATED records COUNTS, so code that formats
     * histograms has to check getUnit instead of assuming nanoseconds.
     */
    COMPACTION_RELOCATED(VoltUnit.COUNTS, VoltMetricType.HISTOGRAM),
    COMPACTION_FRAGMENTED(VoltUnit.PERCENT, VoltMetricType.GAUGE),

    IMPORTER_SUCCESS(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IMPORTER_FAILURE(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IMPORTER_RETRIES(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    IMPORTER_OUTSTANDING_REQUESTS(VoltUnit.COUNTS, VoltMetricType.GAUGE),

    PARTITION_COUNT(VoltUnit.COUNTS, VoltMetricType.GAUGE),

    TASK_QUEUE_DEPTH(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    TASK_QUEUE_POLL_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    TASK_QUEUE_WAIT_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    TASK_PRIORITY_QUEUE_DEPTH(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    TASK_PRIORITY_QUEUE_POLL_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    TASK_PRIORITY_QUEUE_WAIT_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),

    FILE_DESCRIPTORS_LIMIT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    FILE_DESCRIPTORS_COUNT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    CLIENT_CONNECTIONS_LIMIT(VoltUnit.COUNTS, VoltMetricType.GAUGE),

    ACCEPTED_CONNECTIONS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DROPPED_CONNECTIONS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    CLIENT_CONNECTIONS_OPEN(VoltUnit.COUNTS, VoltMetricType.GAUGE),

    COMMANDLOG_OUTSTANDING_BYTES(VoltUnit.BYTES, VoltMetricType.GAUGE),
    COMMANDLOG_OUTSTANDING_TXNS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    COMMANDLOG_IN_USE_SEGMENT_COUNT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    COMMANDLOG_SEGMENT_COUNT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    COMMANDLOG_FSYNC_INTERVAL(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),

    IDLE_TIME_PAUSES(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),

    /**
     * EXPORT, TOPIC, SCHEDULER_ACTION_STATUS, the snapshot summaries, the DR role, cluster, node,
     * partition and consumer entries, and BALANCE_PARTITIONS all pair METADATA with the INFO unit,
     * so they describe state rather than carry a numeric measurement.
     */
    EXPORT(VoltUnit.INFO, VoltMetricType.METADATA),
    EXPORT_LATENCY(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    /**
     * Export, TTL and most DR timestamps are MILLISECONDS gauges. Topic offset timestamps and
     * DR_LAST_CONFLICT_TIMESTAMP are MICROSECONDS, so two timestamps should be brought to one
     * scale via getUnit before they are compared.
     */
    EXPORT_LAST_QUEUED_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    EXPORT_LAST_ACKED_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    EXPORT_QUEUE_GAP(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    EXPORT_TUPLE_PENDING(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    EXPORT_TUPLE_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),

    INDEX_ENTRY_COUNT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    INDEX_MEMORY_ESTIMATE(VoltUnit.BYTES, VoltMetricType.GAUGE),

    MEMORY_RSS(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_PHYSICALMEMORY(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_JAVAUSED(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_JAVAMAXHEAP(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_TUPLEDATA(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_TUPLEALLOCATED(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_INDEXMEMORY(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_STRINGMEMORY(VoltUnit.BYTES, VoltMetricType.GAUGE),
    MEMORY_TUPLECOUNT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    MEMORY_POOLEDMEMORY(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    MEMORY_UNDO_POOL_SIZE(VoltUnit.BYTES, VoltMetricType.GAUGE),

    PLANNER_CACHE1_LEVEL(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    PLANNER_CACHE2_LEVEL(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    PLANNER_CACHE1_HITS(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PLANNER_CACHE2_HITS(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PLANNER_CACHE_MISSES(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    PLANNER_PLAN_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    PLANNER_FAILURES(VoltUnit.COUNTS, VoltMetricType.COUNTER),

    CLOCKSKEW(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),

    TOPIC(VoltUnit.INFO, VoltMetricType.METADATA),
    /**
     * TOPIC_FIRST, TOPIC_LAST and TOPIC_ERROR use the OFFSET unit, a position within a topic
     * rather than a count or a size.
     */
    TOPIC_FIRST(VoltUnit.OFFSET, VoltMetricType.GAUGE),
    TOPIC_FIRST_OFFSET_TIMESTAMP(VoltUnit.MICROSECONDS, VoltMetricType.GAUGE),
    TOPIC_LAST(VoltUnit.OFFSET, VoltMetricType.GAUGE),
    TOPIC_LAST_OFFSET_TIMESTAMP(VoltUnit.MICROSECONDS, VoltMetricType.GAUGE),
    TOPIC_BYTES_ON_DISK(VoltUnit.BYTES, VoltMetricType.GAUGE),
    TOPIC_BYTES_FETCHED(VoltUnit.BYTES, VoltMetricType.GAUGE),
    TOPIC_SKIPPED_ROWS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    TOPIC_ERROR(VoltUnit.OFFSET, VoltMetricType.GAUGE),

    SCHEDULER_ACTION_STATUS(VoltUnit.INFO, VoltMetricType.METADATA),
    SCHEDULER_TASK_INVOCATION(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    SCHEDULER_TASK_EXECUTION_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    SCHEDULER_TASK_WAIT_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    SCHEDULER_PROCEDURE_INVOCATION(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    SCHEDULER_PROCEDURE_FAILURE(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    SCHEDULER_PROCEDURE_EXECUTION_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),
    SCHEDULER_PROCEDURE_WAIT_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),

    TTL_ROWS_DELETED(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    TTL_ROWS_REMAINING(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    TTL_LAST_EXECUTION_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    TTL_FAILED(VoltUnit.COUNTS, VoltMetricType.COUNTER),

    SNAPSHOT_SITE_SUMMARY (VoltUnit.INFO, VoltMetricType.METADATA),
    SNAPSHOT_SUMMARY (VoltUnit.INFO, VoltMetricType.METADATA),
    SNAPSHOT_TABLE_SUMMARY (VoltUnit.INFO, VoltMetricType.METADATA),

    DR_SCHEMA_CHANGE(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_SCHEMA_CHANGE_TUPLE_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),

    DR_ROLE(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_CONFLICTS_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    DR_DIVERGENCE_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    DR_CONSTRAINT_VIOLATION_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    DR_MISSING_ROW_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    DR_ROW_TIMESTAMP_MISMATCH_COUNT(VoltUnit.COUNTS, VoltMetricType.COUNTER),
    /**
     * MICROSECONDS here, unlike the MILLISECONDS used by the other DR timestamps below.
     */
    DR_LAST_CONFLICT_TIMESTAMP(VoltUnit.MICROSECONDS, VoltMetricType.GAUGE),

    DR_PRODUCER_CLUSTER(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_PRODUCER_NODE(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_PRODUCER_NODE_REMOTE_CREATION_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    DR_PRODUCER_NODE_ROWS_ACKED_FOR_SYNC_SNAPSHOT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_PRODUCER_NODE_ROWS_IN_SYNC_SNAPSHOT(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_PRODUCER_NODE_TASKS_QUEUE_DEPTH(VoltUnit.COUNTS, VoltMetricType.GAUGE),

    DR_PRODUCER_PARTITION(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_PRODUCER_PARTITION_AVAILABLE_TO_SEND_BUFFERS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_AVAILABLE_TO_SEND_TOTAL(VoltUnit.BYTES, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_BUFFERS_WAITING_FOR_ACK(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_LAST_QUEUED_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_LAST_ACK_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_QUEUE_GAP(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_QUEUED_TOTAL(VoltUnit.BYTES, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_QUEUED_IN_MEMORY_TOTAL(VoltUnit.BYTES, VoltMetricType.GAUGE),
    DR_PRODUCER_PARTITION_ROUND_TRIP_TIME(VoltUnit.NANOSECONDS, VoltMetricType.HISTOGRAM),

    DR_CONSUMER(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_CONSUMER_BYTES_REPLICATED(VoltUnit.BYTES, VoltMetricType.COUNTER),
    DR_CONSUMER_REMOTE_CREATION_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),

    DR_CONSUMER_PARTITION(VoltUnit.INFO, VoltMetricType.METADATA),
    DR_CONSUMER_PARTITION_LAST_RECEIVED_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    DR_CONSUMER_PARTITION_LAST_APPLIED_TIMESTAMP(VoltUnit.MILLISECONDS, VoltMetricType.GAUGE),
    DR_CONSUMER_PARTITION_DUPLICATE_BUFFERS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_CONSUMER_PARTITION_IGNORED_BUFFERS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_CONSUMER_PARTITION_AVAILABLE_BUFFERS(VoltUnit.COUNTS, VoltMetricType.GAUGE),
    DR_CONSUMER_PARTITION_AVAILABLE_BUFFER_BYTES(VoltUnit.BYTES, VoltMetricType.GAUGE),

    BALANCE_PARTITIONS(VoltUnit.INFO, VoltMetricType.METADATA);

    /**
     * Set once by the constructor and never changed, so a constant's unit and type are the same
     * for the life of the program.
     */
    private final VoltUnit unit;
    private final VoltMetricType type;

    /**
     * values() returns a new array on each call, so the constants are copied once into this
     * private array; fromId can then index it without allocating.
     */
    private static final VoltMetric[] values = VoltMetric.values();

    /**
     * Runs once per constant during class initialization, in declaration order, before values is
     * filled.
     */
    VoltMetric(VoltUnit unit, VoltMetricType type) {
        this.unit = unit;
        this.type = type;
    }

    /**
     * For the timing histograms this is NANOSECONDS. Other time metrics use MILLISECONDS or
     * MICROSECONDS, so callers should read the unit here rather than assume one scale.
     */
    public VoltUnit getUnit() {
        return unit;
    }

    public VoltMetricType getType() {
        return type;
    }

    /**
     * Maps an id to a constant by ordinal: fromId(0) is UNKNOWN, fromId(1) is PROCEDURE_SAMPLED
     * and fromId(2) is PROCEDURE_INVOKED. Unlike VoltTag.forOrdinal, there is no range check: an
     * id below 0, or equal to or above values.length, throws ArrayIndexOutOfBoundsException.
     * Because ids are ordinals, inserting, removing or reordering constants shifts the id of every
     * later constant, and an id recorded before such a change would decode to a different metric.
     */
    public static VoltMetric fromId(int id) {
        return values[id];
    }
}
