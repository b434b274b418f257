/* Stands in for the server core: a stored procedure in the catalog. */
package org.galdevo.catalog;

public class Procedure extends ReflectiveCatalogType {
    CatalogMap<ProcParameter> m_parameters;
    String m_classname = "";
    CatalogReference<Column> m_partitioncolumn = new CatalogReference<>();
    boolean m_singlepartition;
    boolean m_readonly;
    int m_partitionparameter;
    boolean m_systemproc;
    boolean m_defaultproc;

    public CatalogMap<ProcParameter> getParameters() {
        return m_parameters;
    }

    public Column getPartitioncolumn() {
        return m_partitioncolumn.get();
    }

    public String getClassname() {
        return m_classname;
    }

    public void setClassname(String value) {
        m_classname = value;
    }

    public boolean getSinglepartition() {
        return m_singlepartition;
    }

    public void setSinglepartition(boolean value) {
        m_singlepartition = value;
    }

    public boolean getReadonly() {
        return m_readonly;
    }

    public void setReadonly(boolean value) {
        m_readonly = value;
    }

    public int getPartitionparameter() {
        return m_partitionparameter;
    }

    public void setPartitionparameter(int value) {
        m_partitionparameter = value;
    }

    public boolean getSystemproc() {
        return m_systemproc;
    }

    public void setSystemproc(boolean value) {
        m_systemproc = value;
    }

    public boolean getDefaultproc() {
        return m_defaultproc;
    }

    public void setDefaultproc(boolean value) {
        m_defaultproc = value;
    }
}
