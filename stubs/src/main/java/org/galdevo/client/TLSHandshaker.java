/* Stands in for the server core: TLSHandshaker. */
package org.galdevo.client;

public class TLSHandshaker {
}
