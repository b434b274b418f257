/* Stands in for the server core: DRConsumerMpCoordinator. */
package org.galdevo;

public interface DRConsumerMpCoordinator {
}
