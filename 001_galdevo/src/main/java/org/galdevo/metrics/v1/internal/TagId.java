package org.galdevo.metrics.v1.internal;

/**
 * The id the tags pool hands out for one set of tags (ids start at 1). It keys the observers'
 * maps and travels through the ring buffer as a long.
 */
public final class TagId {

    /**
     * The id of the shared tags the no-op creator gives out; the pool never hands it out.
     */
    public static final TagId INVALID_ID = new TagId(-1);

    private final long id;

    public TagId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagId && ((TagId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
