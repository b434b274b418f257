/* Stands in for the server core: constants of the host's export data source. */
package org.galdevo.export;

public class ExportDataSource {

    /** A block whose last row does not end a transaction carries this committed sequence number. */
    public static final long NULL_COMMITTED_SEQNO = -1L;

    public enum StreamStartAction {
        RECOVER, REJOIN, SNAPSHOT_RESTORE, INITIALIZE;
    }

    public enum StreamStatus {
        ACTIVE, DROPPED, BLOCKED;
    }
}
