/* Stands in for the server core: VoltMessage. */
package org.voltcore.messaging;

public class VoltMessage {
}
