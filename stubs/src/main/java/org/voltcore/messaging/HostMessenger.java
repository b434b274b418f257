/* Stands in for the server core: the host's messenger, here only the ids of the live hosts. */
package org.voltcore.messaging;

import java.util.Set;
import java.util.TreeSet;

public class HostMessenger {
    private final Set<Integer> m_liveHostIds = new TreeSet<Integer>();

    public Set<Integer> getLiveHostIds() {
        return m_liveHostIds;
    }
}
