/* Stands in for the server core: SynchronizedStatesManager. */
package org.voltcore.zk;

public class SynchronizedStatesManager {
}
