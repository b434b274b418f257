/*
 * Keeps the consumer-side DR statistics for one dispatcher. The constructor registers node and
 * partition stats sources with the stats agent, and deregister removes them. A periodic task turns
 * the bytes counted by reportIncomingBuffer into 1-minute and 5-minute moving averages of the
 * replication rate. The class also owns the partition-id-to-source map that partition rows read.
 * It tracks a producer creation id for each DR client in an immutable map, which synchronized
 * methods replace as a whole.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Predicates;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.dr2.metrics.DrConsumerMetricsRecorder;
import org.galdevo.pmsg.DRAgent;

/**
 * the consumer side node/global statistics
 *
 */
public class DRConsumerStats extends DRConsumerStatsBase
        implements DRConsumerPartitionStats.DrConsumerPartitionStatsSupplier,
        DRConsumerNodeStats.DrConsumerNodeStatsSupplier
{
    final DRConsumerDispatcher  m_dispatcher;
    /**
     * Holds the bytes received since the last rate tick and is reset by the scheduled task. The
     * total counter below is never reset.
     */
    final AtomicLong m_runningByteCounter = new AtomicLong(0);
    final AtomicLong m_runningByteTotalCounter = new AtomicLong(0);
    final Map<Integer, DRConsumerPartitionStatsSource> m_partitionStats = new ConcurrentHashMap<>();
    /**
     * Writers build a new map and swap it in under the monitor. getProducerCreationId can then
     * iterate a stable snapshot without locking.
     */
    volatile ImmutableMap<AbstractDRClient, Long> m_producerCreationIds = ImmutableMap.of();  // map from client -> producer creation id

    private final DRConsumerNodeStats m_DRConsumerNodeStats;
    private final DRConsumerPartitionStats m_DRConsumerPartitionStats;
    private final DrConsumerMetricsRecorder m_metricsRecorder;

    double m_replicationRate1mEWMA = 0.0;
    double m_replicationRate5mEWMA = 0.0;

    public DRConsumerStats(DRConsumerDispatcher dispatcher) {
        m_dispatcher = dispatcher;
        assert(m_dispatcher != null);
        m_DRConsumerNodeStats = new DRConsumerNodeStats(dispatcher, this);
        m_DRConsumerPartitionStats = new DRConsumerPartitionStats(m_dispatcher, this);
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(
                StatsSelector.DRCONSUMERNODE,
                m_DRConsumerNodeStats);
        GaldeVo.instance().getStatsAgent().registerGlobalStatsSource(
                StatsSelector.DRCONSUMERPARTITION,
                m_DRConsumerPartitionStats);

        // Smoothing factor alpha = 1 - exp(-dt/tau), where tau is 60 s for the 1-minute average
        // and 300 s for the 5-minute average. For a 5 s tick, for example, alpha1 is about 0.080
        // and alpha5 about 0.0165.
        double tickIntervalSeconds = STATS_TICK_INTERVAL / 1000.0;
        double alpha1 = 1.0 - Math.exp(-tickIntervalSeconds / 60.0);
        double alpha5 = 1.0 - Math.exp(-tickIntervalSeconds / 60 / 5.0);

        GaldeVo.instance().scheduleWork(new Runnable() {
            boolean firstPeriod = true;
            @Override
            public void run() {
                // The atomic swap takes the bytes of exactly this period. Bytes reported during
                // the swap count toward the next period. Dividing by the tick length gives bytes
                // per second.
                long outstandingBytes = m_runningByteCounter.getAndSet(0);
                double rateThisPeriod = (outstandingBytes / tickIntervalSeconds);

                // The first period seeds both averages with the raw rate instead of decaying up
                // from zero.
                if (firstPeriod) {
                    m_replicationRate1mEWMA = rateThisPeriod;
                    m_replicationRate5mEWMA = rateThisPeriod;
                    firstPeriod = false;
                } else {
                    // Each average moves a fraction alpha of the way toward this period's rate.
                    m_replicationRate1mEWMA += alpha1 * (rateThisPeriod - m_replicationRate1mEWMA);
                    m_replicationRate5mEWMA += alpha5 * (rateThisPeriod - m_replicationRate5mEWMA);
                }
            }
        },
        STATS_TICK_INTERVAL,
        STATS_TICK_INTERVAL,
        TimeUnit.MILLISECONDS);

        m_metricsRecorder = DrConsumerMetricsRecorder.create(m_dispatcher, this);
    }

    public void deregister() {
        GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSource(
                StatsSelector.DRCONSUMERNODE, m_DRConsumerNodeStats);
        GaldeVo.instance().getStatsAgent().deregisterGlobalStatsSource(
                StatsSelector.DRCONSUMERPARTITION, m_DRConsumerPartitionStats);
    }

    public DRConsumerPartitionStatsSource getOrInitStatsSourceForPartition(int partitionId) {
        // Always track the partition ID
        Integer partition = partitionId;
        DRConsumerPartitionStatsSource context;
        // The plain get skips computeIfAbsent when the source exists. computeIfAbsent makes
        // concurrent callers share one source. The metrics recorder is told about the partition on
        // every call, not only when the source is created.
        if ((context = m_partitionStats.get(partition)) == null) {
            context = m_partitionStats.computeIfAbsent(partition, p -> new DRConsumerPartitionStatsSource());
        }
        m_metricsRecorder.trackPartition(partitionId);
        return context;
    }

    public void removeStatsSourceForPartition(int partitionId) {
        // Removing a partition drops both its stats source and its metrics tracking.
        m_partitionStats.remove(partitionId);
        m_metricsRecorder.removePartition(partitionId);
    }

    public void registerTopologyStatsSourceForPartition(int partitionId, ReplicaSetInfo topologySource) {
        // Creates the source if needed, so collect() can later report coverage from this topology.
        DRConsumerPartitionStatsSource context = getOrInitStatsSourceForPartition(partitionId);
        context.setTopologyStatsSource(topologySource);
    }

    public void reportIncomingBuffer(long bytes) {
        m_runningByteCounter.addAndGet(bytes);
        m_runningByteTotalCounter.addAndGet(bytes);
    }

    /**
     * The map changes only for a client already added. The new id must be nonzero and differ from
     * the stored one, which may be the 0 placeholder set by addClient. A call for an unknown
     * client does nothing.
     */
    public synchronized void updateProducerCreationId(AbstractDRClient client, long producerCreationId) {
        Long creationTs = m_producerCreationIds.get(client);
        // if we've connected before and the creation id is different then clear old data
        if (creationTs != null && producerCreationId != 0 && creationTs.longValue() != producerCreationId) {
            ImmutableMap.Builder<AbstractDRClient, Long> builder = ImmutableMap.builder();
            builder.putAll(Maps.filterKeys(m_producerCreationIds, Predicates.not(Predicates.equalTo(client))));
            builder.put(client, producerCreationId);
            m_producerCreationIds = builder.build();
        }
    }

    public synchronized void addClient(AbstractDRClient client) {
        // The client must not already be in the map, because ImmutableMap.Builder rejects
        // duplicate keys when build is called.
        ImmutableMap.Builder<AbstractDRClient, Long> builder = ImmutableMap.builder();
        builder.putAll(m_producerCreationIds);
        builder.put(client, 0L);
        m_producerCreationIds = builder.build();
    }

    public synchronized void removeClient(AbstractDRClient client) {
        m_producerCreationIds = ImmutableMap.<AbstractDRClient, Long>builder()
                .putAll(Maps.filterKeys(m_producerCreationIds, Predicates.not(Predicates.equalTo(client))))
                .build();
    }

    @Override
    public long getProducerCreationId(byte remoteClusterId) {
        long producerCreationId = 0;
        // The map keeps insertion order, so the first client whose actual producer cluster matches
        // wins. The method returns 0 when no client matches or a client has no producer info yet.
        for (Map.Entry<AbstractDRClient, Long> e  : m_producerCreationIds.entrySet()) {
            DRAgent.ClusterInfo producerInfo = e.getKey().getActualProducerClusterInfo();
            if (producerInfo != null && producerInfo.getClusterId() == remoteClusterId) {
                producerCreationId = e.getValue();
                break;
            }
        }
        return producerCreationId;
    }

    @Override
    public double getReplicationRate1mEWMA() {
        return m_replicationRate1mEWMA;
    }

    @Override
    public double getReplicationRate5mEWMA() {
        return m_replicationRate5mEWMA;
    }

    @Override
    public DRConsumerPartitionStatsSource getPartitionStat(int partitionId) {
        // May return null for an untracked partition. The partition stats row then uses default
        // values.
        return m_partitionStats.get(partitionId);
    }

    public long getRunningByteTotal() {
        return m_runningByteTotalCounter.get();
    }
}
