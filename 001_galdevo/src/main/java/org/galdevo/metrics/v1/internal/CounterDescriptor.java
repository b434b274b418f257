/*
 * Mutable holder that pairs a metric and its tags with a running long total, which add increases
 * without synchronisation. Equality, hashing and toString all use reflection over every field,
 * value included. Two descriptors are equal only if their totals also match, and the hash changes
 * after each add, so a descriptor must not be modified while it is a key in a hash-based
 * collection.
 */
package org.galdevo.metrics.v1.internal;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;

public class CounterDescriptor implements Descriptor {

    private final VoltMetric metric;
    private final Tags tags;
    private long value;

    public CounterDescriptor(VoltMetric metric, Tags tags) {
        this.metric = metric;
        this.tags = tags;
        this.value = 0;
    }

    public void add(long input) {
        // Plain long addition, so a total that passes Long.MAX_VALUE wraps to negative.
        value += input;
    }

    @Override
    public VoltMetric getMetric() {
        return metric;
    }

    public Tags getTags() {
        return tags;
    }

    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CounterDescriptor) {
            // reflectionEquals compares every non-transient field, which here are metric, tags and
            // value.
            return EqualsBuilder.reflectionEquals(this, o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
