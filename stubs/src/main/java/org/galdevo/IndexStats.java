/* Stands in for the server core: the index statistics (its column names). */
package org.galdevo;

public class IndexStats {
    public enum Index {
        INDEX_NAME, TABLE_NAME, INDEX_TYPE, IS_UNIQUE, IS_COUNTABLE, ENTRY_COUNT, MEMORY_ESTIMATE
    }
}
