package org.galdevo.elastic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.json_voltpatches.JSONException;
import org.voltcore.logging.VoltLogger;
import org.galdevo.AbstractTopology;

/**
 * The joining host's side of an elastic join: it records the host as ready, then answers the
 * leader's steps through the recorded join info: its sink sites once the new topology is
 * published, and its coordinator as finished once the schema snapshot has been taken.
 */
public class ElasticJoinParticipant {
    private static final VoltLogger log = new VoltLogger("ELASTIC");

    private final ElasticCoordinatorState m_state;
    private final int m_hostId;
    private final long m_coordinatorHSId;
    private final List<Long> m_siteHSIds;
    private final SettableFuture<Boolean> m_done = SettableFuture.create();
    private final Consumer<ElasticOperationInfo> m_callback = this::infoChanged;
    private boolean m_joinSeen = false;

    /**
     * @param coordinator      this host's elastic coordinator
     * @param hostId           this host's id
     * @param coordinatorHSId  HSId of this host's coordinator, reported to the leader
     * @param siteHSIds        this host's sites, lowest first
     */
    public ElasticJoinParticipant(ElasticCoordinator coordinator, int hostId, long coordinatorHSId,
            List<Long> siteHSIds) {
        m_state = coordinator.getState();
        m_hostId = hostId;
        m_coordinatorHSId = coordinatorHSId;
        m_siteHSIds = new ArrayList<>(siteHSIds);
    }

    /**
     * Record the join, or take part in the one recorded, and announce this host as ready.
     *
     * @return a future that becomes true when the join has ended
     */
    public ListenableFuture<Boolean> join()
            throws ElasticOperationStateException, InterruptedException, KeeperException {
        m_state.registerInfoChangeCallback(ElasticOperationInfo.class, m_callback);
        try {
            m_state.updateInfo(current -> current.getOperation() == ElasticCoordinatorState.Operation.NONE
                    ? new ElasticJoinNodeInfo() : null);
        } catch (Exception e) {
            m_state.unregisterInfoChangeCallback(m_callback);
            throw e;
        }
        ElasticOperationInfo recorded = m_state.getOperationInfo();
        if (!(recorded instanceof ElasticJoinNodeInfo)) {
            m_state.unregisterInfoChangeCallback(m_callback);
            throw new ElasticOperationStateException("Cannot join while " + recorded.getOperation()
                    + " is in progress", null);
        }
        m_joinSeen = true;
        m_state.createChildNode(Integer.toString(m_hostId), new byte[0]);
        m_state.updateInfo(new ElasticJoinOperator.ElasticJoinNodeInfoUpdater() {
            @Override
            ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                info.addReadyHost(m_hostId);
                return info;
            }
        });
        log.info("Host " + m_hostId + " is ready to join");
        return m_done;
    }

    private void infoChanged(ElasticOperationInfo info) {
        try {
            if (info.getOperation() == ElasticCoordinatorState.Operation.NONE) {
                if (m_joinSeen) {
                    m_state.unregisterInfoChangeCallback(m_callback);
                    m_done.set(true);
                }
                return;
            }
            if (!(info instanceof ElasticJoinNodeInfo)) {
                return;
            }
            ElasticJoinNodeInfo joinInfo = (ElasticJoinNodeInfo) info;
            if (joinInfo.getState() == ElasticJoinOperator.State.INITIALIZE && joinInfo.getTopology() != null
                    && !joinInfo.getInitializedElasticCoordinatorHSIds().contains(m_coordinatorHSId)) {
                reportSinks(AbstractTopology.topologyFromJSON(joinInfo.getTopology()));
            } else if (joinInfo.getState() == ElasticJoinOperator.State.SNAPSHOT
                    && !joinInfo.getFinishedElasticCoordinatorHSIds().contains(m_coordinatorHSId)) {
                m_state.updateInfo(new ElasticJoinOperator.ElasticJoinNodeInfoUpdater() {
                    @Override
                    ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                        info.getFinishedElasticCoordinatorHSIds().add(m_coordinatorHSId);
                        return info;
                    }
                });
            }
        } catch (ElasticOperationStateException | InterruptedException | JSONException e) {
            log.error("Joining host failed to follow the elastic join", e);
            m_done.setException(e);
        }
    }

    /** Pair this host's sites with the partitions the new topology gives it, lowest with lowest */
    private void reportSinks(AbstractTopology topology) throws ElasticOperationStateException, InterruptedException {
        AbstractTopology.Host host = topology.hostsById.get(m_hostId);
        if (host == null) {
            return;
        }
        List<Integer> partitions = new ArrayList<>();
        for (AbstractTopology.Partition partition : host.getPartitions()) {
            partitions.add(partition.id);
        }
        partitions.sort(null);
        m_state.updateInfo(new ElasticJoinOperator.ElasticJoinNodeInfoUpdater() {
            @Override
            ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                for (int i = 0; i < partitions.size() && i < m_siteHSIds.size(); i++) {
                    info.getSnapshotSinkHSIds().put(m_siteHSIds.get(i), (long) partitions.get(i));
                }
                if (!m_siteHSIds.isEmpty()) {
                    info.getLowestSiteSinkHSIds().put(m_hostId, m_siteHSIds.get(0));
                }
                info.getInitializedElasticCoordinatorHSIds().add(m_coordinatorHSId);
                return info;
            }
        });
    }
}
