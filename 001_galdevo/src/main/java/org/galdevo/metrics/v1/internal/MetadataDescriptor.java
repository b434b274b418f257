/*
 * Holds a metric, its tags and a map of tag-keyed metadata strings; the constructor and later
 * merge calls put entries into one map, where a repeated key takes the newer value and keys keep
 * their first-insertion order.
 */
package org.galdevo.metrics.v1.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;

public class MetadataDescriptor implements Descriptor {

    private final VoltMetric metric;

    private final Tags tags;

    private final Map<VoltTag, String> metadata = new LinkedHashMap<>();

    public MetadataDescriptor(VoltMetric metric, Tags tags, Map<VoltTag, String> metadata) {
        this.metric = metric;
        this.tags = tags;
        merge(metadata);
    }

    public void merge(Map<VoltTag, String> metadata) {
        this.metadata.putAll(metadata);
    }

    public Map<VoltTag, String> getMetadata() {
        // Returns the live map, so changes made by callers show up in this descriptor.
        return metadata;
    }

    @Override
    public VoltMetric getMetric() {
        return metric;
    }

    public Tags getTags() {
        return tags;
    }
}
