/* Stands in for the server core: VoltTrace. */
package org.galdevo.utils;

public class VoltTrace {
}
