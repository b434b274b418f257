/* Stands in for the server core: ZKCountdownLatch. */
package org.voltcore.zk;

public class ZKCountdownLatch {
}
