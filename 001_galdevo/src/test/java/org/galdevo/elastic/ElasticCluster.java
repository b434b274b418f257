package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.server.ServerCnxnFactory;
import org.apache.zookeeper_voltpatches.server.ZooKeeperServer;
import org.galdevo.AbstractTopology;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticComponent;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.PartitionedData;
import org.galdevo.RealGaldeVo;
import org.galdevo.TheHashinator;
import org.galdevo.VoltZK;
import org.galdevo.catalog.Database;
import org.galdevo.iv2.Cartographer;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.utils.TopologyZKUtils;
import org.voltcore.messaging.HostMessenger;

/**
 * A cluster in one JVM on an in-process ZooKeeper at 127.0.0.1: host 0 runs the components step
 * (its coordinator may lead), and every host has its own ZooKeeper session and messenger.
 */
class ElasticCluster implements AutoCloseable {
    final ZooKeeperServer m_server;
    final ServerCnxnFactory m_factory;
    final List<ZooKeeper> m_sessions = new ArrayList<>();
    final List<ElasticCoordinator> m_coordinators = new ArrayList<>();
    final RealGaldeVo m_host;
    final ElasticCoordinator m_leader;
    final BalancePartitionsStatistics m_stats = new BalancePartitionsStatistics();

    /** Hosts 0..n-1 with the given site counts form the cluster; rowCount rows are spread over it */
    ElasticCluster(int rowCount, int... sitesPerHost) throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        m_server = new ZooKeeperServer(dir, dir, 2000);
        m_factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        m_factory.startup(m_server);
        GaldeVo.setSimulatedExit(true);

        Map<Integer, HostMessenger.HostInfo> infos = new TreeMap<>();
        HostMessenger first = null;
        for (int h = 0; h < sitesPerHost.length; h++) {
            infos.put(h, new HostMessenger.HostInfo("127.0.0.1", "0", sitesPerHost[h]));
            HostMessenger messenger = messenger(h, sitesPerHost[h]);
            first = first == null ? messenger : first;
        }
        AbstractTopology topology = AbstractTopology.getTopology(infos, 0);
        TopologyZKUtils.registerTopologyToZK(first.getZK(), topology);
        TheHashinator.initialize(ElasticHashinator.class,
                new ElasticHashinator(topology.getPartitionCount()).getCookedBytes());
        PartitionedData.clear();
        for (int i = 0; i < rowCount; i++) {
            PartitionedData.insert(i * 7919 * 104729);
        }

        m_host = new RealGaldeVo(first, new CatalogContext(new Database()), new ClientInterface(), new Cartographer(first));
        m_host.getClusterSettings().set(new ClusterSettings(sitesPerHost.length));
        GaldeVo.setInstanceForTest(m_host);
        m_leader = ElasticComponent.start(first, m_host.getClientInterface(), m_host.getCartographer(), m_stats,
                null, 0, m_host.getClusterSettings(), true);
        m_coordinators.add(m_leader);
        await(m_leader::isLeader);
    }

    /** A messenger of host h on its own ZooKeeper session */
    HostMessenger messenger(int hostId, int sites) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper("127.0.0.1:" + m_factory.getLocalPort(), 30000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        m_sessions.add(zk);
        VoltZK.createPersistentZKNodes(zk);
        return new HostMessenger(zk, hostId, new HostMessenger.HostInfo("127.0.0.1", "0", sites));
    }

    /** A coordinator of another host, which does not lead */
    ElasticCoordinator coordinator(HostMessenger messenger) throws Exception {
        ElasticCoordinator coordinator = new ElasticCoordinator(messenger, new ClientInterface(),
                new Cartographer(messenger), new BalancePartitionsStatistics(), null, 0,
                m_host.getClusterSettings(), false);
        coordinator.start();
        m_coordinators.add(coordinator);
        return coordinator;
    }

    AbstractTopology topology() throws Exception {
        return TopologyZKUtils.readTopologyFromZK(m_sessions.get(0), null);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    static boolean inState(ElasticCoordinator coordinator, String stateName) {
        try {
            return coordinator.getOperationStateName().equals(stateName);
        } catch (ElasticOperationStateException e) {
            return false;
        }
    }

    @Override
    public void close() throws Exception {
        for (ElasticCoordinator coordinator : m_coordinators) {
            coordinator.shutdown();
        }
        ElasticOperationUtils.setElasticCoordinator(null);
        for (ZooKeeper zk : m_sessions) {
            zk.close();
        }
        m_factory.shutdown();
        m_server.shutdown();
    }
}
