/* Stands in for the server core: CipherExecutor. */
package org.voltcore.network;

public class CipherExecutor {
}
