/* Stands in for the server core: deletes migrated rows once their export is acknowledged. */
package org.galdevo.export;

public class MigrateRowsDeleter {
    protected final String m_tableName;
    protected final int m_partitionId;

    public MigrateRowsDeleter(String tableName, int partitionId) {
        m_tableName = tableName;
        m_partitionId = partitionId;
    }

    /** The host would run the table's migrate delete up to the transaction; nothing migrates here. */
    public void delete(long deletableTxnId) {
    }
}
