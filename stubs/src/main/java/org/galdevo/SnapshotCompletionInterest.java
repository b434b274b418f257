/* Stands in for the server core: told when a snapshot has completed. */
package org.galdevo;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public interface SnapshotCompletionInterest {

    /** What a completed snapshot was: its nonce, whether it succeeded, and the DR trackers it saved. */
    class SnapshotCompletionEvent {
        public final String path;
        public final String nonce;
        public final boolean didSucceed;
        /** Consumer partition to producer cluster to producer partition to tracker. */
        public final Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>>
                drMixedClusterSizeConsumerState;

        public SnapshotCompletionEvent(String nonce, boolean didSucceed) {
            this(null, nonce, didSucceed, null);
        }

        public SnapshotCompletionEvent(String path, String nonce, boolean didSucceed,
                Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>> drState) {
            this.path = path;
            this.nonce = nonce;
            this.didSucceed = didSucceed;
            this.drMixedClusterSizeConsumerState = drState;
        }
    }

    /** @return a latch the monitor waits on before telling the next interest, or null */
    CountDownLatch snapshotCompleted(SnapshotCompletionEvent event);
}
