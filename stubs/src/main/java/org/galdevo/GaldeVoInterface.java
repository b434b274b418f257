/* Stands in for the server core: what the rest of the server asks of the running host. */
package org.galdevo;

import org.voltcore.messaging.HostMessenger;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.galdevo.iv2.Cartographer;
import java.util.Collections;
import java.util.List;
import org.galdevo.licensing.Licensing;
import org.galdevo.task.TaskManager;

public interface GaldeVoInterface {
    String getVersionString();

    boolean isClusterComplete();

    // true if a recovery must check that all hosts agree on the survivors of the last fault
    boolean doRecoverCheck();

    HostMessenger getHostMessenger();


    /** Null until a catalog has been loaded. */
    CatalogContext getCatalogContext();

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

    default long getClusterCreateTime() {
        return 0;
    }

    default NodeState getNodeState() {
        return NodeState.INITIALIZING;
    }

    default OperationMode getMode() {
        return OperationMode.INITIALIZING;
    }

    default boolean isMasterOnly() {
        return false;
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

    default StatsAgent getStatsAgent() {
        return null;
    }


    default ClientInterface getClientInterface() {
        return null;
    }

    default Cartographer getCartographer() {
        return null;
    }

    /** The host's scheduler; true for the one that may run slow work */
    default ScheduledExecutorService getSES(boolean priority) {
        return null;
    }

    /** Runs work after initialDelay, then every interval (once if interval is negative) */
    default ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long interval, TimeUnit unit) {
        return null;
    }

    /** Null when this host takes no part in DR */
    default NodeDRGateway getNodeDRGateway() {
        return null;
    }
}
