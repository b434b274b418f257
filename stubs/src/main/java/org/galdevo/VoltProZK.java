/* Stands in for the server core: VoltProZK. */
package org.galdevo;

public class VoltProZK {
}
