/* Stands in for the server core: the snapshot schedule in the catalog. */
package org.galdevo.catalog;

public class SnapshotSchedule extends ReflectiveCatalogType {
    boolean m_enabled;
    String m_frequencyUnit = "";
    int m_frequencyValue;
    int m_retain;
    String m_prefix = "";

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean value) {
        m_enabled = value;
    }

    public String getFrequencyunit() {
        return m_frequencyUnit;
    }

    public void setFrequencyunit(String value) {
        m_frequencyUnit = value;
    }

    public int getFrequencyvalue() {
        return m_frequencyValue;
    }

    public void setFrequencyvalue(int value) {
        m_frequencyValue = value;
    }

    public int getRetain() {
        return m_retain;
    }

    public void setRetain(int value) {
        m_retain = value;
    }

    public String getPrefix() {
        return m_prefix;
    }

    public void setPrefix(String value) {
        m_prefix = value;
    }
}
