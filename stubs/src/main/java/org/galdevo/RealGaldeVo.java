/* Stands in for the server core: the running host. */
package org.galdevo;

import org.voltcore.messaging.HostMessenger;

public class RealGaldeVo implements GaldeVoInterface {
    private HostMessenger m_messenger;

    @Override
    public boolean isClusterComplete() {
        return true;
    }

    // No DR runs in this host, so no recovery needs the survivor check.
    @Override
    public boolean doRecoverCheck() {
        return false;
    }

    @Override
    public HostMessenger getHostMessenger() {
        return m_messenger;
    }
}
