/*
 * Keeps one receiver per producer partition in a map that is never changed in place. Every change
 * builds a new immutable map and publishes it through the volatile field, so readers such as the
 * DR id lookups and `offer` implementations see a consistent snapshot without taking a lock.
 * Subclasses supply the receiver type through `createPartitionReceiver`. `shutdown` detaches the
 * whole map first, then waits for each detached receiver to finish shutting down.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.voltcore.logging.VoltLogger;

abstract public class DRBufferReceiver <T extends AbstractDRPartitionBufferReceiver> {
    static final VoltLogger log = new VoltLogger("DRAGENT");
    final DRConsumerStats m_stats;
    final DRConsumerDispatcher m_dispatcher;
    /**
     * Replaced wholesale rather than mutated; starts empty, so lookups return null until receivers
     * are initialized or added.
     */
    volatile ImmutableMap<Integer, T> m_partitionReceivers = ImmutableMap.of();

    public DRBufferReceiver(DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        m_stats = stats;
        m_dispatcher = dispatcher;
    }
    abstract public void offer(InvocationBuffer buf);

    /**
     * Returns -1 when no receiver is registered for the partition, for example before
     * initialization or after `shutdown` has emptied the map.
     */
    public long getLastAckedDRId(int partitionId) {
        T partitionReceiver = m_partitionReceivers.get(partitionId);
        if (partitionReceiver != null) {
            return partitionReceiver.getLastAckedDRId();
        }
        if (log.isTraceEnabled()) {
            log.trace("DRBufferReceiver returning -1 as lastAckedDRId because there are no partition receivers for P" + partitionId);
        }
        return -1;
    }

    /**
     * Same -1 fallback as the acked variant when the partition has no receiver.
     */
    public long getLastSeenDRId(int partitionId) {
        T partitionReceiver = m_partitionReceivers.get(partitionId);
        if (partitionReceiver != null) {
            return partitionReceiver.getLastSeenDRId();
        }
        if (log.isTraceEnabled()) {
            log.trace("DRBufferReceiver returning -1 as lastSeenDRId because there are no partition receivers for P" + partitionId);
        }
        return -1;
    }

    /**
     * Does this buffer receiver track any pending unacknowledged buffers.
     * @return  {@code true} if at least one buffer hasn't been acknowledged.
     */
    public boolean hasUnackedBuffers() {
        // Reads one snapshot of the map and stops at the first receiver that still has unacked
        // buffers; an empty map yields false.
        for (T receiver : m_partitionReceivers.values()) {
            if (receiver.hasUnackedBuffers()) {
                return true;
            };
        }
        return false;
    }

    public void shutdown() {
        // The values view belongs to the old immutable map, so it stays valid after the field is
        // reset below.
        Collection<T> receivers = m_partitionReceivers.values();
        // store the receivers before emptying m_partitionReceivers, then wait for all of them to shut down
        m_partitionReceivers = ImmutableMap.of();

        // Blocks until every receiver's shutdown future completes; `join` throws a
        // CompletionException if any of them failed.
        CompletableFuture.allOf(receivers.stream()
                        .map(AbstractDRPartitionBufferReceiver::shutdown)
                        .toArray(CompletableFuture[]::new))
            .join();

    }

    // creates and registers a receiver for the partition, replacing any existing one
    T addPartitionReceiver(int partitionId, int producerClusterId) {
        // Builds the receiver outside the lock, then registers it; the registered instance is read
        // back from the newly published map.
        addPartitionReceiver(partitionId, createPartitionReceiver(partitionId, producerClusterId));
        return m_partitionReceivers.get(partitionId);
    }

    synchronized void addPartitionReceiversIfNeed(Set<Integer> locallyLedProducerPartition, byte producerClusterId) {
        // Seeds the builder with every current entry and later adds only the partitions that are
        // absent, so Guava's builder never sees a duplicate key. Receivers for partitions missing
        // from the set are kept.
        ImmutableMap.Builder<Integer, T> builder = new ImmutableMap.Builder<Integer, T>().putAll(m_partitionReceivers);
        for (int partitionId : locallyLedProducerPartition) {
            T partitionReceiver = m_partitionReceivers.get(partitionId);
            if (partitionReceiver == null) {
                builder.put(partitionId, createPartitionReceiver(partitionId, producerClusterId));
            } else {
                // keep buffer receiver
                partitionReceiver.resetUsedLimits();
            }
        }
        m_partitionReceivers = builder.build();
    }


    /**
     * Synchronized so concurrent add calls each copy the latest map and no update is lost.
     */
    private synchronized void addPartitionReceiver(int partitionId, T partitionReceiver) {
        ImmutableMap.Builder<Integer, T> builder = ImmutableMap.builder();
        for (Map.Entry<Integer, T> entry : m_partitionReceivers.entrySet()) {
            // The old entry for this partition is skipped because `ImmutableMap.Builder.build`
            // rejects duplicate keys.
            if (entry.getKey() == partitionId) {
                continue;
            }
            builder.put(entry);
        }
        builder.put(partitionId, partitionReceiver);
        m_partitionReceivers = builder.build();
    }

    void initPartitionReceivers(Set<Integer> m_locallyLedProducerPartitions,
                                int producerClusterId)
    {
        // Discards every existing receiver and builds a fresh one for each partition in the set.
        ImmutableMap.Builder<Integer, T> builder = ImmutableMap.builder();
        for (int partitionId : m_locallyLedProducerPartitions) {
            T b = createPartitionReceiver(partitionId, producerClusterId);
            builder.put(partitionId, b);
        }
        m_partitionReceivers = builder.build();
    }

    abstract T createPartitionReceiver(int partitionId, int producerClusterId);

    public T getPartitionReceiver(int partitionId) {
        return m_partitionReceivers.get(partitionId);
    }
}
