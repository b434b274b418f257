/* Stands in for the server core: told when partition leadership is repaired or migrated. */
package org.galdevo;

public interface ClientInterfaceRepairCallback {

    default void repairCompleted(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrated(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrationStarted(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrationFailed(int partitionId, long initiatorHSId) {
    }
}
