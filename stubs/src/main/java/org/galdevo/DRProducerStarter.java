/* Stands in for the server core: the host's start of the DR producer in the components step, and
 * the engine's hand-off of each transaction's binary log to the partition's DR gateway. */
package org.galdevo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONObject;
import org.galdevo.catalog.Cluster;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.PartitionDRGatewayImpl;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine;
import org.voltcore.logging.VoltLogger;
import org.voltcore.memory.DBBPool;

public class DRProducerStarter {
    private static final VoltLogger hostLog = new VoltLogger("HOST");

    /** Where the engine writes the log in the buffer: the gateway flattens the invocation before it. */
    public static final int LOG_OFFSET = 86;

    private static volatile DRProducerStarter s_running;

    private final ProducerDRGateway m_producer;
    private final Map<Integer, PartitionDRGateway> m_gateways = new TreeMap<>();
    private final Map<Integer, Long> m_spHandles = new TreeMap<>();
    /** Per partition: the last DR sequence number, SP and MP unique ids the engine logged. */
    private final Map<Integer, long[]> m_drStreamState = new TreeMap<>();

    private DRProducerStarter(ProducerDRGateway producer) {
        m_producer = producer;
    }

    /** Starts the producer when the catalog makes this cluster a DR producer; null otherwise. */
    public static DRProducerStarter start(GaldeVoInterface host, GaldeVo.Configuration config) {
        Cluster cluster = host.getCatalogContext() == null ? null : host.getCatalogContext().cluster;
        s_running = null;
        if (cluster == null || !cluster.getDrproducerenabled()) {
            return null;
        }
        List<Integer> partitions = new ArrayList<>();
        if (host.getCartographer() != null) {
            partitions.addAll(host.getCartographer().getPartitionIdsForLocalhost());
        } else {
            for (int p = 0; p < config.m_sitesperhost; p++) {
                partitions.add(p);
            }
            // a single host holds every partition
            if (host instanceof RealGaldeVo) {
                int hostId = host.getHostMessenger().getHostId();
                org.galdevo.iv2.Cartographer cartographer = new org.galdevo.iv2.Cartographer(hostId,
                        new java.util.TreeSet<>(partitions));
                for (int p : partitions) {
                    cartographer.setLeader(p, hostId);
                }
                cartographer.setLeader(MpInitiator.MP_INIT_PID, hostId);
                ((RealGaldeVo) host).setCartographer(cartographer);
            }
        }
        File root = config.m_galdevoRoot;
        DRRoleStats.register(host);
        try {
            return s_running = start(host, new File(root, "dr_overflow"), new File(root, "snapshots"),
                    config.m_startAction.doesRecover() ? ProducerDRGateway.Mode.RECOVER : ProducerDRGateway.Mode.NEW,
                    partitions, 1, config.m_drAgentPortStart, config.m_drInterface);
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unable to start the DR producer", true, e);
            return null;
        }
    }

    /**
     * Creates the producer, waits for the hosts to agree on its state, sets up one gateway per
     * local partition (and the multi-partition initiator's), and opens the DR port.
     */
    public static DRProducerStarter start(GaldeVoInterface host, File drDir, File snapshotDir,
            ProducerDRGateway.Mode mode, List<Integer> partitions, int hostCount, int drPort, String drInterface)
            throws Exception {
        Cluster cluster = host.getCatalogContext().cluster;
        DRProducer producer = new DRProducer(drDir, snapshotDir, mode, true, partitions.size(), hostCount);
        DRProducerStarter starter = new DRProducerStarter(producer);
        if (host instanceof RealGaldeVo) {
            ((RealGaldeVo) host).setNodeDRGateway(producer);
        }
        registerExecuteTask(host, starter);
        producer.startAndWaitForGlobalAgreement();
        List<Integer> sites = new ArrayList<>(partitions);
        sites.add(MpInitiator.MP_INIT_PID);
        for (int pid : sites) {
            PartitionDRGateway gateway = new PartitionDRGatewayImpl();
            gateway.init(pid, producer, mode == ProducerDRGateway.Mode.RECOVER ? StartAction.RECOVER : StartAction.CREATE);
            starter.m_gateways.put(pid, gateway);
        }
        publishHostMetadata(host, drPort, drInterface);
        producer.completeInitialization();
        producer.startListening(cluster.getDrproducerenabled(), drPort, drInterface);
        hostLog.info("DR producer started on port " + drPort + " for partitions " + sites);
        return starter;
    }

    /** The DR protocol version the sites' engines were told to write (-1: none yet). */
    private volatile int m_engineDRProtocolVersion = -1;

    public int getEngineDRProtocolVersion() {
        return m_engineDRProtocolVersion;
    }

    /**
     * @ExecuteTask as the sites run it for the producer: SET_DR_PROTOCOL_VERSION (task type, then
     * the version) sets the version each site's engine writes; one STATUS row per site, 0 for done.
     */
    static void registerExecuteTask(GaldeVoInterface host, DRProducerStarter starter) {
        host.getClientInterface().registerProcedure(ClientInterface.EXECUTE_TASK, (user, params) -> {
            java.nio.ByteBuffer task = java.nio.ByteBuffer.wrap((byte[]) params[0]);
            int type = task.getInt();
            if (type != ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal()) {
                return new ClientResponseImpl(org.galdevo.client.ClientResponse.GRACEFUL_FAILURE, new VoltTable[0],
                        "Unsupported task type " + type);
            }
            starter.m_engineDRProtocolVersion = task.getInt();
            VoltTable result = new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT));
            for (int i = 0; i < starter.m_gateways.size(); i++) {
                result.addRow(0L);
            }
            return new ClientResponseImpl(org.galdevo.client.ClientResponse.SUCCESS, new VoltTable[] { result }, null);
        });
    }

    /** What the host tells the other hosts and DR consumers about itself: its DR interface and port. */
    static void publishHostMetadata(GaldeVoInterface host, int drPort, String drInterface) throws Exception {
        ZooKeeper zk = host.getHostMessenger().getZK();
        for (String path : new String[] { "/db", VoltZK.cluster_metadata }) {
            try {
                zk.create(path, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignored) {
            }
        }
        JSONObject metadata = new JSONObject();
        metadata.put("hostname", drInterface == null || drInterface.isEmpty() ? "127.0.0.1" : drInterface);
        metadata.put("drInterface", drInterface == null ? "" : drInterface);
        metadata.put("drPort", drPort);
        String node = VoltZK.cluster_metadata + "/host_" + host.getHostMessenger().getHostId();
        byte[] data = metadata.toString().getBytes(StandardCharsets.UTF_8);
        try {
            zk.create(node, data, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        } catch (KeeperException.NodeExistsException e) {
            zk.setData(node, data, -1);
        }
    }

    /** The producer the components step started last; null when it started none. */
    public static DRProducerStarter running() {
        return s_running;
    }

    public ProducerDRGateway getProducer() {
        return m_producer;
    }

    public PartitionDRGateway getGateway(int partitionId) {
        return m_gateways.get(partitionId);
    }

    /**
     * What the engine does when a transaction that wrote DR'd tables commits: it hands the binary
     * log (after the header space the gateway writes the invocation into) to the partition's
     * gateway, then tells it that the transaction committed.
     */
    public synchronized long pushBinaryLog(int partitionId, long startSeq, long endSeq, long spUniqueId,
            long mpUniqueId, ExecutionEngine.EventType eventType, byte[] log) {
        long spHandle = m_spHandles.merge(partitionId, 1L, Long::sum);
        m_drStreamState.put(partitionId, new long[] { endSeq, spUniqueId, mpUniqueId });
        DBBPool.BBContainer container = DBBPool.allocateDirect(LOG_OFFSET + log.length);
        container.b().position(LOG_OFFSET);
        container.b().put(log);
        container.b().position(0);
        PartitionDRGateway gateway = m_gateways.get(partitionId);
        long rows = gateway.onBinaryDR(spHandle, partitionId, startSeq, endSeq, spUniqueId, mpUniqueId, eventType, container);
        gateway.transactionCommitted(spHandle);
        return rows;
    }

    /** What the engine's DR streams record in a snapshot: per partition, sequence number (-1: none), SP and MP ids. */
    public synchronized Map<Integer, long[]> getDRTupleStreamState() {
        Map<Integer, long[]> state = new TreeMap<>();
        for (int pid : m_gateways.keySet()) {
            state.put(pid, m_drStreamState.getOrDefault(pid, new long[] { -1L, 0L, 0L }).clone());
        }
        return state;
    }

    public void shutdown() throws InterruptedException {
        m_producer.shutdown();
    }
}
