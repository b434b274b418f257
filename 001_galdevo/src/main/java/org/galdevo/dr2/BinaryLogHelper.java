package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltProcedure;

/**
 * Encapsulate the requirements of applying a batch of binary logs within the apply binary log
 * system procedure
 */
public class BinaryLogHelper {
    /**
     * Combine a collection of producer ApplyBinaryLogParams into an SP invocation that can be routed
     * to a single consumer partition
     *
     * @param paramSets the batch of binary logs from each partition in the producer cluster
     * @param spi the invocation whose parameters are set
     * @return the SP invocation that can be routed to a single consumer partition for execution
     *
     */
    public static StoredProcedureInvocation aggregateParams(Collection<ApplyBinaryLogParams>
            paramSets, StoredProcedureInvocation spi
    ) {
        // Each total starts at 4 bytes for the leading int holding the number of producer
        // partitions. With two partitions holding 3 and 1 log ids, the log id buffer is 4 + (4 +
        // 24) + (4 + 8) = 44 bytes.
        int numPartitions = paramSets.size();
        int numLogIdBytes = Integer.BYTES;
        int numTrackerBufBytes = Integer.BYTES; // 1 array prefix
        int numLogBytes = Integer.BYTES;

        // -1 and 0 mean "not yet seen". The cluster id and extra option come from the first set
        // and are asserted equal in later sets.
        int producerClusterId = -1;
        byte protocolVersion = -1;
        byte extraOption = 0;
        ByteBuffer extraParameters = null;
        for (ApplyBinaryLogParams parameters : paramSets) {
            if (producerClusterId != -1) {
                assert (producerClusterId == parameters.producerClusterId);
            }
            else {
                producerClusterId = parameters.producerClusterId;
            }
            // Only the first set's protocol version is kept, and later sets are not compared
            // against it.
            if (protocolVersion == -1) {
                protocolVersion = parameters.protocolVersion;
            }
            if (extraOption != 0) {
                assert (extraOption == parameters.extraOption);
            }
            else {
                // Remains 0 until a set carries a nonzero option. That first nonzero set also
                // supplies the extra parameter bytes.
                extraOption = parameters.extraOption;
                if (extraOption > 0) {
                    // The bytes are copied into a buffer of exactly their length, so array() below
                    // returns just them.
                    extraParameters = ByteBuffer.allocate(parameters.extraParameters.length);
                    extraParameters.put(parameters.extraParameters);
                }
            }
            // Per-partition log id array
            numLogIdBytes += Integer.BYTES + Long.BYTES * ((long[]) parameters.logIds).length;
            // Per-partition tracker buf
            numTrackerBufBytes += Integer.BYTES + parameters.tracker.length; // 1 array prefix per
                                                                             // buf
            // Per-partition log buf
            numLogBytes += Integer.BYTES + parameters.log.length; // 1 array prefix per buf
        }
        // Sized exactly from the first pass. The copy loop must write the same prefixes and
        // arrays, or put() throws BufferOverflowException.
        ByteBuffer concatLogIds = ByteBuffer.allocate(numLogIdBytes);
        ByteBuffer concatTrackerBufs = ByteBuffer.allocate(numTrackerBufBytes);
        ByteBuffer concatLogs = ByteBuffer.allocate(numLogBytes);
        // All three buffers open with the same partition count. The consumer side compares the log
        // id count with the log buffer count.
        concatLogIds.putInt(numPartitions); // One array prefix as an int
        concatTrackerBufs.putInt(numPartitions);
        concatLogs.putInt(numPartitions);
        // Loop again for the buffer copies
        for (ApplyBinaryLogParams parameters : paramSets) {
            // Each binary log buf is prefixed by its length
            // Copy a partition's array prefix value followed by its array to the array for all
            // partitions
            long[] logIds = (long[]) parameters.logIds;
            concatLogIds.putInt(logIds.length); // One array prefix as an int
            for (long aLogId : logIds) {
                concatLogIds.putLong(aLogId);
            }
            concatTrackerBufs.putInt(parameters.tracker.length);
            concatTrackerBufs.put(parameters.tracker);
            concatLogs.putInt(parameters.log.length);
            concatLogs.put(parameters.log);
        }
        concatLogIds.flip();
        concatTrackerBufs.flip();
        concatLogs.flip();
        // Each concatenated buffer is passed as a single byte[]. Without an extra option an empty
        // array is passed, never null.
        spi.setParams(
                new byte[] {},
                producerClusterId,
                protocolVersion,
                concatLogIds.array(),
                concatTrackerBufs.array(),
                concatLogs.array(),
                extraOption,
                (extraOption > 0) ? extraParameters.array() : new byte[] {}
                );
        return spi;
    }

    /**
     * Get the last mp unique id from the first tracker in the buffer. This is the last mp unique id
     * from the producer cluster across all partitions The buffer should have a pending position
     * pointing at the first tracker
     * @param concatTrackerBufs Buffer containing the trackers
     * @return The last seen mp unique id
     */
    public static long getLastMpUniqueIdFromFirstTracker(ByteBuffer concatTrackerBufs) {
        // 1st tracker, first tracker structure is the tracker for the whole cluster
        // Skip drId and spUniqueId
        return concatTrackerBufs.getLong(concatTrackerBufs.position() + 8 + 8);
    }

    private final int m_producerClusterId;
    private byte m_protocolVersion;
    private final byte m_extraOption;
    private final ByteBuffer m_extraParameters;
    private final String [] m_replicableTables;
    /**
     * The partitionId of the single partition consuming the binary log
     */
    private final int m_consumerPartitionId;
    /**
     * Log id per producer partition, null when the producer partition has no log id for the
     * consumer partition
     */
    private final List<Long> m_logIds;
    private final List<ByteBuffer> m_trackerBufs;
    private final byte[] m_logs;

    /**
     * Initialize an instance from the parameters passed to the apply binary log procedure
     *
     * @param parameters the procedure parameters
     * @param consumerPartitionId partitionId of the single partition consuming the binary log
     */
    public BinaryLogHelper(Object parameters[], int consumerPartitionId)
    throws VoltProcedure.VoltAbortException {
        final ApplyBinaryLogParams params = new ApplyBinaryLogParams(parameters);
        m_producerClusterId = params.producerClusterId;
        m_protocolVersion = params.protocolVersion;
        m_extraOption = params.extraOption;
        // The array is wrapped, not copied, so the buffer and the parameters share storage.
        m_extraParameters = ByteBuffer.wrap(params.extraParameters);
        m_replicableTables = params.replicableTables;
        m_logs = params.log;
        m_consumerPartitionId = consumerPartitionId;

        // separate out the concatenated buffers
        final ByteBuffer concatLogIds = ByteBuffer.wrap((byte[]) params.logIds);
        final ByteBuffer concatTrackerBufs = ByteBuffer.wrap(params.tracker);

        // The leading int is the number of producer partitions. It must match the leading int of
        // the log buffer, or the procedure aborts.
        final int numPartitions = concatLogIds.getInt();
        checkProducerPartitionCounts(numPartitions, ByteBuffer.wrap(m_logs).getInt());

        m_logIds = new ArrayList<>(numPartitions);
        // Tracker count is not checked against numPartitions here; getPartitionCount reports the
        // tracker count.
        m_trackerBufs = sliceTrackerBufs(concatTrackerBufs);
        // This moves the position on concatLogIds
        for (int i = 0; i < numPartitions; ++i) {
            // One array prefix as an int
            final int partitionCount = concatLogIds.getInt();
            // Each entry is an int count followed by that many longs, indexed by consumer
            // partition id. With count 4 and consumer partition 2, the id is read at start + 16,
            // and the next entry begins at start + 32.
            final int startPosition = concatLogIds.position();
            // A producer entry too short to reach this consumer partition records null, not a log
            // id.
            if (partitionCount > consumerPartitionId) {
                // Absolute read; the position moves only through the explicit reposition below.
                m_logIds.add(concatLogIds.getLong(startPosition + 8 * consumerPartitionId));
            } else {
                m_logIds.add(null);
            }
            // Advance position to the next partition's array prefix
            concatLogIds.position(startPosition + 8 * partitionCount);
        }
    }

    /**
     * Split a buffer of concatenated trackers into one buffer per tracker
     * @param concatTrackerBufs A ByteBuffer of an array of trackers, each tracker prefixed by an
     * int w/ length
     * @return A list of ByteBuffers w/ the current position being the start of the tracker, i.e.
     * discounting the length prefix
     */
    public static List<ByteBuffer> sliceTrackerBufs(ByteBuffer concatTrackerBufs) {
        // Saved so the limit can be restored after each tracker is narrowed out.
        final int limit = concatTrackerBufs.limit();

        final int count = concatTrackerBufs.getInt();
        final ArrayList<ByteBuffer> trackerBufs = new ArrayList<>(count);

        for (int i = 0; i < count; ++i) {
            final int numTrackerBufBytes = concatTrackerBufs.getInt();
            // The limit is narrowed to one tracker so that slice() covers just that tracker. A
            // length running past capacity makes limit() throw.
            concatTrackerBufs.limit(concatTrackerBufs.position() + numTrackerBufBytes);
            // The slice shares content with the input. Its position 0 is the first byte after the
            // length prefix.
            trackerBufs.add(concatTrackerBufs.slice());
            concatTrackerBufs.position(concatTrackerBufs.limit());
            // The outer limit is restored so the next length prefix can be read. The input's
            // position ends after the last tracker.
            concatTrackerBufs.limit(limit);
        }
        return trackerBufs;
    }

    private void checkProducerPartitionCounts(int expected,
            int actual) throws VoltProcedure.VoltAbortException {
        if (expected != actual) {
            throw new VoltProcedure.VoltAbortException(
                    String.format(
                            "Mismatched producer partition count: expected=%d, actual=%d",
                            expected,
                            actual
                    )
            );
        }
    }

    public int getProducerClusterId() {
        return m_producerClusterId;
    }

    public int getPartitionCount() {
        return m_trackerBufs.size();
    }

    public byte getProtocolVersion() {
        return m_protocolVersion;
    }

    public boolean doElasticChangeTask() {
        return (m_extraOption == 1);
    }

    public int getElasticChangeNewProducerPartitionCount() {
        assert(doElasticChangeTask());
        // Absolute reads leave the shared buffer's position alone. The new count is at offset 0
        // and the old count at offset 4.
        return m_extraParameters.getInt(0);
    }

    public int getElasticChangeOldProducerPartitionCount() {
        assert(m_extraOption == 1);
        return m_extraParameters.getInt(Integer.BYTES);
    }

    public boolean isCatalogUpdate() {
        return (m_extraOption == 2);
    }

    public ByteBuffer getExtraParameters() {
        // The stored buffer itself is returned. Relative reads by the caller move its position,
        // but the getters above do not depend on it.
        return m_extraParameters;
    }

    public String[] getReplicableTables() {
        assert (isCatalogUpdate());
        return m_replicableTables;
    }

    /**
     * Check that a log id exists for the given producer partition
     *
     * @param producerPartitionIdx index of the partition in producer cluster
     * @param consumerPartitionId partitionId of the single partition consuming the binary log
     * @return true if a log id exists
     */
    public boolean hasConsumerPartition(int producerPartitionIdx, int consumerPartitionId) {
        // Any other consumer partition id yields false, even when a log id exists.
        return ((m_consumerPartitionId == consumerPartitionId) &&
                (m_logIds.get(producerPartitionIdx) != null));
    }

    /**
     * Get the log id for the given producer partition
     *
     * @param producerPartitionIdx index of the partition in producer cluster
     * @param consumerPartitionId partitionId of the single partition consuming the binary log
     * @return the log id
     */
    public long getLogId(int producerPartitionIdx, int consumerPartitionId) {
        assert (consumerPartitionId == m_consumerPartitionId);
        // A null entry fails on unboxing with NullPointerException. Check hasConsumerPartition
        // first.
        return m_logIds.get(producerPartitionIdx);
    }

    /**
     * Get a duplicate of the tracker buffer for the given producer partition
     *
     * @param producerPartitionIdx index of the partition in producer cluster
     * @return tracker buffer
     */
    public ByteBuffer getTrackerBuf(int producerPartitionIdx) {
        // The duplicate has its own position and limit, so reading it does not disturb the stored
        // slice.
        return m_trackerBufs.get(producerPartitionIdx).duplicate();
    }

    /**
     * Get a reference to the array containing all the log buffers
     * Note: each buffer is prefixed by its length
     *
     * @return the backing array for the log buffers
     */
    public byte[] getBL() {
        // This is the shared array, not a copy. It still begins with the producer partition count.
        return m_logs;
    }

}
