/* Stands in for the server core: a result table (rows only). */
package org.galdevo;

import java.util.ArrayList;
import java.util.List;

public class VoltTable {
    private final List<Object[]> m_rows = new ArrayList<>();

    public void addRow(Object... values) {
        m_rows.add(values.clone());
    }
}
