/* Stands in for the server core: VoltZK. */
package org.galdevo;

public class VoltZK {
}
