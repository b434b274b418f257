/* Stands in for the server core: the coordinator that joins the fragments of multi-partition
 * DR transactions and applies them once. */
package org.galdevo;

import org.galdevo.client.ClientResponse;
import org.galdevo.messaging.Dr2MultipartResponseMessage;
import org.galdevo.messaging.Dr2MultipartTaskMessage;

public interface DRConsumerMpCoordinator {
    void deliver(Dr2MultipartTaskMessage message);

    void deliver(Dr2MultipartResponseMessage message);

    void processClientResponse(byte producerClusterId, ClientResponse response);

    void becomeLeader(int partitionId);

    void shutdown();
}
