/*
 * Events a site tasker reports about starvation periods and queue offers and polls, by priority.
 */
package org.galdevo.iv2.stats;

import org.galdevo.metrics.v1.api.Observer;

public interface SiteTaskerStats {
    void setObserver(Observer preconfiguredSiteObserver);

    void beginStarvation();

    void endStarvation();

    void offerUpdate(int priority);

    void pollUpdate(long queueOfferTime, int priority);
}
