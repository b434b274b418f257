/*
 * Holds one DR partition stream's statistics as public final fields, set once in the constructor.
 * Two constants name the stream types, and the constructor turns the synced flag into the text
 * "true" or "false" and widens the protocol version bytes to int.
 */
package org.galdevo.dr2;

/*
 * Class to hold partition stats in a sane manner
 */
public class PartitionDRStats {
    /**
     * Values meant for streamType.
     */
    public final static String STREAM_TYPE_SNAPSHOT = "SNAPSHOT_SYNC";
    public final static String STREAM_TYPE_TRANSACTION = "TRANSACTIONS";
    public final short clusterId;
    public final short consumerClusterId;
    public final int partition;
    public final String streamType;
    public final int supported_protocol_version;
    public final int current_protocol_version;
    public final long totalBytesInMemory;
    public final long totalBytes;
    public final long totalBuffers;
    public final long lastAckedDRId;
    public final long lastQueuedDRId;
    public final long lastAckedTimestamp;
    public final long lastQueuedTimestamp;
    public final long queueGap;
    public final String synced;
    public final String mode;
    public final String connectionStatus;
    public final int consumerBufferBytesAvailable;
    public final int consumerBufferAvailable;
    public final String consumerLimitType;
    public final long roundTrip1mMax;
    public final long roundTrip1mAvg;
    public final long roundTrip5mMax;
    public final long roundTrip5mAvg;

    /**
     * The parameter order differs from the field order: mode comes before synced,
     * consumerBufferAvailable before consumerBufferBytesAvailable, and current_protocol_version
     * before supported_protocol_version, so arguments must follow the parameters.
     */
    public PartitionDRStats(short clusterId, short consumerClusterId, int partition,
            String streamType, long totalBytesInMemory, long totalBytes, long totalBuffers, long lastAckedDRId,
            long lastQueuedDRId, long lastAckedTimestamp, long lastQueuedTimestamp,
            long queueGap, String mode, boolean synced, String connectionStatus,
            String consumerLimitType, int consumerBufferAvailable, int consumerBufferBytesAvailable,
            long roundTrip1mMax, long roundTrip1mAvg, long roundTrip5mMax, long roundTrip5mAvg,
            byte current_protocol_version, byte supported_protocol_version) {
        this.clusterId = clusterId;
        this.consumerClusterId = consumerClusterId;
        this.partition = partition;
        this.streamType = streamType;
        this.supported_protocol_version = supported_protocol_version;
        this.current_protocol_version = current_protocol_version;
        this.totalBytesInMemory = totalBytesInMemory;
        this.totalBytes = totalBytes;
        this.totalBuffers = totalBuffers;
        this.lastAckedDRId = lastAckedDRId;
        this.lastQueuedDRId = lastQueuedDRId;
        this.lastAckedTimestamp = lastAckedTimestamp;
        this.lastQueuedTimestamp = lastQueuedTimestamp;
        this.queueGap = queueGap;
        // Stored as text, so a false flag becomes "false".
        this.synced = Boolean.toString(synced);
        this.mode = mode;
        this.connectionStatus = connectionStatus;

        this.consumerLimitType = consumerLimitType;
        this.consumerBufferBytesAvailable = consumerBufferBytesAvailable;
        this.consumerBufferAvailable = consumerBufferAvailable;
        this.roundTrip1mMax = roundTrip1mMax;
        this.roundTrip1mAvg = roundTrip1mAvg;
        this.roundTrip5mMax = roundTrip5mMax;
        this.roundTrip5mAvg = roundTrip5mAvg;
    }

}
