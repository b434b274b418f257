/* Stands in for the server core: told when this participant wins a leader election. */
package org.voltcore.zk;

public interface LeaderNoticeHandler {
    void becomeLeader();
}
