/* Stands in for the server core: the catalog node of the deployment settings. */
package org.galdevo.catalog;

public class Deployment extends CatalogType {
    int m_kfactor;
    CatalogMap<Systemsettings> m_systemsettings;

    @Override
    void initChildMaps() {
        m_systemsettings = new CatalogMap<>(getCatalog(), this, "systemsettings", Systemsettings.class, depth() + 1);
    }

    private int depth() {
        return m_parentMap == null ? 0 : m_parentMap.m_depth;
    }

    public int getKfactor() {
        return m_kfactor;
    }

    public void setKfactor(int value) {
        m_kfactor = value;
    }

    public CatalogMap<Systemsettings> getSystemsettings() {
        return m_systemsettings;
    }
}
