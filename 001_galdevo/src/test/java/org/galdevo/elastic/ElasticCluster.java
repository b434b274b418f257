/*
 * Builds a multi-host cluster inside one test JVM for the elastic coordinator tests. The
 * constructor creates host 0, registers every host in ZooKeeper, publishes a topology, installs a
 * hashinator with that topology's partition count and inserts the rows. It then starts host 0's
 * coordinator and blocks until that coordinator leads. Tests add coordinators for other hosts with
 * coordinator, read back the published topology with topology, and poll for states with await and
 * inState. close shuts down every coordinator, then the cartographers, the other messengers and
 * host 0, and turns simulated exit back off.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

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
import org.galdevo.catalog.Catalog;
import org.galdevo.iv2.Cartographer;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.utils.TopologyZKUtils;
import org.voltcore.messaging.HostMessenger;

/**
 * A cluster in one JVM: host 0 is the running host (its in-process ZooKeeper on 127.0.0.1 is the
 * cluster's) and runs the components step, so its coordinator may lead; the other hosts have
 * their own ZooKeeper sessions and messengers.
 */
class ElasticCluster implements AutoCloseable {
    final RealGaldeVo m_host;
    final List<HostMessenger> m_others = new ArrayList<>();
    /**
     * Every coordinator of the cluster, the leader included, so that close shuts each down; tests
     * that build their own coordinator add it here too.
     */
    final List<ElasticCoordinator> m_coordinators = new ArrayList<>();
    /**
     * One cartographer per topology host, in the order topology.hostsById yields them; the first
     * is handed to host 0.
     */
    final List<Cartographer> m_cartographers = new ArrayList<>();
    final ElasticCoordinator m_leader;
    /**
     * The statistics the leader writes, which tests read for rows moved and percentage moved.
     */
    final BalancePartitionsStatistics m_stats = new BalancePartitionsStatistics();

    /** Hosts 0..n-1 with the given site counts form the cluster; rowCount rows are spread over it */
    ElasticCluster(int rowCount, int... sitesPerHost) throws Exception {
        // A catalog with only a cluster and a database is enough to initialize host 0.
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        m_host = new RealGaldeVo(0);
        m_host.initialize(new CatalogContext(catalog, null, null, 0, 0));
        // Exits are simulated while the cluster lives; close switches this off again.
        GaldeVo.setSimulatedExit(true);
        HostMessenger first = m_host.getHostMessenger();
        VoltZK.createPersistentZKNodes(first.getZK());
        // Host 0 is registered here with its own site count; the loop below registers hosts 1 and
        // up through messenger.
        first.registerHost(new HostMessenger.HostInfo("127.0.0.1", "0", sitesPerHost[0]));

        // The TreeMap keeps the infos in host id order, and every host, host 0 included, appears
        // with its site count; for example, ElasticCluster(1000, 1, 1) gives two one-site hosts.
        Map<Integer, HostMessenger.HostInfo> infos = new TreeMap<>();
        for (int h = 0; h < sitesPerHost.length; h++) {
            infos.put(h, new HostMessenger.HostInfo("127.0.0.1", "0", sitesPerHost[h]));
            if (h > 0) {
                messenger(h, sitesPerHost[h]);
            }
        }
        AbstractTopology topology = AbstractTopology.getTopology(infos, 0);
        TopologyZKUtils.registerTopologyToZK(first.getZK(), topology);
        for (AbstractTopology.Host host : topology.hostsById.values()) {
            // A TreeSet gives each cartographer its host's partition ids in ascending order.
            Set<Integer> partitions = new TreeSet<>();
            host.getPartitions().forEach(p -> partitions.add(p.id));
            m_cartographers.add(new Cartographer(host.id, partitions));
        }
        m_host.setCartographer(m_cartographers.get(0));
        // The current hashinator starts with the published topology's partition count, and it is
        // installed before any row is inserted.
        TheHashinator.initialize(ElasticHashinator.class,
                new ElasticHashinator(topology.getPartitionCount()).getCookedBytes());
        // Rows left by an earlier cluster in the same JVM are cleared first.
        PartitionedData.clear();
        for (int i = 0; i < rowCount; i++) {
            // The product is computed in int and wraps from i = 3 on, since 3 × 829,348,951
            // exceeds the int range; because the multiplier is odd, different i below 2^32 still
            // give different keys.
            PartitionedData.insert(i * 7919 * 104729);
        }

        // The host count starts as the number of site counts given; the join and remove tests
        // expect it to become 2 and 1.
        m_host.getClusterSettings().set(new ClusterSettings(sitesPerHost.length));
        // The last argument true lets this coordinator lead, unlike the false given in
        // coordinator.
        m_leader = ElasticComponent.start(first, m_host.getClientInterface(), m_host.getCartographer(), m_stats,
                null, 0, m_host.getClusterSettings(), true);
        m_coordinators.add(m_leader);
        // The constructor returns only once the leader is elected, or fails after await's 20
        // seconds.
        await(m_leader::isLeader);
    }

    /** A messenger of another host, announced with its sites */
    HostMessenger messenger(int hostId, int sites) throws Exception {
        HostMessenger messenger = new HostMessenger(hostId);
        // The messenger connects to host 0's ZooKeeper port instead of serving its own, and
        // m_others lets close shut it down.
        messenger.connect(m_host.getHostMessenger().getZKPort());
        messenger.registerHost(new HostMessenger.HostInfo("127.0.0.1", "0", sites));
        m_others.add(messenger);
        return messenger;
    }

    /** A coordinator of another host, which does not lead */
    ElasticCoordinator coordinator(HostMessenger messenger) throws Exception {
        // It gets a client interface on host 0, an empty cartographer for its host id, its own
        // statistics and the shared cluster settings; false keeps it from leading.
        ElasticCoordinator coordinator = new ElasticCoordinator(messenger, new ClientInterface(m_host),
                new Cartographer(messenger.getHostId(), Set.of()), new BalancePartitionsStatistics(), null, 0,
                m_host.getClusterSettings(), false);
        coordinator.start();
        m_coordinators.add(coordinator);
        return coordinator;
    }

    AbstractTopology topology() throws Exception {
        // The topology is read from ZooKeeper on each call, so it reflects what the operations
        // have published since.
        return TopologyZKUtils.readTopologyFromZK(m_host.getHostMessenger().getZK(), null);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 10 ms, and the test fails once 20 seconds pass without the
        // condition holding.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    static boolean inState(ElasticCoordinator coordinator, String stateName) {
        try {
            // A coordinator that throws ElasticOperationStateException when asked its state counts
            // as not being in that state, so await keeps polling.
            return coordinator.getOperationStateName().equals(stateName);
        } catch (ElasticOperationStateException e) {
            return false;
        }
    }

    @Override
    public void close() throws Exception {
        // The coordinators stop first, before the cartographers, messengers and host they use.
        for (ElasticCoordinator coordinator : m_coordinators) {
            coordinator.shutdown();
        }
        // This clears the coordinator the elastic utilities hold, which operationState checks is
        // set once coordinators exist.
        ElasticOperationUtils.setElasticCoordinator(null);
        m_cartographers.forEach(Cartographer::shutdown);
        for (HostMessenger messenger : m_others) {
            messenger.shutdown();
        }
        m_host.shutdown();
        GaldeVo.setSimulatedExit(false);
    }
}
