/* Stands in for the server core: an entry of the command log. */
package org.galdevo;

public interface LogEntry {
}
