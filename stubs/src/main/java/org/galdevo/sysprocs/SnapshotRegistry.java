/* Stands in for the server core: the history of this host's snapshots. */
package org.galdevo.sysprocs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.galdevo.SnapshotStatus;

public class SnapshotRegistry {
    private static final Set<Snapshot> s_history = new CopyOnWriteArraySet<>();

    public static class Snapshot {
        public final String path;
        public final String nonce;
        public final long txnId;
        public final long timeStarted;
        public final long timeFinished;
        public final long bytesWritten;
        public final SnapshotStatus.SnapshotResult result;
        private final List<Table> m_tables = new ArrayList<>();

        public Snapshot(String path, String nonce, long txnId, long timeStarted, long timeFinished,
                long bytesWritten, SnapshotStatus.SnapshotResult result) {
            this.path = path;
            this.nonce = nonce;
            this.txnId = txnId;
            this.timeStarted = timeStarted;
            this.timeFinished = timeFinished;
            this.bytesWritten = bytesWritten;
            this.result = result;
        }

        public double progress() {
            return result == SnapshotStatus.SnapshotResult.IN_PROGRESS ? 0.0 : 100.0;
        }

        public Iterable<Table> iterateTables() {
            return Collections.unmodifiableList(m_tables);
        }

        public Snapshot addTable(Table table) {
            m_tables.add(table);
            return this;
        }

        public static class Table {
            public final String name;
            public final String filename;
            public final long size;
            public final Exception writeExp;
            public final Exception serializationExp;

            public Table(String name, String filename, long size, Exception writeExp, Exception serializationExp) {
                this.name = name;
                this.filename = filename;
                this.size = size;
                this.writeExp = writeExp;
                this.serializationExp = serializationExp;
            }
        }
    }

    public static Set<Snapshot> getSnapshotHistory() {
        return Collections.unmodifiableSet(s_history);
    }

    public static void addSnapshot(Snapshot snapshot) {
        s_history.add(snapshot);
    }
}
