/* Stands in for the server core: a message between sites and hosts. */
package org.voltcore.messaging;

public abstract class VoltMessage {
}
