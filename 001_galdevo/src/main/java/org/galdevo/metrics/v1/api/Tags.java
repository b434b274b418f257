/*
 * A VoltTag-to-value map that forwards every map call to the wrapped map and carries a TagId; its
 * hash is fixed when it is constructed.
 */
package org.galdevo.metrics.v1.api;

import com.google_voltpatches.common.collect.ForwardingMap;

import java.util.Map;

import org.galdevo.metrics.v1.internal.TagId;

@SuppressWarnings("UnstableApiUsage")
public class Tags extends ForwardingMap<VoltTag, Object> implements Cloneable {

    private final TagId id;
    private final Map<VoltTag, Object> tags;
    private final int hashCode; // precompute hashcode at construction to speed up future hashCode() calls

    public Tags(TagId id, Map<VoltTag, Object> tags) {
        this.id = id;
        this.tags = tags;
        // Because the hash is cached here, hashCode() and equals() assume the wrapped map is not
        // changed afterwards.
        this.hashCode = delegate().hashCode();
    }

    @Override
    public String toString() {
        return "Tags{" + id + ": " + tags + '}';
    }

    public TagId getId() {
        return id;
    }

    @Override
    protected Map<VoltTag, Object> delegate() {
        return tags;
    }

    @Override
    public Tags clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the same map and TagId.
            return (Tags) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The cached hash serves as a quick reject before the maps are compared, and the TagId
        // takes no part in equality.
        return o != null && o.hashCode() == hashCode && delegate().equals(o);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
