/*
 * Local mailbox that hands DR multipart task and response messages to the MP coordinator given at
 * construction; deliver routes each of these two types to the matching coordinator overload.
 */
package org.galdevo.dr2;

import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.galdevo.DRConsumerMpCoordinator;
import org.galdevo.messaging.Dr2MultipartResponseMessage;
import org.galdevo.messaging.Dr2MultipartTaskMessage;
import org.galdevo.messaging.LocalMailbox;

/**
 * A wrapper Mailbox which dispatches Dr2MultipartTask/Response message to the MP coordinator
 */
public class DRConsumerMpCoordinatorMailbox extends LocalMailbox {
    DRConsumerMpCoordinator m_mpCoordinator;
    public DRConsumerMpCoordinatorMailbox(DRConsumerMpCoordinator mpCoordinator, HostMessenger hostMessenger, long hsId) {
        super(hostMessenger, hsId);
        m_mpCoordinator = mpCoordinator;
    }

    @Override
    public void deliver(final VoltMessage message) {
        if (message instanceof Dr2MultipartTaskMessage) {
            m_mpCoordinator.deliver((Dr2MultipartTaskMessage)message);
        } else if (message instanceof Dr2MultipartResponseMessage) {
            m_mpCoordinator.deliver((Dr2MultipartResponseMessage)message);
        }
    }
}
