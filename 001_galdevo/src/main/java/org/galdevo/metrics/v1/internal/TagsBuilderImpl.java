/*
 * Collects key/value pairs into one reusable EnumMap and turns them into pooled Tags. with
 * overwrites an earlier value for the same key, fromParent copies a parent's entries on top of
 * whatever is already present, and create hands the map to TagsPool and then clears it so the next
 * tag starts empty.
 */
package org.galdevo.metrics.v1.internal;

import java.util.EnumMap;
import java.util.Objects;

import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.TagsBuilder;
import org.galdevo.metrics.v1.api.VoltTag;

/**
 * Metric tags builder that uses TagsPool for tags caching.
 */
public class TagsBuilderImpl implements TagsBuilder {

    private final EnumMap<VoltTag, Object> tags = new EnumMap<>(VoltTag.class);
    private final TagsPool tagsPool;

    public TagsBuilderImpl(TagsPool tagsPool) {
        this.tagsPool = tagsPool;
    }

    public TagsBuilder fromParent(Tags parent) {
        Objects.requireNonNull(parent, "Parent tags cannot be null");

        parent.forEach(this::with);
        return this;
    }

    private void with(VoltTag key, Object value) {
        tags.put(key, value);
    }

    public void clear() {
        tags.clear();
    }

    @Override
    public TagsBuilder with(VoltTag key, String value) {
        tags.put(key, value);
        return this;
    }

    @Override
    public TagsBuilder with(VoltTag key, int value) {
        tags.put(key, value);
        return this;
    }

    @Override
    public TagsBuilder with(VoltTag key, long value) {
        tags.put(key, value);
        return this;
    }

    @Override
    public Tags create() {
        // An empty map is rejected here; emptyTag is the only way to get tags with no entries.
        if (tags.isEmpty()) {
            throw new IllegalArgumentException("There needs to be at least one key-value pair");
        }

        Tags result = tagsPool.create(tags);
        // Clearing is safe because TagsPool.create copies the map before returning.
        tags.clear();

        return result;
    }

    @Override
    public Tags emptyTag() {
        if (!tags.isEmpty()) {
            throw new IllegalArgumentException("Tags were already added, you cannot create an empty tag");
        }
        return tagsPool.create(tags);
    }
}
