/*
 * Common view of descriptors: each exposes the metric it belongs to.
 */
package org.galdevo.metrics.v1.internal;

import org.galdevo.metrics.v1.api.VoltMetric;

public interface Descriptor {
    VoltMetric getMetric();
}
