/*
 * Site tasker stats that ignore every event and observer, letting callers report starvation and
 * queue updates unconditionally.
 */
package org.galdevo.iv2.stats;

import org.galdevo.metrics.v1.api.Observer;

public class NoOpSiteTaskerStats implements SiteTaskerStats {
    @Override
    public void setObserver(Observer preconfiguredSiteObserver) {

    }

    @Override
    public void beginStarvation() {

    }

    @Override
    public void endStarvation() {
    }

    @Override
    public void offerUpdate(int priority) {

    }

    @Override
    public void pollUpdate(long queueOfferTime, int priority) {

    }
}
