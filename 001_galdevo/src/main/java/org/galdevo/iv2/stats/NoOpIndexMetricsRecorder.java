/*
 * Index recorder whose methods do nothing, returned when metrics are disabled so call sites need
 * no null checks.
 */
package org.galdevo.iv2.stats;

import org.galdevo.VoltTable;
import org.galdevo.metrics.v1.api.Observer;

public class NoOpIndexMetricsRecorder implements IndexMetricsRecorder {

    @Override
    public void setObserver(Observer observer) {
    }

    @Override
    public void recordIndexStats(VoltTable statsTable) {
    }

    @Override
    public void onCatalogUpdate() {
    }
}
