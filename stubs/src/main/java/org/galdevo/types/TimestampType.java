/* Stands in for the server core: a timestamp value in microseconds since the epoch. */
package org.galdevo.types;

import java.util.Date;

public class TimestampType implements Comparable<TimestampType> {
    private final long m_micros;

    public TimestampType(long micros) {
        m_micros = micros;
    }

    public TimestampType(Date date) {
        m_micros = date.getTime() * 1000L;
    }

    public TimestampType() {
        this(System.currentTimeMillis() * 1000L);
    }

    /** Microseconds since the epoch. */
    public long getTime() {
        return m_micros;
    }

    public Date asApproximateJavaDate() {
        return new Date(m_micros / 1000L);
    }

    @Override
    public int compareTo(TimestampType o) {
        return Long.compare(m_micros, o.m_micros);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimestampType && ((TimestampType) o).m_micros == m_micros;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_micros);
    }

    @Override
    public String toString() {
        // Prints milliseconds only, so 1500 micros ends in .001; the server core's class prints
        // all six digits.
        return new java.sql.Timestamp(m_micros / 1000L).toString();
    }
}
