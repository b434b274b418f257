/* Stands in for the server core: VoltSystemProcedure. */
package org.galdevo;

public class VoltSystemProcedure {
}
