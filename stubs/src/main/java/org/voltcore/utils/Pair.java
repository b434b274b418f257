/* Stands in for the server core: an immutable pair. */
package org.voltcore.utils;

import java.util.Objects;

/**
 * Either value may be null; equals and hashCode compare both through Objects.
 */
public class Pair<T, U> {
    private final T m_first;
    private final U m_second;

    public Pair(T first, U second) {
        m_first = first;
        m_second = second;
    }

    public static <T, U> Pair<T, U> of(T first, U second) {
        return new Pair<>(first, second);
    }

    public T getFirst() { return m_first; }
    public U getSecond() { return m_second; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(m_first, other.m_first) && Objects.equals(m_second, other.m_second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second);
    }

    @Override
    public String toString() {
        return "(" + m_first + ", " + m_second + ")";
    }
}
