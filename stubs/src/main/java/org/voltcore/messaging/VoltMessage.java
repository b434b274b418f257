/* Stands in for the server core: a message between mailboxes; the sender sets its source. */
package org.voltcore.messaging;

public abstract class VoltMessage {
    public long m_sourceHSId = -1;
}
