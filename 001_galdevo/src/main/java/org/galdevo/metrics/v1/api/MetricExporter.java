package org.galdevo.metrics.v1.api;

import org.galdevo.VoltTable;

/**
 * Metrics publishing interface. Implementations supply metrics in some external format,
 * where VoltTable has been picked as an initial option.
 */
public interface MetricExporter {

    /**
     * Returns a status byte plus result tables; see the factory methods for status values.
     */
    ExporterResponse read();

    class ExporterResponse {
        private final byte status;
        private final VoltTable[] results;

        public ExporterResponse(byte status, VoltTable[] results) {
            this.status = status;
            this.results = results;
        }

        /**
         * Status 1 marks a successful read; the array is stored as given.
         */
        public static ExporterResponse success(VoltTable[] results) {
            return new ExporterResponse((byte) 1, results);
        }

        /**
         * Status -2 marks metrics as disabled; results may still accompany it.
         */
        public static ExporterResponse disabled(VoltTable[] results) {
            return new ExporterResponse((byte) -2, results);
        }

        public byte getStatus() {
            return status;
        }

        public VoltTable[] getResults() {
            return results;
        }
    }
}
