/* Stands in for the server core: the priorities of site tasks (0 is the highest). */
package org.galdevo.iv2;

public final class PriorityPolicy {
    private static final int LOWEST_PRIORITY = 7;

    /** The priority of the work replication applies. */
    public static int getDRPriority() {
        return 2;
    }

    public static int getLowestPriority() {
        return LOWEST_PRIORITY;
    }
}
