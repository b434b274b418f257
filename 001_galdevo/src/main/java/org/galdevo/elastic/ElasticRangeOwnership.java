package org.galdevo.elastic;

/**
 * A token range [rangeStart, rangeEnd) and the partition that owns it. The source partition is
 * the key it is filed under.
 */
public class ElasticRangeOwnership {
    public final int partition;
    public final int rangeStart;
    public final int rangeEnd;

    public ElasticRangeOwnership(int partition, int rangeStart, int rangeEnd) {
        this.partition = partition;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public String toString() {
        return "[" + rangeStart + ", " + rangeEnd + ") -> " + partition;
    }
}
