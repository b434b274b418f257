/* Stands in for the server core: VoltNetworkPool. */
package org.voltcore.network;

public class VoltNetworkPool {
}
