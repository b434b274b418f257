/* Stands in for the server core: tells joined sites to start taking work. */
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;

public class EnableTasksOnPartitionsMessage extends VoltMessage {
}
