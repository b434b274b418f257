/* Stands in for the server core: the rows of the partitioned tables, each kept as its hashed partition key. */
package org.galdevo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PartitionedData {
    private static final Map<Integer, List<Integer>> s_rows = new TreeMap<>();

    /** Stores a row in the partition the current hashinator gives its key */
    public static synchronized void insert(int hashedKey) {
        int partition = TheHashinator.getCurrentHashinator().getPartitionFromHashedToken(hashedKey);
        s_rows.computeIfAbsent(partition, p -> new ArrayList<>()).add(hashedKey);
    }

    /** Moves the rows of source whose key the current hashinator now gives to dest; returns how many moved */
    public static synchronized int moveRows(int source, int dest) {
        TheHashinator hashinator = TheHashinator.getCurrentHashinator();
        List<Integer> from = s_rows.getOrDefault(source, new ArrayList<>());
        List<Integer> to = s_rows.computeIfAbsent(dest, p -> new ArrayList<>());
        int moved = 0;
        for (Iterator<Integer> it = from.iterator(); it.hasNext();) {
            int key = it.next();
            if (hashinator.getPartitionFromHashedToken(key) == dest) {
                it.remove();
                to.add(key);
                moved++;
            }
        }
        return moved;
    }

    public static synchronized int rowCount(int partition) {
        return s_rows.getOrDefault(partition, new ArrayList<>()).size();
    }

    public static synchronized void clear() {
        s_rows.clear();
    }
}
