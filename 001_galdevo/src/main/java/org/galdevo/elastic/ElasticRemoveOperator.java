/*
 * Moves an elastic remove through its State values, one handler per state, and keeps a single
 * pending finish task between them. start either enters START from IDLE or runs the handler of the
 * recorded state again. In that handler, START runs prepare, INDEX builds the index toward
 * MIGRATE, and MIGRATE starts the migration whose callback either enters REMOVE or fails. REMOVE
 * schedules finish after the shutdown delay, and finish rewrites the topology and ends the
 * operation. The m_finishFuture and m_shutdownDelay fields are shared by scheduleFinish,
 * cancelWork and handleOperationInfoChange.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.voltcore.utils.Pair;
import org.galdevo.AbstractTopology;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltZK;
import org.galdevo.utils.TopologyZKUtils;

/**
 * Drives an elastic remove on the leader: the data of the partitions beyond the goal hashinator's
 * partition count moves to the remaining partitions, then those partitions and the hosts left
 * without partitions leave the topology. A failure stops in FAILED with its message until
 * resetFailedOperation moves it to CLEANUP, which ends the operation.
 */
class ElasticRemoveOperator extends AbstractElasticOperator<ElasticRemoveNodeInfo, ElasticRemoveOperator.State> {

    /** States of the remove in the order they are passed */
    enum State {
        IDLE(false, "IDLE"),
        START(false, "Preparing to remove partitions"),
        INDEX(false, "Planning data migration"),
        MIGRATE(false, "Migrating data from partitions being removed"),
        /** All data has moved: the partitions can go, after the shutdown delay */
        REMOVE(true, "Removing partitions"),
        FAILED(false, "Failed to remove partitions"),
        CLEANUP(false, "Cleaning up failed remove operation");

        /**
         * Only REMOVE sets this true, so every earlier state and FAILED or CLEANUP report that
         * partitions cannot be removed yet.
         */
        private final boolean m_canRemovePartitions;
        private final String m_description;

        State(boolean canRemovePartitions, String description) {
            m_canRemovePartitions = canRemovePartitions;
            m_description = description;
        }

        public String getDescription() {
            return m_description;
        }

        /** @return true once no data is left on the partitions being removed */
        public boolean canRemovePartitions() {
            return m_canRemovePartitions;
        }
    }

    /**
     * Seconds, as scheduleFinish passes it with TimeUnit.SECONDS; it is not final because
     * handleOperationInfoChange may replace it while in REMOVE.
     */
    private long m_shutdownDelay;
    private final boolean m_testFail;
    /**
     * The pending finish task, or null when none is scheduled; cancelWork cancels it and sets it
     * back to null.
     */
    private ScheduledFuture<?> m_finishFuture;

    ElasticRemoveOperator(ElasticCoordinator coordinator, ElasticRemoveNodeInfo info) {
        super(ElasticCoordinatorState.Operation.REMOVE, coordinator, info);
        m_shutdownDelay = info.shutdownDelay();
        m_testFail = info.testFail();
    }

    @Override
    public void start() {
        State state = getState();
        if (state == State.IDLE) {
            setState(State.START);
        } else {
            // Resuming does not set the state again; it only runs the recorded state's work once
            // more, for example restarting the migration when resuming in MIGRATE.
            log.info("Resuming elastic remove in state " + state);
            handleStateTransitioned(state);
        }
    }

    @Override
    void setState(State state) {
        // The state's description is recorded as its message; fail instead records its own message
        // with FAILED.
        setState(state, state.getDescription());
    }

    @Override
    boolean handleStateTransitioned(State state) {
        switch (state) {
        case START:
            prepare();
            break;
        case INDEX:
            buildIndex(State.MIGRATE);
            break;
        case MIGRATE:
            // The test failure is checked before DR consumers restart, so no migration is started
            // when it is requested.
            if (m_testFail) {
                fail("Test failure requested during data migration");
                return false;
            }
            // The DR result becomes this method's return value, but the migration is started
            // whatever it is.
            boolean drStatus = restartDrConsumers();
            migrateData(this::handleMigrationResult);
            return drStatus;
        case REMOVE:
            scheduleFinish();
            break;
        case CLEANUP:
            log.info("Cleaning up failed elastic remove");
            m_coordinator.reset();
            break;
        default:
            break;
        }
        return true;
    }

    /** Check the goal, block other operations and tell DR of the change of partition count */
    private void prepare() {
        ElasticHashinator goal = getGoalHashinator();
        if (goal == null) {
            fail("No goal hashinator given for the remove operation");
            return;
        }
        String blockerError = VoltZK.createActionBlocker(m_coordinator.getZooKeeper(),
                "/db/action_blockers/elastic_blocker", CreateMode.EPHEMERAL, log, "elastic remove");
        if (blockerError != null) {
            fail(blockerError);
            return;
        }
        int currentCount = getMpiHashinator(false).getPartitionCount();
        int goalCount = goal.getPartitionCount();
        if (goalCount >= currentCount) {
            fail("The goal has " + goalCount + " partitions, not fewer than the current " + currentCount);
            return;
        }
        log.info("Removing partitions " + goalCount + " to " + (currentCount - 1));
        generateElasticChangeEvent(currentCount, goalCount);
        setState(State.INDEX);
    }

    private void handleMigrationResult(ListenableFuture<Boolean> result) {
        // A cancelled migration neither advances nor fails the operation.
        if (result.isCancelled()) {
            return;
        }
        try {
            // Anything but TRUE, including null, counts as a missing destination; the wait ignores
            // interrupts.
            if (Boolean.TRUE.equals(Uninterruptibles.getUninterruptibly(result))) {
                setState(State.REMOVE);
            } else {
                fail("Data migration found a destination partition missing");
            }
        } catch (ExecutionException e) {
            fail("Data migration failed: " + e.getCause());
        }
    }

    private void scheduleFinish() {
        // Rescheduling cancels the earlier task so at most one finish stays pending; cancel(false)
        // does not interrupt a finish that is already running.
        if (m_finishFuture != null) {
            m_finishFuture.cancel(false);
        }
        // A negative delay is clamped, so -5 schedules the finish at once, as 0 does.
        long delay = Math.max(0, m_shutdownDelay);
        // The scheduled task only hands finish to the coordinator's executor, so finish runs there
        // like every other call on this operator.
        m_finishFuture = GaldeVo.instance().getSES(true).schedule(
                () -> m_coordinator.getExecutorService().execute(this::finish), delay, TimeUnit.SECONDS);
    }

    /**
     * The removed partitions and the hosts left without partitions leave the topology and the
     * host count; those hosts are then shut down and the operation ends.
     */
    private void finish() {
        // A finish that still runs after a failure or reset has changed the state does nothing.
        if (getState() != State.REMOVE) {
            return;
        }
        try {
            // The stat holds the version of the topology read here, which is passed to the update
            // below.
            Stat stat = new Stat();
            AbstractTopology topo = TopologyZKUtils.readTopologyFromZK(m_coordinator.getZooKeeper(), stat);
            int goalCount = getGoalHashinator().getPartitionCount();
            Set<Integer> removed = new TreeSet<>();
            // Every id at or above the goal count goes: a goal of 4 with partitions 0 to 5 removes
            // {4, 5}.
            for (int partitionId : topo.getPartitionIdList()) {
                if (partitionId >= goalCount) {
                    removed.add(partitionId);
                }
            }
            Pair<AbstractTopology, Set<Integer>> result = AbstractTopology.mutateRemovePartitions(topo, removed);
            TopologyZKUtils.updateTopologyToZK(m_coordinator.getZooKeeper(), result.getFirst(), stat.getVersion());
            updateHostCountInClusterSettings(result.getFirst().getHostCount());
            // The second element holds the hosts left without partitions; they get a poison pill
            // only when there are any.
            if (!result.getSecond().isEmpty()) {
                log.info("Shutting down removed hosts " + result.getSecond());
                m_coordinator.getMessenger().sendPoisonPill(result.getSecond(),
                        "Host removed from the cluster by an elastic remove", 2);
            }
            log.info("Elastic remove of partitions " + removed + " completed");
            m_coordinator.reset();
        } catch (Exception e) {
            log.error("Failed to remove partitions from the topology", e);
            fail("Failed to remove partitions from the topology: " + e);
        }
    }

    /** Stop all work and record the failure; the blockers go so the cluster can be used */
    private void fail(String message) {
        log.error("Elastic remove failed: " + message);
        cancelWork();
        // FAILED records the failure message in place of the state description.
        setState(State.FAILED, message);
        m_coordinator.clearAllBlockers();
    }

    private void cancelWork() {
        if (m_finishFuture != null) {
            m_finishFuture.cancel(false);
            m_finishFuture = null;
        }
    }

    @Override
    void errorOccurred() {
        // The message names the current state, as in "Error during migrating data from partitions
        // being removed".
        fail("Error during " + getState().getDescription().toLowerCase());
    }

    /** A host lost before the data has moved leaves data that cannot be moved: the remove fails */
    @Override
    public void hostsFailed(Collection<Integer> failedHostIds) {
        State state = getState();
        // Once in REMOVE the data has already moved, so host failures there, and in IDLE, FAILED
        // or CLEANUP, are ignored.
        if (state == State.START || state == State.INDEX || state == State.MIGRATE) {
            fail("Host(s) " + failedHostIds + " failed during " + state.getDescription().toLowerCase());
        }
    }

    @Override
    public void handleOperationInfoChange(ElasticRemoveNodeInfo info) {
        State recorded = info.getState();
        // Only a recorded CLEANUP arriving while FAILED moves the operation on, and its handler is
        // called directly.
        if (recorded == State.CLEANUP && getState() == State.FAILED) {
            setState(info);
            handleStateTransitioned(State.CLEANUP);
        } else if (getState() == State.REMOVE && info.shutdownDelay() != m_shutdownDelay) {
            m_shutdownDelay = info.shutdownDelay();
            scheduleFinish();
        }
    }

    @Override
    public void reset() {
        // The pending finish is cancelled before the base reset.
        cancelWork();
        super.reset();
    }
}
