/*
 * Runs the capability registry through loading, a JSON round trip and resolution against a peer's
 * set. It also checks that a refused peer leaves the earlier resolution in place. The whole
 * sequence runs in one test because the resolved state carries from one step to the next.
 */
package org.galdevo.capabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.google.protobuf.util.JsonFormat;

import org.galdevo.capabilities.protobuf.Capabilities;
import org.galdevo.capabilities.protobuf.Capability;
import org.galdevo.capabilities.protobuf.CapabilityEnum;
import org.junit.jupiter.api.Test;

public class CapabilitiesUtilTest {

    @Test
    public void loadResolveAgainstPeerAndJson() throws Exception {
        CapabilitiesUtil.loadCapabilities(null);
        Capabilities defined = CapabilitiesUtil.getDefinedCapabilities();
        // Compact JSON lets the output be compared as one exact string.
        String json = JsonFormat.printer().omittingInsignificantWhitespace().print(defined);
        assertEquals("{\"capabilities\":[{\"id\":0,\"name\":\"ALWAYS_AVAILABLE\"},"
                     + "{\"id\":1000000,\"name\":\"UNAVAILABLE\"}]}", json);

        // a peer sends the same set as JSON; outside test mode UNAVAILABLE never resolves
        Capabilities peer = CapabilitiesUtil.buildCapabilitiesFromJsonString(json);
        // Parsing the printed JSON must rebuild a message equal to the defined set.
        assertEquals(defined, peer);
        assertTrue(CapabilitiesUtil.resolve(peer));
        // Only id 0 resolves, even though the peer offers both ids.
        assertEquals(Set.of(0), CapabilitiesUtil.getResolvedCapabilityIds());
        assertTrue(CapabilityState.isAvailable(CapabilityEnum.ALWAYS_AVAILABLE));
        assertFalse(CapabilityState.isAvailable(CapabilityEnum.UNAVAILABLE));

        // a peer with an id this node does not define: refused, earlier resolution kept
        Capabilities unknown = Capabilities.newBuilder()
                .addCapabilities(Capability.newBuilder().setId(7).setName("7")).build();
        assertFalse(CapabilitiesUtil.resolve(unknown));
        assertEquals(Set.of(0), CapabilitiesUtil.getResolvedCapabilityIds());

        // An entry with id 1 and no name gives an empty set rather than an error.
        assertEquals(0, CapabilitiesUtil.buildCapabilitiesFromJsonString("{\"capabilities\":[{\"id\":1}]}")
                                        .getCapabilitiesCount());
    }
}
