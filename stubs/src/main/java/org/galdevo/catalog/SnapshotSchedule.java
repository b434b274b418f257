/* Stands in for the server core: the catalog node of a snapshot schedule. */
package org.galdevo.catalog;

public class SnapshotSchedule extends CatalogType {
    boolean m_enabled;
    int m_retain;
    int m_frequencyvalue;
    String m_frequencyunit = "";

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean value) {
        m_enabled = value;
    }

    public int getRetain() {
        return m_retain;
    }

    public void setRetain(int value) {
        m_retain = value;
    }

    public int getFrequencyvalue() {
        return m_frequencyvalue;
    }

    public void setFrequencyvalue(int value) {
        m_frequencyvalue = value;
    }

    public String getFrequencyunit() {
        return m_frequencyunit;
    }

    public void setFrequencyunit(String value) {
        m_frequencyunit = value;
    }
}
