/*
 * Queues items and hands them to a reader while capping how many are in flight at once, and raises
 * that cap during a backlog. offer adds each item's weight to a running total. When that total
 * reaches the critical threshold, the cap is recomputed from the average round trip time, the
 * smoothed arrival rate and the peak queue depth. The raised cap stays until as many polls have
 * passed as the queue held. ack retires the oldest in-flight item and folds its round trip into
 * the average. All state is plain fields with no locking.
 */
package org.galdevo.dr2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;

/**
 * Does the complicated scheduling of when to
 * release new transactions to the reader task.
 *
 * All transactions enter m_queue. Transactions are removed with the poll method.
 * poll will limit the number of transactions returned to the reader by checking m_inFlight.
 * poll will pop each returned transaction out of m_queue and push it into m_inFlight.
 * The reader task will tell us when transactions are received by the target cluster with
 * the ack method. ack will pop the LogicalStoredProcedure (LSP) from m_inFlight and unconditionally
 * update the average round trip time from the submission time of the LSP.
 *
 */
public class DRQueueRateLimiter<T> {
    /**
     * Gives each item's weight, which is summed into the backlog total, and its submission time.
     * ack subtracts that time from System.nanoTime(), so it must come from the same clock.
     */
    public interface Scale<T> {
        public int weigh(T item, long now);
        public long getSubmissionTime(T item);
    }

    private final Queue<T> m_queue;
    private final int m_configuredMaxInFlight;
    private final int m_criticalMassThreshold;
    private final int m_targetDrainWhenCriticalSeconds;
    private final long m_historicalAverageScaleNanos;
    private final Scale<T> m_scale;
    private final String m_name;
    private final VoltLogger m_log;

    /**
     * Items handed out by poll and not yet acked, oldest first. ack always removes the head, so
     * acks are matched in the order items were polled.
     */
    private final Deque<T> m_inFlight = new ArrayDeque<T>();
    private int m_maxInFlight;

    /**
     * Smoothed round trip time in nanoseconds, where -1 means no ack yet. The first ack sets it
     * directly.
     */
    private double m_averageRTT = -1.0;
    /**
     * Sum of the weights of queued items. offer adds each weight at time 0, and poll subtracts it
     * at the poll time.
     */
    private int m_totalMass = 0;
    /**
     * Polls left before critical mode ends, where -1 means normal operation.
     */
    private int m_criticalDrainCount = -1;
    private int m_peakQueueDepthDuringCritical = 0;
    /**
     * Queue depth after the last arrival-rate sample, which poll uses to count arrivals since
     * then.
     */
    private int m_lastQueueDepth;
    private double m_averageArrivalRate = -1.0;
    private long m_intervalStartNanos;

    public DRQueueRateLimiter(int maxInFlight, int criticalMassThreshold, int targetDrainWhenCriticalSeconds,
            int historicalAverageScaleSeconds, Scale<T> scale, String name, VoltLogger log) {
        m_queue = new ArrayDeque<T>();
        m_configuredMaxInFlight = maxInFlight;
        m_criticalMassThreshold = criticalMassThreshold;
        m_targetDrainWhenCriticalSeconds = targetDrainWhenCriticalSeconds;
        m_historicalAverageScaleNanos = TimeUnit.SECONDS.toNanos(historicalAverageScaleSeconds);
        m_scale = scale;
        m_name = name;
        m_log = log;
        m_maxInFlight = m_configuredMaxInFlight;
        m_lastQueueDepth = m_queue.size();
        m_intervalStartNanos = System.nanoTime();
    }

    /**
     * Returns null when the cap is reached or the queue is empty. Otherwise it moves the queue
     * head to the in-flight deque and updates the arrival rate and the critical countdown.
     */
    public T poll() {
        if (m_inFlight.size() >= m_maxInFlight) {
            return null;
        }
        T retval = m_queue.poll();
        if (retval != null) {
            long now = System.nanoTime();
            // Adding back the item just taken gives the depth before this poll, and the rise over
            // the last recorded depth counts new arrivals. Example: last depth 5 and 9 left after
            // the poll gives 10 - 5 = 5 arrivals, which over 0.5 s is 10 per second.
            int arrivals = (m_queue.size() + 1) - m_lastQueueDepth;
            if (arrivals > 0) {
                long intervalNanos = now - m_intervalStartNanos;
                double arrivalRate = (double)arrivals / ((double)intervalNanos / TimeUnit.SECONDS.toNanos(1L));
                if (m_averageArrivalRate < 0.0) {
                    m_averageArrivalRate = arrivalRate;
                }
                else {
                    // The new sample's weight grows with the time since the previous sample.
                    // Example: a 0.5 s interval on a 10 s scale gives alpha = 1 - e^-0.05, about
                    // 0.049.
                    double alpha = 1.0 - Math.exp(-(double)intervalNanos / m_historicalAverageScaleNanos);
                    m_averageArrivalRate += alpha * (arrivalRate - m_averageArrivalRate);
                }
                m_lastQueueDepth = m_queue.size();
                m_intervalStartNanos = now;
            }
            // While critical, each poll counts down. Once the count drops below zero the
            // configured cap returns; until then the cap is recomputed with the latest averages.
            if (m_criticalDrainCount >= 0) {
                --m_criticalDrainCount;
                if (m_criticalDrainCount < 0) {
                    m_log.info(m_name + "cleared critical backlog. Returning to normal operation.");
                    m_maxInFlight = m_configuredMaxInFlight;
                }
                else {
                    adjustMaxInFlight();
                }
            }
            m_totalMass -= m_scale.weigh(retval, now);
            m_inFlight.offer(retval);
        }
        return retval;
    }

    /**
     * Items must be non-null because poll uses null to mean nothing is available.
     */
    public void offer(T item) {
        assert(item != null);
        m_totalMass += m_scale.weigh(item, 0L);
        m_queue.offer(item);
        // Critical mode is entered only from normal mode, so later offers during a backlog do not
        // restart the countdown. Example: the threshold is reached with 4 items queued, so the
        // count is set to 3 and the fourth poll after that restores the configured cap.
        if (m_criticalDrainCount < 0 && m_totalMass >= m_criticalMassThreshold) {
            m_log.warn(m_name + " reached critical backlog threshold. Adjusting in-flight values.");
            m_peakQueueDepthDuringCritical = m_queue.size();
            m_criticalDrainCount = m_peakQueueDepthDuringCritical - 1;
            adjustMaxInFlight();
        }
    }

    public void ack(T item) {
        T next = m_inFlight.poll();
        if (m_log.isTraceEnabled() && next != item) {
            m_log.error("Expected acked lsp (" + item.toString() + ") to match the oldest in flight lsp(" +
                    (next == null ? "missing" : (next.toString() + ")")));
        }
        long rtt = System.nanoTime() - m_scale.getSubmissionTime(next);
        if (m_averageRTT < 0.0) {
            m_averageRTT = rtt;
        }
        else {
            // Each sample moves the average 5% of the way toward it. Example: an average of 20 ms
            // and a sample of 40 ms give 21 ms.
            m_averageRTT += 0.05 * (rtt - m_averageRTT);
        }
    }

    public boolean isEmpty() {
        return m_queue.isEmpty();
    }

    public boolean inFlightEmpty() {
        return m_inFlight.isEmpty();
    }

    /**
     * Sizes the cap so the peak backlog plus the arrivals expected during the target drain time
     * can be sent within that time: cap = rtt × (rate × T + peak) / T. Example: rtt 0.2 s, 100
     * arrivals/s, T 10 s and peak 500 give 0.2 × 1500 / 10 = 30. The result is never below the
     * configured cap.
     */
    private void adjustMaxInFlight() {
        double rtt = m_averageRTT / TimeUnit.SECONDS.toNanos(1);
        double T = m_targetDrainWhenCriticalSeconds;
        m_peakQueueDepthDuringCritical = Math.max(m_peakQueueDepthDuringCritical, m_queue.size());
        double x = rtt * ((m_averageArrivalRate * T) + m_peakQueueDepthDuringCritical) / T;
        int lastMaxInFlight = m_maxInFlight;
        m_maxInFlight = Math.max(m_configuredMaxInFlight, (int)x);
        if (m_maxInFlight != lastMaxInFlight) {
            m_log.info(m_name + " adjusted max in-flight value to " + m_maxInFlight);
        }
    }

    /**
     * Empties only the waiting queue. In-flight items, the weight total and the critical countdown
     * are left as they are.
     */
    public void reset() {
        m_queue.clear();
        m_lastQueueDepth = 0;
    }

    public T peek() {
        return m_queue.peek();
    }

    public T inflightPeek() {
        return m_inFlight.peek();
    }
}
