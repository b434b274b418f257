/* Stands in for the server core: the host's logger, handing on to java.util.logging. */
package org.voltcore.logging;

import java.util.IllegalFormatException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class VoltLogger {
    private static final ConcurrentHashMap<String, Long> s_lastLogged = new ConcurrentHashMap<>();
    private final Logger m_logger;

    public VoltLogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    private static java.util.logging.Level julLevel(Level level) {
        switch (level) {
        case TRACE: return java.util.logging.Level.FINEST;
        case DEBUG: return java.util.logging.Level.FINE;
        case INFO: return java.util.logging.Level.INFO;
        case WARN: return java.util.logging.Level.WARNING;
        // ERROR and FATAL both become SEVERE, the highest java.util.logging level, so handlers
        // here cannot tell them apart, unlike the server core's log4j-backed logger, where FATAL
        // is a level of its own.
        default: return java.util.logging.Level.SEVERE;
        }
    }

    public boolean isEnabledFor(Level level) {
        return m_logger.isLoggable(julLevel(level));
    }

    public void log(Level level, Object message, Throwable t) {
        java.util.logging.Level l = julLevel(level);
        if (m_logger.isLoggable(l)) {
            m_logger.log(l, String.valueOf(message), t);
        }
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }

    public boolean isTraceEnabled() { return isEnabledFor(Level.TRACE); }
    public boolean isDebugEnabled() { return isEnabledFor(Level.DEBUG); }
    public boolean isInfoEnabled() { return isEnabledFor(Level.INFO); }

    public void trace(Object m) { log(Level.TRACE, m, null); }
    public void trace(Object m, Throwable t) { log(Level.TRACE, m, t); }
    public void debug(Object m) { log(Level.DEBUG, m, null); }
    public void debug(Object m, Throwable t) { log(Level.DEBUG, m, t); }
    public void info(Object m) { log(Level.INFO, m, null); }
    public void info(Object m, Throwable t) { log(Level.INFO, m, t); }
    public void warn(Object m) { log(Level.WARN, m, null); }
    public void warn(Object m, Throwable t) { log(Level.WARN, m, t); }
    public void error(Object m) { log(Level.ERROR, m, null); }
    public void error(Object m, Throwable t) { log(Level.ERROR, m, t); }
    public void fatal(Object m) { log(Level.FATAL, m, null); }
    public void fatal(Object m, Throwable t) { log(Level.FATAL, m, t); }

    public void traceFmt(String fmt, Object... args) { logFmt(Level.TRACE, null, fmt, args); }
    public void traceFmt(Throwable t, String fmt, Object... args) { logFmt(Level.TRACE, t, fmt, args); }
    public void debugFmt(String fmt, Object... args) { logFmt(Level.DEBUG, null, fmt, args); }
    public void debugFmt(Throwable t, String fmt, Object... args) { logFmt(Level.DEBUG, t, fmt, args); }
    public void infoFmt(String fmt, Object... args) { logFmt(Level.INFO, null, fmt, args); }
    public void infoFmt(Throwable t, String fmt, Object... args) { logFmt(Level.INFO, t, fmt, args); }
    public void warnFmt(String fmt, Object... args) { logFmt(Level.WARN, null, fmt, args); }
    public void warnFmt(Throwable t, String fmt, Object... args) { logFmt(Level.WARN, t, fmt, args); }
    public void errorFmt(String fmt, Object... args) { logFmt(Level.ERROR, null, fmt, args); }
    public void errorFmt(Throwable t, String fmt, Object... args) { logFmt(Level.ERROR, t, fmt, args); }

    private void logFmt(Level level, Throwable t, String fmt, Object... args) {
        if (isEnabledFor(level)) {
            log(level, format(fmt, args), t);
        }
    }

    /** Logs the formatted message at most once per {@code maxLogIntervalSecs} for the same format. */
    public void rateLimitedLog(long maxLogIntervalSecs, Level level, Throwable t, String fmt, Object... args) {
        long now = System.nanoTime();
        String key = m_logger.getName() + '\0' + fmt;
        Long last = s_lastLogged.get(key);
        if (last != null && now - last < TimeUnit.SECONDS.toNanos(maxLogIntervalSecs)) {
            return;
        }
        s_lastLogged.put(key, now);
        logFmt(level, t, fmt, args);
    }

    public void rateLimitedTrace(long secs, String fmt, Object... args) { rateLimitedLog(secs, Level.TRACE, null, fmt, args); }
    public void rateLimitedDebug(long secs, String fmt, Object... args) { rateLimitedLog(secs, Level.DEBUG, null, fmt, args); }
    public void rateLimitedInfo(long secs, String fmt, Object... args) { rateLimitedLog(secs, Level.INFO, null, fmt, args); }
    public void rateLimitedWarn(long secs, String fmt, Object... args) { rateLimitedLog(secs, Level.WARN, null, fmt, args); }
    public void rateLimitedError(long secs, String fmt, Object... args) { rateLimitedLog(secs, Level.ERROR, null, fmt, args); }
}
