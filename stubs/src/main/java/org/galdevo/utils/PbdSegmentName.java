/* Stands in for the server core: PbdSegmentName. */
package org.galdevo.utils;

public class PbdSegmentName {
}
