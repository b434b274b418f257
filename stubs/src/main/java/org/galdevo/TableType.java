/* Stands in for the server core: the kinds of table, as stored in Table.getTabletype(). */
package org.galdevo;

public enum TableType {
    INVALID_TYPE(-1),
    PERSISTENT(0),
    STREAM_VIEW_ONLY(10),
    STREAM(20),
    PERSISTENT_MIGRATE(30),
    PERSISTENT_EXPORT_INSERT(40),
    PERSISTENT_EXPORT_DELETE(41),
    PERSISTENT_EXPORT_UPDATE(42),
    PERSISTENT_EXPORT_INSERT_DELETE(43),
    PERSISTENT_EXPORT_INSERT_UPDATE(44),
    PERSISTENT_EXPORT_DELETE_UPDATE(45),
    PERSISTENT_EXPORT_INSERT_DELETE_UPDATE(46),
    CONNECTOR_LESS_STREAM(50);

    private final int m_type;

    TableType(int type) { m_type = type; }

    public int get() { return m_type; }

    public static TableType typeFromId(int id) {
        for (TableType t : values()) {
            if (t.m_type == id) {
                return t;
            }
        }
        return INVALID_TYPE;
    }

    public static boolean isStream(int e) {
        return e == STREAM.m_type || e == STREAM_VIEW_ONLY.m_type || e == CONNECTOR_LESS_STREAM.m_type;
    }

    public static boolean isPersistentMigrate(int e) {
        return e == PERSISTENT_MIGRATE.m_type;
    }

    public static boolean isPersistentExport(int e) {
        return e >= PERSISTENT_EXPORT_INSERT.m_type && e <= PERSISTENT_EXPORT_INSERT_DELETE_UPDATE.m_type;
    }
}
