/*
 * Tracks one replica host's state: whether it is up, dirty or possibly gone, and the next DR ID it
 * last reported. Identity rests on the hostname alone, so replicas in hash sets or maps match by
 * host whatever their other state. setNextDRId keeps the previous value so that isAdvancing can
 * tell whether the ID moved between queries, and canCover hands the decision to a function
 * supplied at construction.
 */
package org.galdevo.dr2;

import org.galdevo.DRLogSegmentId;

public class ReplicaInfo {
    private final String m_hostname;
    private final ReplicaSetInfo.CanCoverFunction m_canCover;

    private boolean m_isUp;
    private boolean m_isDirty;
    private boolean m_potentiallyGone;
    /**
     * Both IDs start at Long.MIN_VALUE, so a new replica counts as not advancing until a different
     * ID is set.
     */
    private long m_nextDRId = Long.MIN_VALUE;
    private long m_nextDRIdFromLastQuery = Long.MIN_VALUE;

    ReplicaInfo(String hostname, ReplicaSetInfo.CanCoverFunction canCover) {
        m_hostname = hostname;
        m_canCover = canCover;
        m_isUp = true;
        m_isDirty = false;
    }

    String getHostname() {
        return m_hostname;
    }

    void setUp(boolean up) {
        m_isUp = up;
    }

    boolean isUp() {
        return m_isUp;
    }

    /**
     * Example: setNextDRId(5) on a new replica makes it advancing (MIN_VALUE to 5), and a second
     * setNextDRId(5) makes it not advancing.
     */
    void setNextDRId(long nextDRId) {
        m_nextDRIdFromLastQuery = m_nextDRId;
        m_nextDRId = nextDRId;
    }

    long getNextDRId() {
        return m_nextDRId;
    }

    /**
     * A replica that is down never reaches the supplied function.
     */
    boolean canCover() {
        return isUp() && m_canCover.canCover(this);
    }

    boolean isAdvancing() {
        return m_nextDRId != m_nextDRIdFromLastQuery;
    }

    boolean isDirty() {
        return m_isDirty;
    }

    void setDirty(boolean dirty) {
        m_isDirty = dirty;
    }

    void setPotentiallyGone(boolean potentiallyGone) {
        m_potentiallyGone = potentiallyGone;
    }

    boolean isPotentiallyGone() {
        return m_potentiallyGone;
    }

    /**
     * Uses only the hostname, matching equals.
     */
    @Override
    public int hashCode() {
        return m_hostname.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReplicaInfo)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        ReplicaInfo other = (ReplicaInfo) obj;
        return m_hostname.equals(other.m_hostname);
    }

    /**
     * Calls canCover, so building this string also runs the supplied function.
     */
    @Override
    public String toString() {
        return String.format("Host %s canCover %s, isUp %s, isDirty %s, nextDRId %s, m_nextDRIdFromLastQuery %s",
                getHostname(),
                canCover() ? "true" : "false",
                isUp() ? "true" : "false",
                isDirty() ? "true" : "false",
                DRLogSegmentId.getDebugStringFromDRId(m_nextDRId),
                DRLogSegmentId.getDebugStringFromDRId(m_nextDRIdFromLastQuery)
                );
    }
}
