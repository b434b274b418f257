/* Stands in for the server core: the catalog jar held in memory (unused by the validators here). */
package org.galdevo.utils;

public class InMemoryJarfile {
}
