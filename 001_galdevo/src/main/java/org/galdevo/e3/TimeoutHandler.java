package org.galdevo.e3;

import java.util.concurrent.ScheduledFuture;

/**
 * Holds the timer of a pending wait. Cancelling and timing out race: whichever comes first wins,
 * so a cancel after the timer fired fails and a timeout after a cancel does nothing.
 */
public abstract class TimeoutHandler {
    private ScheduledFuture<?> m_timer;
    private boolean m_done;

    /** Arms the timer for the next wait. */
    public synchronized void set(ScheduledFuture<?> timer) {
        m_timer = timer;
        m_done = false;
    }

    /**
     * @return true if the wait was cancelled before its timer fired
     */
    public synchronized boolean cancelTimer() {
        if (m_done) {
            return false;
        }
        m_done = true;
        if (m_timer != null) {
            m_timer.cancel(false);
        }
        return true;
    }

    /**
     * Called by the timer.
     * @return true if the wait was not cancelled, so it times out now
     */
    public synchronized boolean shouldTimeout() {
        if (m_done) {
            return false;
        }
        m_done = true;
        return true;
    }
}
