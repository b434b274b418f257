/* Stands in for the server core: what the components ask of the running host. */
package org.galdevo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.voltcore.messaging.HostMessenger;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import org.galdevo.licensing.Licensing;
import org.galdevo.task.TaskManager;

public interface GaldeVoInterface {
    CatalogContext getCatalogContext();

    HostMessenger getHostMessenger();

    ClientInterface getClientInterface();

    StatsAgent getStatsAgent();

    String getVersionString();

    long getClusterCreateTime();

    OperationMode getMode();

    boolean isClusterComplete();

    ScheduledExecutorService getSES(boolean priority);

    java.io.File getExportOverflowPath();

    String getExportCursorPath();

    java.io.File getTopicsDataPath();

    boolean getReplicationActive();

    void setReplicationActive(boolean active);

    boolean isMasterOnly();

    boolean doRecoverCheck();

    ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long delay, TimeUnit unit);


    default GaldeVo.Configuration getConfig() {
        return null;
    }

    default int getMyHostId() {
        return 0;
    }

    default String getBuildString() {
        return "";
    }

    /** When this host started; null before it has. */
    default Instant getHostStartTime() {
        return null;
    }

    default NodeState getNodeState() {
        return NodeState.INITIALIZING;
    }

    /** The partitions that have a site on this host. */
    default List<Integer> getLocalPartitionIds() {
        return Collections.emptyList();
    }

    /** The partitions whose leader is on this host. */
    default List<Integer> getLeaderPartitionIds() {
        return Collections.emptyList();
    }

    default Licensing getLicensing() {
        return null;
    }

    default TaskManager getTaskManager() {
        return null;
    }

    /** The producer side of replication on this host; null when there is none. */
    default ProducerDRGateway getNodeDRGateway() {
        return null;
    }

    /** The consumer side of replication on this host; null when there is none. */
    default ConsumerDRGateway getConsumerDRGateway() {
        return null;
    }

    default CommandLog getCommandLog() {
        return null;
    }

    /** Where the partitions' replicas are. */
    default org.galdevo.iv2.Cartographer getCartographer() {
        return null;
    }

    default SnapshotCompletionMonitor getSnapshotCompletionMonitor() {
        return null;
    }

    default org.galdevo.snmp.SnmpTrapSender getSnmpTrapSender() {
        return null;
    }

    default org.galdevo.elastic.ElasticService getElasticService() {
        return null;
    }

    default org.galdevo.serdes.AvroSerde getAvroSerde() {
        return null;
    }


    /** Registers (or removes) a listener of the unique ids the command log made durable on a partition. */
    default void configureDurabilityUniqueIdListener(int partitionId,
            org.galdevo.iv2.SpScheduler.DurableUniqueIdListener listener, boolean install) {
    }
}
