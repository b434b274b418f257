/* Stands in for the server core: told when a snapshot completes. */
package org.galdevo;

public interface SnapshotCompletionInterest {
    class SnapshotCompletionEvent {
        public final String nonce;
        public final boolean didSucceed;

        public SnapshotCompletionEvent(String nonce, boolean didSucceed) {
            this.nonce = nonce;
            this.didSucceed = didSucceed;
        }
    }
}
