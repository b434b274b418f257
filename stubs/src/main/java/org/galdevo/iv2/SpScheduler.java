/* Stands in for the server core: the single-partition scheduler (the listener DR registers). */
package org.galdevo.iv2;

public class SpScheduler {

    /** Told the unique ids the command log has made durable on a partition. */
    public interface DurableUniqueIdListener {
        void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId);
    }
}
