/* Stands in for the server core: VoltProtocolHandler. */
package org.voltcore.network;

public class VoltProtocolHandler {
}
