/* Stands in for the server core: per-site timings of snapshot work. */
package org.galdevo.sysprocs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SnapshotPerfRegistry {
    public static class Snapshot {
        private final String m_nonce;
        private final List<Table> m_tables = new ArrayList<>();
        public long streamMoreCount;
        public long duration;
        public long durationWrite;

        public Snapshot(String nonce) {
            m_nonce = nonce;
        }

        public String getNonce() {
            return m_nonce;
        }

        public Collection<Table> getTables() {
            return m_tables;
        }

        public static class Table {
            private final String m_name;

            public Table(String name) {
                m_name = name;
            }

            public String getName() {
                return m_name;
            }
        }
    }
}
