/* Stands in for the server core: Dr2MultipartTaskMessage. */
package org.galdevo.messaging;

public class Dr2MultipartTaskMessage {
}
