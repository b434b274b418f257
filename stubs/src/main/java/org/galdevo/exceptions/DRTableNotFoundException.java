/* Stands in for the server core: DRTableNotFoundException. */
package org.galdevo.exceptions;

public class DRTableNotFoundException {
}
