/*
 * Callback that receives a DirectObserver and the handoff start time in Unix milliseconds.
 */
package org.galdevo.metrics.v1.api;

public interface MetricsHandoffAction {
    void beforeHandoff(DirectObserver observer, long handoffStartUnixTimeMillis);
}
