package org.galdevo.metrics.v1.api;

/**
 * Not exactly Prometheus label; this interface does not say anything
 * about the names, types or usage of these values.
 *
 * This is a superset of all possible labels ever used for any VoltMetrics
 * since it is just a dictionary
 */
public enum VoltTag {
    /**
     * Ordinal 0, the lowest value forOrdinal accepts.
     */
    UNKNOWN,

    // topology
    HOST_ID,
    HOST_NAME,
    SITE_ID,
    PARTITION_ID,

    // sysproc/procedure
    PROCEDURE_NAME,
    SUBPROCEDURE_NAME,
    PROCEDURE_TYPE,
    PROCEDURE_FAMILY,
    STATEMENT_NAME,

    TABLE_NAME,
    TABLE_TYPE,
    TABLE_FILENAME,
    TABLE_SIZE,

    CONNECTION_ID,
    CONNECTION_HOSTNAME,
    CONNECTION_ORIGIN,
    CONNECTION_MODE,

    THREAD_ID,
    THREAD_NAME,

    GC_TYPE,

    PRIORITY,

    IMPORTER_NAME,

    EXPORT_SOURCE,
    EXPORT_TARGET,
    EXPORT_IS_ACTIVE,
    EXPORT_STATUS,

    INDEX_NAME,
    INDEX_TYPE,

    REMOTE_HOST_ID,
    REMOTE_HOSTNAME,
    CLUSTER_ID,
    REMOTE_CLUSTER_ID,

    CONFLICT_TYPE,

    TOPIC_NAME,
    TOPIC_STATUS,
    TOPIC_IS_MASTER,
    TOPIC_RETENTION_POLICY,

    TASK_NAME,
    TASK_STATUS,
    TASK_ORIGIN,
    TASK_SCOPE,

    // SnapshotSummary
    SNAPSHOT_NONCE,
    SNAPSHOT_TXN_ID,
    SNAPSHOT_TYPE,
    SNAPSHOT_PATH,
    SNAPSHOT_COLLECTION_ITERATIONS,
    SNAPSHOT_COLLECTION_TIME,
    SNAPSHOT_WRITE_TIME,

    // SnapshotStatus
    SNAPSHOT_START_TIME,
    SNAPSHOT_END_TIME,
    SNAPSHOT_PROGRESS,
    SNAPSHOT_RESULT,
    SNAPSHOT_BYTES_WRITTEN,

    DR_ROLE_NAME,
    DR_STATE,
    SUPPORTED_DR_PROTOCOL,
    CURRENT_DR_PROTOCOL,
    IS_COVERED,
    COVERING_HOST,
    IS_PAUSED,
    CONSUMER_LIMIT_TYPE,
    LAST_APPLIED_DR_PROTOCOL,
    DR_SCHEMA_CHANGE_MATCH,
    DR_CONNECTION_STATUS,
    DR_LAST_ACK_ID,
    DR_LAST_QUEUED_ID,
    DR_IS_SYNCED,
    DR_MODE,
    DR_STREAM_TYPE,
    DR_SYNC_SNAPSHOT_STATE,

    BALANCE_PERCENTAGE_MOVED,
    BALANCE_MOVED_ROWS,
    BALANCE_ROWS_PER_SECOND,
    BALANCE_ESTIMATED_REMAINING,
    BALANCE_MEGABYTES_PER_SECOND,
    BALANCE_CALLS_PER_SECOND,
    BALANCE_CALLS_LATENCY,
    BALANCE_CALLS_TIME,
    BALANCE_CALLS_TRANSFER_TIME,
    BALANCE_IS_IN_PROGRESS,
    BALANCE_DURATION,
    BALANCE_ID;

    /**
     * Cached because values() copies the array on every call.
     */
    private static final VoltTag[] VALUES = VoltTag.values();

    /**
     * Convert ordinal number to VoltTag
     *
     * @param ordinal the ordinal number
     * @return VoltTag for this ordinal number
     */
    public static VoltTag forOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= VALUES.length) {
            throw new IllegalArgumentException("Ordinal value out of range for tag: " + ordinal);
        }

        return VALUES[ordinal];
    }
}
