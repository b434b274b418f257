/* Stands in for the server core: BinaryDequeReader. */
package org.galdevo.utils;

public interface BinaryDequeReader {
}
