/* Stands in for the server core: an export generation (the e3 manager keeps none). */
package org.galdevo.export;

public interface Generation {
}
