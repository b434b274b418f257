/* Stands in for the server core: the system tables a snapshot holds, by id. */
package org.galdevo.sysprocs.saverestore;

public enum SystemTable {
    TOPICS_GROUP(1), TOPICS_GROUP_MEMBER(2);

    private final int m_id;

    SystemTable(int id) {
        m_id = id;
    }

    public int getId() {
        return m_id;
    }
}
