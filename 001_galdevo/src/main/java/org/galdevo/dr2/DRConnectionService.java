package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRLogSegmentId;
import org.galdevo.pmsg.DRAgent;

import com.google_voltpatches.common.net.HostAndPort;

/**
 * A dispatcher's connections to the hosts of its producer cluster. It finds the producer's hosts
 * and which of them can serve each producer partition (the cluster topology), keeps one client per
 * host, and subscribes each locally led partition at a covering host from the last DR id acked.
 * A paused partition is not subscribed. Runs on the dispatcher's thread.
 */
public class DRConnectionService {
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    /** Seconds without progress after which a stream is reported as stuck. */
    public static final int DETECT_DR_STUCK_INTERVAL = Integer.getInteger("DR_DETECT_STUCK_INTERVAL", 300);

    private final DRConsumerDispatcher m_dispatcher;
    private final ClusterTopology m_topology;
    private final Map<String, AbstractDRClient> m_clients = new ConcurrentHashMap<>();
    /** Partition to the host it is subscribed at. */
    private final Map<Integer, String> m_subscriptions = new ConcurrentHashMap<>();
    private volatile boolean m_syncing = false;
    private volatile boolean m_ready = false;
    private volatile boolean m_shutdown = false;

    public DRConnectionService(DRConsumerDispatcher dispatcher, ClusterTopology topology) {
        m_dispatcher = dispatcher;
        m_topology = topology;
    }

    /**
     * Connects to the producer's hosts named in the query and fills the topology, then runs
     * onDetected on the dispatcher's thread.
     */
    public Future<?> initialize(DRConsumerProtocol.QueryResponse query, boolean resumeReplication, Runnable onDetected) {
        return m_dispatcher.submitTask(new AbstractDRClient.DRClientResponseTask() {
            @Override
            public void run() {
                if (m_shutdown) {
                    return;
                }
                for (DRAgent.ClusterInfo cluster : query.getClusters()) {
                    if ((byte) cluster.getClusterId() != m_dispatcher.getProducerClusterId()) {
                        continue;
                    }
                    for (DRAgent.NodeInfo node : cluster.getNodeInfoList()) {
                        connect(HostAndPort.fromParts(node.getHostname(), node.getDrport()));
                    }
                }
                detectCluster(true);
                onDetected.run();
            }

            @Override
            public String getTaskName() {
                return "Detect producer cluster " + m_dispatcher.getProducerClusterId();
            }
        });
    }

    private AbstractDRClient connect(HostAndPort host) {
        String key = host.toString();
        AbstractDRClient client = m_clients.get(key);
        if (client != null && !client.isClosed()) {
            return client;
        }
        try {
            DrClientResult result = m_dispatcher.createClient(host);
            if (result == null) {
                return null;
            }
            m_clients.put(result.m_client.m_host, result.m_client);
            return result.m_client;
        } catch (DRConsumerException e) {
            log.warn("Could not connect to DR producer host " + host + ": " + e.getMessage());
            m_topology.markHostAsDown(key);
            return null;
        }
    }

    /** Queries every connected host for the partitions it can serve and updates the topology. */
    public void detectCluster(boolean markDirty) {
        if (markDirty) {
            m_topology.markEverythingDirty();
        }
        for (AbstractDRClient client : getClients()) {
            DRConsumerProtocol.QueryResponse response = client.query().get();
            if (response == null || response.getStatus() != DRConsumerProtocol.ResponseStatus.SUCCESS) {
                m_topology.markHostAsDown(client.m_host);
                continue;
            }
            for (DRAgent.ClusterInfo cluster : response.getClusters()) {
                if ((byte) cluster.getClusterId() != m_dispatcher.getProducerClusterId()) {
                    continue;
                }
                for (DRAgent.PartitionInfo partition : cluster.getPartitionInfoList()) {
                    long expected = expectedNextDRId(partition.getPartitionId());
                    m_topology.addNewReplicaToSet(client.m_host, partition.getPartitionId(),
                            partition.getNextUniqueId(), expected);
                    m_topology.markReplicaAsClean(client.m_host, partition.getPartitionId());
                }
            }
        }
    }

    private long expectedNextDRId(int partitionId) {
        long acked = m_dispatcher.getLastAckedDRId(partitionId);
        return acked < 0 ? DRLogSegmentId.makeDRIdFromComponents(m_dispatcher.getProducerClusterId(), 0) : acked + 1;
    }

    /** Subscribes every locally led partition that has a covering host. */
    public void subscribe(boolean syncing) {
        m_syncing = syncing;
        sendSubscriptions();
    }

    public void sendSubscriptions() {
        if (m_shutdown) {
            return;
        }
        for (Integer partitionId : m_dispatcher.getLocallyLedPartitions()) {
            if (!m_syncing && !isPartitionActive(partitionId)) {
                log.info("Not subscribing P" + partitionId + " of producer cluster "
                        + m_dispatcher.getProducerClusterId() + " while the consumer is paused");
                continue;
            }
            String covering = coveringHost(partitionId);
            if (covering == null) {
                log.warn("No covering DR producer host for P" + partitionId);
                continue;
            }
            AbstractDRClient client = m_clients.get(covering);
            if (client == null || client.isClosed()) {
                continue;
            }
            long ackedDRId = m_dispatcher.getLastAckedDRId(partitionId);
            if (ackedDRId < 0) {
                ackedDRId = DRLogSegmentId.makeInitialAckDRId(m_dispatcher.getProducerClusterId());
            }
            client.subscribe(partitionId, ackedDRId, true, m_syncing, m_dispatcher.usePermits(),
                    m_dispatcher.getPerPartitionConsumerBufferMax(),
                    m_dispatcher.getPerPartitionDRBufferConsumerBytesMax());
            m_subscriptions.put(partitionId, client.m_host);
        }
    }

    /** The partition's covering host, as the topology reports it to the partition's statistics. */
    private String coveringHost(int partitionId) {
        DRConsumerPartitionStatsSource stats = m_dispatcher.getStatsContext().getPartitionStat(partitionId);
        if (stats == null) {
            return null;
        }
        stats.collect();
        return stats.isCovered() ? stats.getCoveringHost() : null;
    }

    private boolean isPartitionActive(int partitionId) {
        DRNormalBufferReceiver receiver = m_dispatcher.getDRNormalBufferReceiver();
        DRNormalPartitionBufferReceiver partitionReceiver =
                receiver == null ? null : receiver.getPartitionReceiver(partitionId);
        return partitionReceiver == null ? !m_dispatcher.isPaused() : partitionReceiver.isConsumerActive();
    }

    public void setSyncing(boolean syncing) {
        m_syncing = syncing;
    }

    public void ready() {
        m_ready = true;
    }

    public boolean isReady() {
        return m_ready;
    }

    /**
     * Checks the cluster-wide drop barrier (a local drop of DR): the leader of producer partition 0
     * counts it down, and once it is counted down the dispatcher ends its conversation.
     */
    public void checkDropBarrier(boolean isLeader) {
        if (log.isDebugEnabled()) {
            log.debug("Checking the drop barrier of producer cluster " + m_dispatcher.getProducerClusterId()
                    + (isLeader ? " as leader" : ""));
        }
        m_dispatcher.deactivateForDropLocal(isLeader);
    }

    public AbstractDRClient getClient(String host) {
        return m_clients.get(host);
    }

    public List<AbstractDRClient> getClients() {
        return new ArrayList<>(m_clients.values());
    }

    /** The client of the host (of that instance) lost its connection: find another covering host. */
    public void connectionLost(String host, Long instance) {
        AbstractDRClient client = m_clients.get(host);
        if (client == null || (instance != null && !client.checkInstance(instance))) {
            return;
        }
        disconnectClient(host);
    }

    public void disconnectClient(String host) {
        AbstractDRClient client = m_clients.remove(host);
        if (client != null) {
            client.close();
        }
        m_topology.markHostAsDown(host);
        m_subscriptions.values().removeIf(host::equals);
        if (!m_shutdown) {
            sendSubscriptions();
        }
    }

    public void shutdown() {
        m_shutdown = true;
        for (AbstractDRClient client : getClients()) {
            client.close();
        }
        m_clients.clear();
        m_subscriptions.clear();
    }
}
