/* Stands in for the server core: what the rest of the server asks of the running host. */
package org.galdevo;

import org.voltcore.messaging.HostMessenger;

public interface GaldeVoInterface {
    String getVersionString();

    boolean isClusterComplete();

    // true if a recovery must check that all hosts agree on the survivors of the last fault
    boolean doRecoverCheck();

    HostMessenger getHostMessenger();

}
