/* Stands in for the server core: told when this participant becomes the leader. */
package org.voltcore.zk;

public interface LeaderNoticeHandler {
    void becomeLeader();
}
