/*
 * Passes a per-metric, per-tag snapshot to a subclass's encodeCurrentSnapshot. If makeDeepCopies
 * is set, it first copies the outer map and each inner map.
 */
package org.galdevo.metrics.v1.internal.collector;

import java.util.HashMap;
import java.util.Map;

import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.internal.TagId;

public abstract class BufferEncoder<T> {

    private final boolean makeDeepCopies;

    public BufferEncoder(boolean makeDeepCopies) {
        this.makeDeepCopies = makeDeepCopies;
    }

    public void encode(Map<VoltMetric, Map<TagId, T>> elements) {
        if (!makeDeepCopies) {
            encodeCurrentSnapshot(elements);
        } else {
            // The copies are new HashMaps, so entries added to or removed from the live maps
            // during encoding are not seen; the T values themselves are still shared.
            Map<VoltMetric, Map<TagId, T>> currentSnapshot = new HashMap<>(elements.size());
            elements.forEach((k, v) -> currentSnapshot.put(k, new HashMap<>(v)));
            encodeCurrentSnapshot(currentSnapshot);
        }
    }

    abstract void encodeCurrentSnapshot(Map<VoltMetric, Map<TagId, T>> currentSnapshot);
}
