/* Stands in for the server core: the kinds of command log entries and their ids in the entry header. */
package org.galdevo;

public enum LogEntryType {
    INVOCATION((short) 1),
    TOPOLOGY((short) 2),
    IV2FAULT((short) 3),
    // a fault entry written while the cluster ran in reduced safety mode
    MASTERMODE((short) 4);

    public final short m_id;

    LogEntryType(short id) {
        m_id = id;
    }

    public static LogEntryType fromId(short id) {
        for (LogEntryType t : values()) {
            if (t.m_id == id) {
                return t;
            }
        }
        return null;
    }
}
