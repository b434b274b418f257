/* Stands in for the server core: Dr2MultipartResponseMessage. */
package org.galdevo.messaging;

public class Dr2MultipartResponseMessage {
}
