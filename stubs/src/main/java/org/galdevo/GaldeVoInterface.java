/* Stands in for the server core: what the components ask of the running host. */
package org.galdevo;

import org.voltcore.messaging.HostMessenger;

public interface GaldeVoInterface {
    boolean isClusterComplete();

    // true if a recovery must check that all hosts agree on the survivors of the last fault
    boolean doRecoverCheck();

    HostMessenger getHostMessenger();
}
