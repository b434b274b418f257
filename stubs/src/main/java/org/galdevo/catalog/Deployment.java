/* Stands in for the server core: the deployment settings in the catalog. */
package org.galdevo.catalog;

public class Deployment extends ReflectiveCatalogType {
    CatalogMap<Systemsettings> m_systemsettings;
    int m_kfactor;
    int m_hostcount;

    public CatalogMap<Systemsettings> getSystemsettings() {
        return m_systemsettings;
    }

    public int getKfactor() {
        return m_kfactor;
    }

    public void setKfactor(int value) {
        m_kfactor = value;
    }

    public int getHostcount() {
        return m_hostcount;
    }

    public void setHostcount(int value) {
        m_hostcount = value;
    }
}
