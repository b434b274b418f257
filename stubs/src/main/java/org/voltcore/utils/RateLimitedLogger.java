/* Stands in for the server core: a logger wrapper that logs a message at most once per interval. */
package org.voltcore.utils;

import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;

public class RateLimitedLogger {
    private final long m_maxLogIntervalMillis;
    private final VoltLogger m_logger;
    private final Level m_level;
    private volatile long m_lastLogTime = Long.MIN_VALUE;

    public RateLimitedLogger(long maxLogIntervalMillis, VoltLogger logger, Level level) {
        m_maxLogIntervalMillis = maxLogIntervalMillis;
        m_logger = logger;
        m_level = level;
    }

    public void log(String message, long now) {
        if (m_lastLogTime == Long.MIN_VALUE || now - m_lastLogTime >= m_maxLogIntervalMillis) {
            m_lastLogTime = now;
            m_logger.log(m_level, message, null);
        }
    }

    /** Logs the formatted message at the level, at most once per interval. */
    public void log(long now, Level level, Throwable cause, String format, Object... args) {
        if (m_lastLogTime == Long.MIN_VALUE || now - m_lastLogTime >= m_maxLogIntervalMillis) {
            m_lastLogTime = now;
            m_logger.log(level, String.format(format, args), cause);
        }
    }
}
