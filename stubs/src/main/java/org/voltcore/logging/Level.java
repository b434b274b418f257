/* Stands in for the server core: the log levels of the host's logger. */
package org.voltcore.logging;

public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
