/* Stands in for the server core: CommandLog. */
package org.galdevo;

public interface CommandLog {
}
