/* Stands in for the server core: what the components ask of the running host. */
package org.galdevo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.voltcore.messaging.HostMessenger;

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
}
