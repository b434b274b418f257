/* Stands in for the server core: told when the client interface has repaired a partition's
 * leader, and of leader migrations. */
package org.galdevo;

public interface ClientInterfaceRepairCallback {
    void repairCompleted(int partitionId, long initiatorHSId);

    default void leaderMigrationStarted(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrated(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrationFailed(int partitionId, long initiatorHSId) {
    }
}
