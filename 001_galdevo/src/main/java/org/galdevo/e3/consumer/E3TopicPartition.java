/*
 * Names one partition of one topic as a value that can be a map key, be sorted and be serialized.
 * The topic is upper-cased once at construction, so equality, ordering and hashing all see the
 * same case.
 */
package org.galdevo.e3.consumer;

import java.io.Serializable;

/**
 * Identifies a partition of a topic; topic names are held in upper case.
 */
public class E3TopicPartition implements Serializable, Comparable<E3TopicPartition> {

    private static final long serialVersionUID = 2922907575699803401L;

    private final String    m_topic;
    private final int       m_partition;

    public E3TopicPartition(String topic, int partition) {
        // Upper-casing here makes "orders" and "ORDERS" equal keys. A null topic fails at this
        // call with a NullPointerException.
        m_topic = topic.toUpperCase();
        m_partition = partition;
    }

    public int partition() {
        return m_partition;
    }

    public String topic() {
        return m_topic;
    }

    @Override
    public String toString() {
        return m_topic + ":" + m_partition;
    }

    @Override
    public int compareTo(E3TopicPartition o) {

        // Partition number is compared before topic, so sorting groups entries by partition: ("B",
        // 0) sorts before ("A", 1).
        int result = m_partition - o.m_partition;
        if (result != 0) {
            return result;
        }

        result = m_topic.compareTo(o.m_topic);
        if (result != 0) {
            return result;
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof E3TopicPartition)) {
            return false;
        }

        // Equality is defined by the ordering, so equals and compareTo always agree.
        return compareTo((E3TopicPartition) o) == 0;
    }

    @Override
    public int hashCode() {
        int result = 0;

        // Both fields that decide equality feed the sum, so equal instances get equal hash codes.
        result += m_topic.hashCode();
        result += m_partition;

        return result;
    }
}
