/* Stands in for the server core: per-call statistics of a procedure and its statements. */
package org.galdevo;

import java.util.List;

public class StatementStats {
    public static class SingleCallStatsToken {
        public final long startTimeNanos;
        public final boolean m_samplingProcedure;
        public int resultSize;
        public int parameterSetSize;
        public List<PerStmtStats> stmtStats;

        public SingleCallStatsToken(long startTimeNanos, boolean samplingProcedure) {
            this.startTimeNanos = startTimeNanos;
            m_samplingProcedure = samplingProcedure;
        }

        public boolean samplingProcedure() {
            return m_samplingProcedure;
        }

        public static class PerStmtStats {
            public final String stmtName;
            public final StatementMeasurements measurements;

            public PerStmtStats(String stmtName, StatementMeasurements measurements) {
                this.stmtName = stmtName;
                this.measurements = measurements;
            }
        }
    }

    public static class StatementMeasurements {
        public final long stmtDuration;
        public final int stmtResultSize;
        public final int stmtParameterSetSize;

        public StatementMeasurements(long stmtDuration, int stmtResultSize, int stmtParameterSetSize) {
            this.stmtDuration = stmtDuration;
            this.stmtResultSize = stmtResultSize;
            this.stmtParameterSetSize = stmtParameterSetSize;
        }
    }
}
