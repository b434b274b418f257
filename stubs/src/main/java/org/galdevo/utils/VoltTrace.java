/* Stands in for the server core: event tracing. Tracing is off here: log() returns null, so no
 * event is built. */
package org.galdevo.utils;

import java.util.function.Supplier;

public class VoltTrace {

    public enum Category {
        DRPRODUCER, DRCONSUMER, SPI, MPI, SPSITE, MPSITE, CI
    }

    /** One event of a trace. */
    public static class TraceEvent {
        final String m_name;
        final Object[] m_args;

        TraceEvent(String name, Object... args) {
            m_name = name;
            m_args = args;
        }
    }

    /** Events of one category, added as they are built. */
    public static class TraceEventBatch {
        public void add(Supplier<TraceEvent> event) {
        }
    }

    /** The batch to add events to, or null when the category is not traced. */
    public static TraceEventBatch log(Category category) {
        return null;
    }

    public static TraceEvent beginDuration(String name, Object... args) {
        return new TraceEvent(name, args);
    }

    public static TraceEvent endDuration(Object... args) {
        return new TraceEvent("end", args);
    }

    public static TraceEvent beginAsync(String name, Object id, Object... args) {
        return new TraceEvent(name, args);
    }

    public static TraceEvent endAsync(String name, Object id, Object... args) {
        return new TraceEvent(name, args);
    }

    public static TraceEvent instant(String name, Object... args) {
        return new TraceEvent(name, args);
    }
}
