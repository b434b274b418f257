/* Stands in for the server core: the host's handle on the consumer side of replication. */
package org.galdevo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.voltcore.utils.Pair;
import org.galdevo.ProducerDRGateway.MeshMemberInfo;

public interface ConsumerDRGateway {
    void queueStartCursors(MeshMemberInfo newMeshMember);

    void producerTopologyUpdated(MeshMemberInfo existingCluster);

    void startConsumerDispatcher(MeshMemberInfo producer);

    void deactivateConsumerDispatcher(byte producerClusterId);

    void deactivateAllConsumerDispatcher();

    void acceptPromotion();

    void updateCatalog(CatalogContext catalog, String newSource, byte snapshotSource);

    void reloadSslContext();

    void swapTables(Set<Pair<String, Long>> swappedTables);

    Map<Byte, DRRoleStats.State> getStates();

    void setInitialConversationMembership(byte dataSourceCluster, List<MeshMemberInfo> expectedClusterMembers);

    void initialize(StartAction startAction, boolean doActualRecover);

    void populateEmptyTrackersIfNeeded(byte producerClusterId, int producerPartitionCount);

    void shutdown(boolean isRestart, boolean isBlocking) throws InterruptedException, ExecutionException;

    void restart(boolean isBlocking) throws InterruptedException, ExecutionException;

    DRConsumerMpCoordinator getDRConsumerMpCoordinator();

    boolean isSafeForReset(byte clusterId);

    void pauseConsumerDispatcher(byte clusterId);

    void resumeConsumerDispatcher(byte clusterId);

    void clusterUnrecoverable(byte clusterId, Throwable t);

    void resetDrAppliedTracker(byte clusterId);

    void resetDrAppliedTracker();

    void addLocallyLedPartition(int pid);

    void dropLocal();

    boolean isSafeForDropLocal();

    void handleProducerClusterElasticChange(byte producerClusterId, int newProducerPartitionCount);

    void logActiveConversations();
}
