/*
 * Accumulates histogram data for one metric and tag set: callers add totals, sums and per-bucket
 * counts over any number of calls, and the getters read the running results. Each add method sums
 * into its fields, while min and max keep the smallest and largest value passed in, so merging
 * several sources gives combined figures. Equality, hashing and the string form all work by
 * reflection over every field.
 */
package org.galdevo.metrics.v1.internal;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;

public class HistogramDescriptor implements Descriptor {

    private final VoltMetric metric;

    private final Tags tags;

    private long totalCount;

    private long sum;

    private long le10mcs;
    private long le100mcs;
    private long le500mcs;

    private long le1ms;
    private long le5ms;
    private long le10ms;
    private long le50ms;
    private long le100ms;
    private long le200ms;
    private long le500ms;

    private long le1s;

    private long inf;

    /**
     * Starting at the extremes lets the first addBuckets call replace both; until then getMin
     * returns Long.MAX_VALUE and getMax returns Long.MIN_VALUE. For example, calls passing min 7
     * and then min 3 leave min at 3.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public HistogramDescriptor(VoltMetric metric, Tags tags) {
        this.metric = metric;
        this.tags = tags;
    }

    /**
     * Returns this so addTotal and addSum can be chained; addBuckets returns nothing and ends such
     * a chain.
     */
    public HistogramDescriptor addTotal(long count) {
        totalCount += count;
        return this;
    }

    public HistogramDescriptor addSum(long input) {
        sum += input;
        return this;
    }

    /**
     * Each argument is added to the field of the same name, so arguments must follow the parameter
     * order exactly; swapping two bucket arguments moves counts between buckets without any error.
     */
    public void addBuckets(long le10mcs, long le100mcs, long le500mcs, long le1ms, long le5ms, long le10ms, long le50ms, long le100ms, long le200ms, long le500ms, long le1s, long inf, long min, long max) {
        this.le10mcs += le10mcs;
        this.le100mcs += le100mcs;
        this.le500mcs += le500mcs;

        this.le1ms += le1ms;
        this.le5ms += le5ms;
        this.le10ms += le10ms;
        this.le50ms += le50ms;
        this.le100ms += le100ms;
        this.le200ms += le200ms;
        this.le500ms += le500ms;

        this.le1s += le1s;

        this.inf += inf;

        this.min = Math.min(this.min, min);
        this.max = Math.max(this.max, max);
    }


    @Override
    public VoltMetric getMetric() {
        return metric;
    }

    public Tags getTags() {
        return tags;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getSum() {
        return sum;
    }


    public long getLe10mcs() {
        return le10mcs;
    }

    public long getLe100mcs() {
        return le100mcs;
    }

    public long getLe500mcs() {
        return le500mcs;
    }

    public long getLe1ms() {
        return le1ms;
    }

    public long getLe5ms() {
        return le5ms;
    }

    public long getLe10ms() {
        return le10ms;
    }

    public long getLe50ms() {
        return le50ms;
    }

    public long getLe100ms() {
        return le100ms;
    }

    public long getLe200ms() {
        return le200ms;
    }

    public long getLe500ms() {
        return le500ms;
    }

    public long getLe1s() {
        return le1s;
    }

    public long getInf() {
        return inf;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HistogramDescriptor) {
            // Compares every field, counts included, so two descriptors for the same metric and
            // tags stop being equal once their accumulated numbers differ.
            return EqualsBuilder.reflectionEquals(this, o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash covers the mutable counters too, so adding to a descriptor changes its hash;
        // one held in a hash-based collection must not be added to afterward.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
