/*
 * Tests how command log replay is planned for hosts that share one in-process ZooKeeper server.
 * Some tests write per-host log files and let CommandLogRecovery.replay choose, for every
 * partition, the host that replays it; replay returns the cluster-wide count of replayed
 * invocations. Others feed topology and fault entries straight into CommandLogReplayState and
 * check the chosen host per partition after collapsing them. startZooKeeper runs first: it
 * installs a RealGaldeVo subclass whose getHostMessenger returns null, starts the server and
 * creates /db.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.server.ServerCnxnFactory;
import org.apache.zookeeper_voltpatches.server.ZooKeeperServer;
import org.galdevo.utils.LogReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.CoreUtils;

public class CommandLogReplayStateTest {
    private static final long SNAPSHOT_TXN = 100;

    @TempDir
    Path m_dir;
    private ServerCnxnFactory m_factory;
    private final List<ZooKeeper> m_clients = new ArrayList<>();

    @BeforeEach
    public void startZooKeeper() throws Exception {
        // the hosts here share one process and one ZooKeeper, without host messengers
        GaldeVo.setInstanceForTest(new RealGaldeVo(0) {
            @Override
            public org.voltcore.messaging.HostMessenger getHostMessenger() {
                return null;
            }
        });
        // The server keeps its snapshot and its transaction log in the same temporary directory,
        // with a 2000 ms tick.
        ZooKeeperServer server = new ZooKeeperServer(m_dir.resolve("zk").toFile(), m_dir.resolve("zk").toFile(), 2000);
        // Port 0 lets the system pick a free port; connect reads it back with getLocalPort.
        m_factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        m_factory.startup(server);
        // the host creates its top node at start
        connect().create("/db", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @AfterEach
    public void stopZooKeeper() throws Exception {
        for (ZooKeeper zk : m_clients) {
            zk.close();
        }
        m_factory.shutdown();
    }

    private ZooKeeper connect() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        // The watcher counts down only on SyncConnected; if that state is not reached within 10
        // seconds, the assertion fails the test.
        ZooKeeper zk = new ZooKeeper("127.0.0.1:" + m_factory.getLocalPort(), 10000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        // Recorded so that stopZooKeeper closes every session, including those handed to
        // CommandLogRecovery.
        m_clients.add(zk);
        return zk;
    }

    private static long hsId(int host, int site) {
        return CoreUtils.getHSIdFromHostAndSite(host, site);
    }

    /**
     * The arguments go into the entry in the order it takes them: writer, survivor set, partition,
     * spHandle. Set.of throws on a repeated survivor, so each HSId may appear only once.
     */
    private static Iv2FaultLogEntry fault(long writer, int pid, long spHandle, Long... survivors) {
        return new Iv2FaultLogEntry(0, writer, Set.of(survivors), pid, spHandle);
    }

    // the host's command log: its topology, fault entries, then one invocation per txn id
    private File writeLog(String name, Set<Integer> partitions, List<Iv2FaultLogEntry> faults,
                          Map<Integer, List<Long>> txnsByPartition) throws Exception {
        File dir = m_dir.resolve(name).toFile();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, LogReader.LOG_FILE_NAME))) {
            // The topology entry goes first; it lists the host's partitions and has no last-seen
            // txn ids.
            out.write(new TopologyLogEntry(0, partitions, Map.of()).getAsBuffer().array());
            for (Iv2FaultLogEntry f : faults) {
                out.write(f.getAsBuffer().array());
            }
            // Map.of has no fixed iteration order, so invocations of different partitions may land
            // in the file in either order; within one partition they keep list order.
            for (Map.Entry<Integer, List<Long>> e : txnsByPartition.entrySet()) {
                for (long txnId : e.getValue()) {
                    // Each invocation's third field is its txn id times ten, for example 1010 for
                    // txn 101.
                    out.write(new InvocationLogEntry(txnId, e.getKey(), txnId * 10).getAsBuffer().array());
                }
            }
        }
        return dir;
    }

    @Test
    public void twoHostsAgreeOnPlanAndSumReplayedTxns() throws Exception {
        // Both hosts hold partition 1, and both of their fault entries for it carry these
        // survivors and spHandle 50.
        Long[] p1Survivors = {hsId(0, 1), hsId(1, 0)};
        File log0 = writeLog("host0", Set.of(0, 1),
                List.of(fault(hsId(0, 0), 0, 50, hsId(0, 0)), fault(hsId(0, 1), 1, 50, p1Survivors)),
                Map.of(0, List.of(50L, 101L, 102L, 103L), 1, List.of(150L, 200L)));
        File log1 = writeLog("host1", Set.of(1, 2),
                List.of(fault(hsId(1, 0), 1, 50, p1Survivors), fault(hsId(1, 1), 2, 50, hsId(1, 1))),
                Map.of(1, List.of(150L, 200L, 300L), 2, List.of(120L, 130L)));
        // These lists are synchronized because the callbacks fill them while replay runs on pool
        // threads, and the test thread reads them afterwards.
        List<InvocationLogEntry> replayed0 = Collections.synchronizedList(new ArrayList<>());
        List<InvocationLogEntry> replayed1 = Collections.synchronizedList(new ArrayList<>());
        CommandLogRecovery host0 = new CommandLogRecovery(connect(), 0, Set.of(0, 1), log0, replayed0::add);
        CommandLogRecovery host1 = new CommandLogRecovery(connect(), 1, Set.of(0, 1), log1, replayed1::add);

        // Two threads let both hosts replay at once and reach one plan through the shared server.
        ExecutorService es = Executors.newFixedThreadPool(2);
        Future<Long> total0 = es.submit(() -> host0.replay(0, SNAPSHOT_TXN, 3, true, hsId(0, 16383)));
        Future<Long> total1 = es.submit(() -> host1.replay(0, SNAPSHOT_TXN, 3, false, hsId(1, 16383)));
        // Both hosts return the total 8. Host 0 replays 101, 102 and 103 on partition 0, with 50
        // left out as it is not above snapshot txn 100. Host 1 replays 150, 200 and 300 on
        // partition 1, and 120 and 130 on partition 2: 3 + 3 + 2.
        assertEquals(8L, total0.get(10, TimeUnit.SECONDS).longValue());
        assertEquals(8L, total1.get(10, TimeUnit.SECONDS).longValue());
        es.shutdown();

        // Partition 0 goes to host 0, the only host holding it; partitions 1 and 2 go to host 1.
        Map<Integer, Integer> plan = Map.of(0, 0, 1, 1, 2, 1);
        assertEquals(plan, host0.getReplayState().getPartitionToChosenHost());
        assertEquals(plan, host1.getReplayState().getPartitionToChosenHost());
        // Both hosts report the MP replay mailbox that host 0 passed; host 0 is the one started
        // with true.
        assertEquals(hsId(0, 16383), host0.getReplayState().getMpReplayMbHSId());
        assertEquals(hsId(0, 16383), host1.getReplayState().getMpReplayMbHSId());
        // host 0 replays partition 0 after the snapshot; host 1 partitions 1 and 2 from its own log
        assertEquals(List.of(101L, 102L, 103L), replayed0.stream().map(e -> e.m_txnId).toList());
        assertEquals(Set.of(1, 2), Set.copyOf(replayed1.stream().map(e -> e.m_partitionId).toList()));
        assertEquals(5, replayed1.size());
    }

    @Test
    public void singlePartitionWithoutFaultEntryIsPadded() throws Exception {
        // partition 1 is held but has no fault entry; a fake entry makes this host replay it
        File log = writeLog("host0", Set.of(0, 1), List.of(fault(hsId(0, 0), 0, 50, hsId(0, 0))),
                Map.of(0, List.of(101L), 1, List.of(102L)));
        // The host is built with Set.of(0), although its log holds partitions 0 and 1.
        CommandLogRecovery host = new CommandLogRecovery(connect(), 0, Set.of(0), log, e -> { });
        // Two partitions in all, and txns 101 and 102 are both above 100, so the count is 2.
        assertEquals(2L, host.replay(0, SNAPSHOT_TXN, 2, true, hsId(0, 16383)));
        assertEquals(Map.of(0, 0, 1, 0), host.getReplayState().getPartitionToChosenHost());
    }

    @Test
    public void planLeavingPartitionUncoveredIsRefused() throws Exception {
        // the logs hold partitions 0 and 1 but the cluster has 3, so no host is chosen for partition 2
        File log = writeLog("host0", Set.of(0, 1), List.of(fault(hsId(0, 0), 0, 50, hsId(0, 0))),
                Map.of(0, List.of(101L), 1, List.of(102L)));
        List<InvocationLogEntry> replayed = new ArrayList<>();
        CommandLogRecovery host = new CommandLogRecovery(connect(), 0, Set.of(0), log, replayed::add);
        // With 3 partitions and only 0 and 1 covered, replay returns -1 and the callback never
        // fires.
        assertEquals(-1L, host.replay(0, SNAPSHOT_TXN, 3, true, hsId(0, 16383)));
        assertTrue(replayed.isEmpty());
    }

    private static TopologyLogEntry topology(Map<Integer, Long> lastSeen) {
        // The topology's partitions are exactly the keys of the last-seen map.
        return new TopologyLogEntry(0, lastSeen.keySet(), lastSeen);
    }

    @Test
    public void highestLastSeenTxnOnlyAmongSurvivors() {
        CommandLogReplayState state = new CommandLogReplayState(null, null, 0, Set.of(0, 1));
        state.populateTopologyData(0, topology(Map.of(0, 200L)));
        // Host 1 saw txn 300 on partition 0, later than the 200 that host 0 saw.
        state.populateTopologyData(1, topology(Map.of(0, 300L)));
        // the latest fault (spHandle 60) left host 1's writer out of the survivors
        state.populateIv2FaultData(0, List.of(fault(hsId(0, 0), 0, 60, hsId(0, 0))));
        state.populateIv2FaultData(1, List.of(fault(hsId(1, 0), 0, 50, hsId(0, 0), hsId(1, 0))));
        // Host 1 is passed over despite its 300, because its writer is not among the survivors of
        // the spHandle 60 fault, so partition 0 goes to host 0.
        state.collapseIV2FaultData();
        assertEquals(Map.of(0, 0), state.getPartitionToChosenHost());
    }

    @Test
    public void withoutLastSeenTxnsHighestSpHandleThenLowerWriterWins() {
        CommandLogReplayState state = new CommandLogReplayState(null, null, 0, Set.of(0, 1));
        // With empty last-seen maps, only the fault entries decide.
        state.populateTopologyData(0, topology(Map.of()));
        state.populateTopologyData(1, topology(Map.of()));
        // partition 0: host 1 saw the later fault; partition 1: a tie, host 1's writer HSId is lower
        state.populateIv2FaultData(0, List.of(fault(hsId(0, 0), 0, 10, hsId(0, 0)), fault(hsId(0, 3), 1, 10, hsId(0, 3))));
        state.populateIv2FaultData(1, List.of(fault(hsId(1, 0), 0, 20, hsId(1, 0)), fault(hsId(1, 1), 1, 10, hsId(1, 1))));
        state.collapseIV2FaultData();
        // Partition 0 goes to host 1 because spHandle 20 beats 10; partition 1 goes to host 1 on
        // the writer tie-break.
        assertEquals(Map.of(0, 1, 1, 1), state.getPartitionToChosenHost());
    }
}
