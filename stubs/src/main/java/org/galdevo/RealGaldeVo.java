/* Stands in for the server core: the running host. */
package org.galdevo;

import org.voltcore.messaging.HostMessenger;

public class RealGaldeVo implements GaldeVoInterface {
    /** The database software version that licenses' version ranges are checked against. */
    static final String VERSION = "1.0";

    private volatile CatalogContext m_catalogContext;

    @Override
    public String getVersionString() {
        return VERSION;
    }

    /** Null until a catalog has been loaded. */
    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    public int getHostCount() {
        return 1;
    }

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
