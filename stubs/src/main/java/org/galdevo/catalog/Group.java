/* Stands in for the server core: a user group (role) in the catalog. */
package org.galdevo.catalog;

public class Group extends ReflectiveCatalogType {
    boolean m_admin;
    boolean m_defaultproc;
    boolean m_defaultprocread;
    boolean m_allproc;

    public boolean getAdmin() {
        return m_admin;
    }

    public void setAdmin(boolean value) {
        m_admin = value;
    }

    public boolean getDefaultproc() {
        return m_defaultproc;
    }

    public void setDefaultproc(boolean value) {
        m_defaultproc = value;
    }

    public boolean getDefaultprocread() {
        return m_defaultprocread;
    }

    public void setDefaultprocread(boolean value) {
        m_defaultprocread = value;
    }

    public boolean getAllproc() {
        return m_allproc;
    }

    public void setAllproc(boolean value) {
        m_allproc = value;
    }
}
