package org.galdevo.metrics.v1.internal;

import java.util.Map;

import org.agrona.collections.Long2ObjectHashMap;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltTag;

public class TagsPoolMetricsCollector {

    // Size of an object reference.
    private static final int REFERENCE_SIZE_BYTES = 8;

    private final TagsPool tagsPool;

    public TagsPoolMetricsCollector(TagsPool tagsPool) {
        this.tagsPool = tagsPool;
    }

    /**
     * Sizes are rough heap estimates assuming 8-byte references. They are taken from a copy of the
     * registry, so the pool lock is held only while copying.
     */
    public TagsPoolMetrics collectMetrics() {

        Long2ObjectHashMap<Tags> id2Object = tagsPool.getAllTags();
        long numberOfTags = id2Object.size();
        long tagSizeBytes = 0;
        for (Tags tags: id2Object.values()) {
            tagSizeBytes += estimateSize(tags);
        }

        return new TagsPoolMetrics(numberOfTags, tagSizeBytes);
    }

    /**
     * Example: one String value "abc" with n VoltTag constants gives 32 + 24 + 24 + (40 + 8n) +
     * (24 + 6) = 150 + 8n bytes.
     */
    private int estimateSize(Tags tags) {
        // classHeader + 1 int (4 bytes) - 32
        int size = 4 * 8;
        size = estimateObjectSizes(tags, size);
        return size;
    }

    private int estimateObjectSizes(Tags tags, int size) {

        // Tags: classHeader + tagMap and tagsId references
        size += 24;

        // TagsId: classHeader + 1 long (8 bytes) - 24
        size += 24;

        // tagMap: classHeader + table references(one for every enum value) + 3 ints(4 bytes)
        size += 40 + (VoltTag.values().length * REFERENCE_SIZE_BYTES);

        // Sum the values for each key.
        for (Map.Entry<VoltTag, Object> voltTagObjectEntry : tags.entrySet()) {
            Object tagValue = voltTagObjectEntry.getValue();
            size += getTagValueSize(tagValue);
        }
        return size;
    }

    /**
     * Any value that is neither String nor Long, including Integer, is counted as 16 bytes.
     */
    private int getTagValueSize(Object tagValue) {
        // Estimate the size of each of the tags.
        if (tagValue instanceof String) {
            // 24 == headers + 1 int.
            // 2 * stringTagValue.length() -> estimated size of the string internal char values.
            String stringTagValue = (String)tagValue;
            // The length is multiplied by two chars' worth of bytes, whatever the string's actual
            // internal encoding.
            return 24 + stringTagValue.length() * 2;
        } else if (tagValue instanceof Long) {
            // classHeader + 1 long (8) = 24
            return 24;
        } else {
            // classHeader + 1 int (4) = 16
            return 16;
        }
    }

    public static class TagsPoolMetrics {
        private final long numberOfTags;
        private final long tagsSizeBytes;

        public TagsPoolMetrics(long numberOfTags, long tagsSizeBytes) {
            this.numberOfTags = numberOfTags;
            this.tagsSizeBytes = tagsSizeBytes;
        }

        public long getNumberOfTags() {
            return numberOfTags;
        }

        public long getTagsSizeBytes() {
            return tagsSizeBytes;
        }
    }

}
