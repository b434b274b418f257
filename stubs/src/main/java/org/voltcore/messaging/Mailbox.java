/* Stands in for the server core: a site's mailbox, addressed by its HSId. */
package org.voltcore.messaging;

public interface Mailbox {
    void send(long hsId, VoltMessage message);

    void deliver(VoltMessage message);

    long getHSId();
}
