/*
 * Drives the elastic coordinator through a recorded remove, a join, a remove that completes, a
 * remove that fails and is reset, a refused goal and a resumed join. Each case builds its own
 * ElasticCluster in try-with-resources, so the cluster is torn down even when an assertion fails.
 * The checks read the ZooKeeper record, the published topology, the current hashinator, the
 * partitioned row counts and the leader's statistics. Operations finish asynchronously, so states
 * are reached by polling with await and inState.
 */
package org.galdevo.elastic;

import static org.galdevo.elastic.ElasticCluster.await;
import static org.galdevo.elastic.ElasticCluster.inState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.galdevo.AbstractTopology;
import org.galdevo.ElasticComponent;
import org.galdevo.ElasticHashinator;
import org.galdevo.PartitionedData;
import org.galdevo.TheHashinator;
import org.galdevo.messaging.EnableTasksOnPartitionsMessage;
import org.voltcore.messaging.HostMessenger;

/**
 * Each test is failed after 60 seconds, which bounds a hang even outside await's 20-second limit.
 */
@Timeout(60)
class ElasticCoordinatorTest {

    private static JSONObject recorded(ZooKeeper zk) throws Exception {
        // The JSON under /db/elastic_scale holds the operation name and an info object; info is
        // null while nothing is recorded.
        return new JSONObject(new String(zk.getData("/db/elastic_scale", false, null), StandardCharsets.UTF_8));
    }

    /** A remove is recorded in ZooKeeper as JSON; one operation at a time; its options can change */
    @Test
    void operationState() throws Exception {
        // There are no rows and one single-site host; host 1 is added below with one site.
        try (ElasticCluster cluster = new ElasticCluster(0, 1)) {
            HostMessenger other = cluster.messenger(1, 1);
            ElasticCoordinator coordinator = cluster.coordinator(other);
            assertEquals(ElasticCoordinator.class, ElasticOperationUtils.getElasticCoordinator().getClass());
            assertTrue(recorded(other.getZK()).isNull("info"));
            // updateOptions returns false while no remove is recorded.
            assertFalse(coordinator.updateOptions(false, 30), "no remove to update");

            // the leader would run it: keep it pending by recording from a host that does not lead
            cluster.m_leader.shutdown();
            // startOperation returns true once the remove is recorded; the recorded info starts in
            // IDLE with waitDisabledTargets true and shutdownDelay -1.
            assertTrue(coordinator.startOperation(new ElasticRemoveNodeInfo()));
            JSONObject info = recorded(other.getZK()).getJSONObject("info");
            assertEquals("REMOVE", recorded(other.getZK()).getString("operation"));
            assertEquals("IDLE", info.getString("state"));
            assertTrue(info.getBoolean("waitDisabledTargets"));
            assertEquals(-1, info.getLong("shutdownDelay"));
            // Contracting is the name reported for a remove.
            assertEquals("Contracting", coordinator.getOperationName());

            // Only one operation is recorded at a time, so a second start is refused while the
            // first is pending.
            assertFalse(coordinator.startOperation(new ElasticRemoveNodeInfo()), "second start refused");
            // Updating a pending remove rewrites its recorded info: waitDisabledTargets becomes
            // false and the delay changes from -1 to 30.
            assertTrue(coordinator.updateOptions(false, 30));
            info = recorded(other.getZK()).getJSONObject("info");
            assertFalse(info.getBoolean("waitDisabledTargets"));
            assertEquals(30, info.getLong("shutdownDelay"));
            // resetFailedOperation acts only on a failed operation, and canRemovePartitions is
            // false until a remove reaches REMOVE, as the remove test shows.
            assertFalse(coordinator.resetFailedOperation(), "nothing failed");
            assertFalse(coordinator.canRemovePartitions());
        }
    }

    /** A joining host is added: topology, goal hashinator, data migration, back to NONE */
    @Test
    void join() throws Exception {
        // Host 0 has two sites and so partitions 0 and 1; the joiner's one site adds partition 2.
        try (ElasticCluster cluster = new ElasticCluster(1000, 2)) {
            HostMessenger joiner = cluster.messenger(1, 1);
            ElasticCoordinator joinerCoordinator = cluster.coordinator(joiner);

            // join returns a future that completes with true once the join has finished; the test
            // waits at most 20 seconds for it.
            assertTrue(ElasticComponent.join(joinerCoordinator, joiner, 1).get(20, TimeUnit.SECONDS));

            AbstractTopology topology = cluster.topology();
            assertEquals(2, topology.getHostCount());
            assertEquals(3, topology.getPartitionCount());
            assertEquals(2, topology.hostsById.get(1).getPartitions().get(0).id);
            // After the join, the current hashinator has the same tokens as a fresh
            // three-partition one.
            assertEquals(new ElasticHashinator(3).getTokens(),
                    ((ElasticHashinator) TheHashinator.getCurrentHashinator()).getTokens());
            assertEquals("NONE", cluster.m_leader.getOperationStateName());
            assertEquals(2, cluster.m_host.getClusterSettings().get().hostcount());

            // All moving rows have moved, so the percentage is 100, and the moved row count equals
            // what partition 2 now holds, since partition 2 began empty.
            BalancePartitionsStatistics.StatsPoint stats = cluster.m_stats.getLastStatsPoint();
            assertFalse(stats.isRebalancingInProgress());
            assertEquals(100.0, stats.getPercentageMoved());
            assertTrue(PartitionedData.rowCount(2) > 0);
            assertEquals(PartitionedData.rowCount(2), stats.getMovedRows());
            // Host 0's messenger keeps the messages it sent, and one of them must be an
            // EnableTasksOnPartitionsMessage.
            assertTrue(cluster.m_host.getHostMessenger().getSentMessages().stream()
                    .anyMatch(m -> m.getSecond() instanceof EnableTasksOnPartitionsMessage));
        }
    }

    /**
     * Builds a remove whose goal hashinator has the given partition count; for example, the remove
     * test passes 3600 and later lowers it to 0 with updateOptions, after which the remove reaches
     * NONE.
     */
    private static ElasticRemoveNodeInfo removeTo(int partitions, long shutdownDelay) {
        ElasticRemoveNodeInfo info = new ElasticRemoveNodeInfo();
        info.setHashinatorConfig(new ElasticHashinator(partitions).getCookedBytes());
        info.setShutdownDelay(shutdownDelay);
        return info;
    }

    /** Partition 1 of host 1 is removed: its data moves to partition 0, then host 1 leaves */
    @Test
    void remove() throws Exception {
        // Two single-site hosts give partitions 0 and 1, and a one-partition goal empties
        // partition 1 into partition 0.
        try (ElasticCluster cluster = new ElasticCluster(1000, 1, 1)) {
            ElasticCoordinator leader = cluster.m_leader;
            // This total of both partitions' rows must all end up in partition 0.
            int rows = PartitionedData.rowCount(0) + PartitionedData.rowCount(1);
            assertTrue(PartitionedData.rowCount(1) > 0);

            assertTrue(leader.startOperation(removeTo(1, 3600)));
            // By REMOVE the rows have already moved and the hashinator already has one partition,
            // as the lines below check.
            await(() -> inState(leader, "REMOVE"));
            assertTrue(leader.canRemovePartitions());
            assertEquals(0, PartitionedData.rowCount(1));
            assertEquals(rows, PartitionedData.rowCount(0));
            assertEquals(1, TheHashinator.getCurrentHashinator().getPartitionCount());

            // A delay of 0 lets the remove finish: host 1 leaves the topology and the host count,
            // and host 0's first poison pill targets host 1.
            assertTrue(leader.updateOptions(true, 0));
            await(() -> inState(leader, "NONE"));
            assertEquals(1, cluster.topology().getHostCount());
            assertEquals(1, cluster.topology().getPartitionCount());
            assertEquals(1, cluster.m_host.getClusterSettings().get().hostcount());
            assertTrue(cluster.m_host.getHostMessenger().getPoisonPills().get(0).getFirst().contains(1));
        }
    }

    /** A failure mid-way stops in FAILED with its message; reset clears it and no data moved */
    @Test
    void removeFailsAndIsReset() throws Exception {
        // There are 100 rows over two single-site hosts; setTestFail makes the remove fail during
        // data migration with the status checked below.
        try (ElasticCluster cluster = new ElasticCluster(100, 1, 1)) {
            ElasticCoordinator leader = cluster.m_leader;
            int rowsOfRemoved = PartitionedData.rowCount(1);
            ElasticRemoveNodeInfo info = removeTo(1, 0);
            info.setTestFail(true);

            assertTrue(leader.startOperation(info));
            // While an operation sits in FAILED, the coordinator refuses a new start, reports
            // false for canRemovePartitions, and join throws at once instead of returning a
            // future.
            await(() -> inState(leader, "FAILED"));
            assertEquals("Test failure requested during data migration", leader.getOperationStatus());
            assertFalse(leader.canRemovePartitions());
            assertFalse(leader.startOperation(new ElasticRemoveNodeInfo()));
            HostMessenger joiner = cluster.messenger(2, 1);
            assertThrows(ElasticOperationStateException.class,
                    () -> ElasticComponent.join(cluster.coordinator(joiner), joiner, 1));

            // The reset returns the coordinator to NONE; partition 1 keeps its rows and both hosts
            // remain, so the failed remove moved no data.
            assertTrue(leader.resetFailedOperation());
            await(() -> inState(leader, "NONE"));
            assertEquals(rowsOfRemoved, PartitionedData.rowCount(1));
            assertEquals(2, cluster.topology().getHostCount());
        }
    }

    /** A remove whose goal does not have fewer partitions fails at once */
    @Test
    void removeWithoutFewerPartitionsFails() throws Exception {
        try (ElasticCluster cluster = new ElasticCluster(0, 1, 1)) {
            // startOperation accepts the goal and returns true; the check against the current
            // partition count fails the operation afterwards, with the status below.
            assertTrue(cluster.m_leader.startOperation(removeTo(2, 0)));
            await(() -> inState(cluster.m_leader, "FAILED"));
            assertEquals("The goal has 2 partitions, not fewer than the current 2",
                    cluster.m_leader.getOperationStatus());
        }
    }

    /** A new leader resumes a join recorded in MIGRATE and publishes the recorded topology */
    @Test
    void joinResumedInLaterState() throws Exception {
        // The join is recorded directly in MIGRATE with a topology already grown by host 1, and a
        // new leader on the joiner's messenger then carries it out.
        try (ElasticCluster cluster = new ElasticCluster(200, 2)) {
            HostMessenger joiner = cluster.messenger(1, 1);
            // The first part of mutateAddNewHosts' result is the topology with host 1 added, which
            // has three partitions.
            AbstractTopology grown = AbstractTopology.mutateAddNewHosts(cluster.topology(),
                    java.util.Map.of(1, new HostMessenger.HostInfo("127.0.0.1", "0", 1))).getFirst();
            ElasticCoordinator other = cluster.coordinator(joiner);
            // With the original leader shut down, the non-leading coordinator only records the
            // operation.
            cluster.m_leader.shutdown();

            ElasticJoinNodeInfo info = new ElasticJoinNodeInfo();
            info.addReadyHost(1);
            info.setTopology(grown.topologyToJSON());
            info.setHashinatorConfig(new ElasticHashinator(3).getCookedBytes());
            info.setState(ElasticJoinOperator.State.MIGRATE);
            assertTrue(other.startOperation(info));

            // The new leader uses host 0's client interface, cartographer and statistics with the
            // joiner's messenger; true lets it lead, so it resumes the recorded join.
            ElasticCoordinator newLeader = new ElasticCoordinator(joiner, cluster.m_host.getClientInterface(),
                    cluster.m_host.getCartographer(), cluster.m_stats, null, 0, cluster.m_host.getClusterSettings(), true);
            // The new leader is added to the cluster's list so that close shuts it down.
            cluster.m_coordinators.add(newLeader);
            newLeader.start();
            await(() -> inState(newLeader, "NONE"));
            // The recorded three-partition topology is published, and the hashinator reaches three
            // partitions.
            assertEquals(3, cluster.topology().getPartitionCount());
            assertEquals(3, TheHashinator.getCurrentHashinator().getPartitionCount());
        }
    }
}
