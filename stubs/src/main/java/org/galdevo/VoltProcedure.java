/* Stands in for the server core: VoltProcedure. */
package org.galdevo;

public class VoltProcedure {
}
