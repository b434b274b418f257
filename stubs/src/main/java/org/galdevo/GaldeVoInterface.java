/* Stands in for the server core: what the components ask of the running host. */
package org.galdevo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.voltcore.messaging.HostMessenger;
import org.galdevo.iv2.Cartographer;

public interface GaldeVoInterface {
    HostMessenger getHostMessenger();

    CatalogContext getCatalogContext();

    ClientInterface getClientInterface();

    Cartographer getCartographer();

    /** The host's scheduler; true for the one that may run slow work */
    ScheduledExecutorService getSES(boolean priority);

    /** Runs work after initialDelay, then every interval (once if interval is negative) */
    ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long interval, TimeUnit unit);

    /** Null when this host takes no part in DR */
    NodeDRGateway getNodeDRGateway();
}
