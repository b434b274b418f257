/* Stands in for the server core: VoltTableUtil. */
package org.galdevo.utils;

public class VoltTableUtil {
}
