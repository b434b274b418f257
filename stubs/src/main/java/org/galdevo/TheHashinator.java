/* Stands in for the server core: TheHashinator. */
package org.galdevo;

public class TheHashinator {
}
