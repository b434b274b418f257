package org.galdevo.dr2;

import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.galdevo.iv2.MpInitiator;

/**
 * This class implements the dynamic buffer size tuning logic. The constructor takes no arguments, and
 * the tuning logic consumes no CPU unless it is enabled.
 *
 * Usage:
 *   - Call setTuner(true) to enable the tuner, setTuner(false) to disable it.
 *
 * Parameters:
 *   See the constants below, and the documentation for each model below for more information.
 *
 *   To be explicit, the user-controlled parameters are:
 *   - DR_TUNING_TARGET_LATENCY_MICROS: System property, read during class initialization only.
 *   - DR_TUNING_TARGET_PERCENTILE: System property, read during class initialization only.
 *   - DR_TUNING_WINDOW_SIZE: System property, read during class initialization only.
 *   - DR_TUNING_DEFAULT_TARGET_ROW_COUNT: System property, read during class initialization only.
 */
public class DRBufferSizeTuner {

    private static final VoltLogger DR_LOG = new VoltLogger("DR");

    /**
     * The default of 10000 microseconds is 10,000,000 ns, so each buffer is sized to take about 10
     * ms downstream.
     */
    static final long TARGET_LATENCY_NANOS = TimeUnit.MICROSECONDS.toNanos(Integer.getInteger("DR_TUNING_TARGET_LATENCY_MICROS", 10000));

    /**
     * Assigned once in the static block and always strictly between 0 and 1; the default is 0.95.
     */
    private static final double TARGET_PERCENTILE;

    // Nb this value is copied into each LatencyModel as its initial target row count.
    private static final long DEFAULT_TARGET_ROW_COUNT = Long.getLong("DR_TUNING_DEFAULT_TARGET_ROW_COUNT", 2000L);

    private boolean m_tunerEnabled = false;

    public boolean isTunerEnabled() {
        return m_tunerEnabled;
    }

    public void setTuner(boolean tunerEnabled) {
        m_tunerEnabled = tunerEnabled;
    }

    /**
     * Models the latency of processing DR rows downstream, allowing us to target a fixed amount of latency per consumer buffer
     */
    private static abstract class LatencyModel {
        /** The current target row count. An intrinsic part of the model: the observed latency depends on how many
         *  rows we're sending at a time */
        long m_targetRowCount = DEFAULT_TARGET_ROW_COUNT;

        /** Update the latency model after a buffer is successfully processed
         * @param averageRowLatencyNanos The measured average row latency during the buffer processing. */
        abstract void updateModel(long averageRowLatencyNanos);

        /** Compute the new {@link #m_targetRowCount} based on the current model.
         * @return The computed targetRowCount
         */
        abstract long recomputeTargetRowCount();
    }

    private static abstract class TwoParameterHistoricalModel extends LatencyModel {
        // Private static final fields for this model

        /** Size of the "data window" used to compute statistics. This controls how fast row size changes result in model
         * recalculations */
        private static final int WINDOW_SIZE = Integer.getInteger("DR_TUNING_WINDOW_SIZE", 10000);

        /** The number of buckets to break up the window into. A larger number results in smoother transitions in the computed
         * statistics window (because less changes at any one time), but more memory usage (to track the running bucket counts). */
        private static final int BUCKET_COUNT = 100;

        /** Number of elements in each bucket before we "spill over" to the next bucket. Note that we may retain up to BUCKET_COUNT
         * buckets, and we may retain a fraction of a bucket even in the most recent window. */
        private static final int SPILLOVER_THRESHOLD = WINDOW_SIZE / BUCKET_COUNT;

        // Private mutable fields for this model

        /** Mean latency, per row */
        double m_rowLatencyMean = 0.;
        /** variance * (sampleCount - 1) */
        double m_rowLatencyM2 = 0.;
        /** Number of samples currently in the window */
        long m_sampleCount = 0L;
        /** m_latencyBuckets[m] contains the sum of average row latencies for the rows in bucket m */
        private final double[] m_latencyBuckets = new double[BUCKET_COUNT];
        /** m_latencyM2Buckets[m] contains the sum of m_rowLatencyM2 for the rows in bucket m */
        private final double[] m_latencyM2Buckets = new double[BUCKET_COUNT];
        /** The index of the current bucket in {@link #m_latencyBuckets} and {@link #m_latencyM2Buckets} */
        private int m_bucketIndex = 0;
        /** Number of samples we've seen for the current bucket */
        private int m_sampleCountThisBucket = 0;

        /**
         * Do the bookkeeping work for rotating buckets and maintaining the current mean and var.
         * Runs in constant time (may shift out a bucket if we're completing one).
         * @param averageRowLatencyNanos average latency of addAllRows() stored procedure execution, per row
         */
        @Override
        void updateModel(long averageRowLatencyNanos) {
            // Once all buckets have filled, the next index is the oldest bucket, so its stats are
            // subtracted before it is reused. With the defaults, the window then holds between
            // 9,900 and 10,000 samples.
            if (++m_sampleCountThisBucket >= SPILLOVER_THRESHOLD) {
                // Shift the bucket index. This concludes the current bucket, and begins the next one. With wrap-around.
                m_bucketIndex = (m_bucketIndex + 1) % BUCKET_COUNT;
                m_sampleCountThisBucket = 0;
                // Remove the stats for the bucket that's going away
                if (m_latencyBuckets[m_bucketIndex] > 0.0) {
                    // Update the mean to account for the removed bucket
                    m_rowLatencyMean = (m_sampleCount * m_rowLatencyMean - m_latencyBuckets[m_bucketIndex]) /
                            (m_sampleCount - SPILLOVER_THRESHOLD);

                    // M2 is reduced by the increments those samples added when they arrived; it is
                    // not recomputed against the current mean.
                    m_rowLatencyM2 -= m_latencyM2Buckets[m_bucketIndex];

                    // Reset the old bucket since it's about to get new values
                    m_latencyBuckets[m_bucketIndex] = 0.0;
                    m_latencyM2Buckets[m_bucketIndex] = 0.0;
                    // Example: 10,000 samples with mean 50 and a bucket sum of 4,000 gives a new
                    // mean of (500,000 - 4,000) / 9,900, about 50.1.
                    m_sampleCount -= SPILLOVER_THRESHOLD; // Note that bookkeeping for m_sampleCount must come after we use it to compute the mean
                }
            }

            // always update most recent bucket stats
            final double delta = averageRowLatencyNanos - m_rowLatencyMean;
            // update mean for the new datapoint
            m_rowLatencyMean += delta / ++m_sampleCount;
            // Update the variance estimate
            final double rowLatencyM2 = delta * (averageRowLatencyNanos - m_rowLatencyMean);
            // Welford update: delta uses the old mean and the second factor uses the new one, so
            // their product is this sample's M2 increment.
            m_rowLatencyM2 += rowLatencyM2;

            // The bucket keeps raw sums so that the whole bucket can be subtracted when its index
            // comes round again.
            m_latencyBuckets[m_bucketIndex] += averageRowLatencyNanos;
            m_latencyM2Buckets[m_bucketIndex] += rowLatencyM2;
        }

        /**
         * Recompute the value to use for {@link #m_targetRowCount}
         */
        @Override
        long recomputeTargetRowCount() {
            // Need a minimum number of datapoints, because we want some degree of rigor
            // in the model's statistical properties, even in cases with low variance.
            if (m_sampleCount < 30L) { // not enough rows
                // If we don't have enough rows, keep the current target row count
                return m_targetRowCount;
            }

            // Delegate to sub-model-specific logic to calculate the new row count
            return recomputeTargetRowCount(m_rowLatencyM2 / (m_sampleCount - 1L));
        }

        /** Template method that compute a new target row count with sufficient information to do the asked-for calculation.
         * @param sampleVariance Variance of the row latency stats, based on the window of data we're considering (not the whole
         * data set) and an unbiased estimator for the variance (n-1 denom)
         * @return The computed target row count
         */
        protected abstract long recomputeTargetRowCount(double sampleVariance);
    }

    /**
     * Chooses n so that n * mean + z * stddev * sqrt(n) equals the target latency. This is solved
     * as a quadratic in sqrt(n), taking the positive root.
     */
    private static class NormalModel extends TwoParameterHistoricalModel {
        /**
         * The z-score for TARGET_PERCENTILE; for 0.95 it comes out at about 1.645.
         */
        final double m_phiInv = normalQuantile();

        /**
         * Target chosen row count based on computing the target percentile for latency under a normal distribution
         * @param sampleVariance Sample variance of the row latency statistics
         * @return The calculated target row count
         */
        @Override
        protected long recomputeTargetRowCount(double sampleVariance) {
            // Calculate the number of rows to hit the target latency. The straightforward way
            // of doing this results in catastrophic cancellation when the target latency is large
            // compared to the variance. Here we use an expanded-sqrt expression to avoid this problem.
            final double A = sampleVariance * m_phiInv * m_phiInv + 4.0 * TARGET_LATENCY_NANOS * m_rowLatencyMean;
            final double B = Math.sqrt(sampleVariance) * m_phiInv / m_rowLatencyMean;
            final double sqrtRowCount = 0.5 * (Math.sqrt(A / (m_rowLatencyMean * m_rowLatencyMean)) - B);
            // Example: a mean of 1000 ns, zero variance and a 10 ms target give A = 4e10 and
            // sqrt(A) / mean = 200. B is 0, so sqrt(n) = 100 and n = 10,000 rows, which is 10 ms.
            // The result is truncated toward zero.
            m_targetRowCount = (long) (sqrtRowCount * sqrtRowCount);
            return m_targetRowCount;
        }

        // Coefficients of a rational approximation of the standard normal quantile function
        private static final double[] c = { 2.515517, 0.802853, 0.010328 };
        private static final double[] d = { 1.432788, 0.189269, 0.001308 };

        /**
         * The tail formula works on probabilities up to 0.5, so lower percentiles use the mirrored
         * upper tail and flip the sign.
         */
        private static double normalQuantile() {
            // The static block only accepts values in the open interval, so this holds for every
            // loaded class.
            assert (TARGET_PERCENTILE > 0. && TARGET_PERCENTILE < 1.);
            if (TARGET_PERCENTILE < 0.5) {
                return -rationalApproximation(Math.sqrt(-2. * Math.log(TARGET_PERCENTILE)));
            }
            else {
                return rationalApproximation(Math.sqrt(-2. * Math.log(1. - TARGET_PERCENTILE)));
            }
        }

        /**
         * t is sqrt(-2 ln p), where p is the tail probability. For p = 0.05, t is about 2.448 and
         * the result is about 1.645.
         */
        private static double rationalApproximation(double t) {
            return t - ((c[2] * t + c[1]) * t + c[0]) /
                    (((d[2] * t + d[1]) * t + d[0]) * t + 1.);
        }
    }


    // Real fields

    // nb: two models to hold SP and MP, which are modeled separately.
    private final LatencyModel m_modelSP = constructLatencyModel();
    /**
     * The MP partition and all SP partitions keep separate statistics; see getLatencyModel.
     */
    private final LatencyModel m_modelMP = constructLatencyModel();

    static {
        // Set up the target percentile value, which is shared over all models.
        double targetPercentile = 0.95;
        String targetPercentileProp = System.getProperty("DR_TUNING_TARGET_PERCENTILE");
        if (targetPercentileProp != null) {
            // Parse the user value; an invalid value falls back to the default with a warning
            boolean error = false;
            try {
                double userTargetPercentile = Double.parseDouble(targetPercentileProp);
                // Zero and one are excluded because normalQuantile takes the log of p or of 1 - p,
                // which is infinite at either end.
                if (userTargetPercentile > 0 && userTargetPercentile < 1.0) {
                    // valid target latency percentile
                    targetPercentile = userTargetPercentile;
                }
                else {
                    error = true;
                }
            }
            catch (NumberFormatException ex) {
                error = true;
            }
            // Error value caught above, write log that the default was used.
            if (error) {
                DR_LOG.warn("Invalid target latency percentile: " + targetPercentileProp + " -- using default of 0.95 instead");
            }
        }
        TARGET_PERCENTILE = targetPercentile;
    }

    /** Report on downstream latency for a single batch of rows. Safe to call regardless of tuner enabled status.
     * @param partitionId The partition ID that reported the latency (selects the SP or MP model)
     * @param averageRowLatencyNanos Latency for this buffer apply, per row, to be fed into latency model if enabled
     */
    public void reportDownstreamLatency(int partitionId, long averageRowLatencyNanos) {
        if (!m_tunerEnabled) {
            return;
        }

        if (averageRowLatencyNanos < 0 || averageRowLatencyNanos == Long.MAX_VALUE) {
            // Bad value, no reason to do any analysis
            return;
        }

        final LatencyModel model = getLatencyModel(partitionId);

        model.updateModel(averageRowLatencyNanos);
    }

    /** If tuner is enabled, return the target row count for the current state of the model. If tuner is disabled,
     * return -1.
     * @param partitionId The partition ID that needs to know the target row count (selects the SP or MP model)
     */
    public long getTargetRowCount(int partitionId) {
        // -1 tells the caller that no tuned row count is available.
        if (!m_tunerEnabled) {
            return -1;
        }

        final LatencyModel model = getLatencyModel(partitionId);

        // Until the window holds 30 samples, this returns the current target, which starts at
        // DEFAULT_TARGET_ROW_COUNT (2000 by default).
        return model.recomputeTargetRowCount();
    }

    private LatencyModel getLatencyModel(int partitionId) {
        // Every partition other than the MP initiator's shares the single SP model.
        return (partitionId == MpInitiator.MP_INIT_PID) ? m_modelMP : m_modelSP;
    }

    /** factory */
    private static LatencyModel constructLatencyModel() {
        return new NormalModel();
    }
}
