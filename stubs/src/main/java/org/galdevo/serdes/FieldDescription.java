/* Stands in for the server core: a named, typed field of an encoded record. */
package org.galdevo.serdes;

import org.galdevo.VoltType;

public class FieldDescription {
    private final String m_name;
    private final VoltType m_type;
    private final boolean m_nullable;

    public FieldDescription(String name, VoltType type) {
        this(name, type, true);
    }

    public FieldDescription(String name, VoltType type, boolean nullable) {
        m_name = name;
        m_type = type;
        m_nullable = nullable;
    }

    public String name() {
        return m_name;
    }

    public VoltType type() {
        return m_type;
    }

    public boolean isNullable() {
        return m_nullable;
    }

    @Override
    public String toString() {
        return m_name + ":" + m_type;
    }
}
