/*
 * Publishes DR role metadata on each metrics handoff. The constructor registers a handoff callback
 * that reads the current DR role states of vdb. It writes one DR_ROLE metadata record per
 * remote-cluster entry in those states.
 */
package org.galdevo.metrics.recorder;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.galdevo.DRRoleStats;
import org.galdevo.GaldeVoInterface;
import org.galdevo.metrics.v1.api.DirectObserver;
import org.galdevo.metrics.v1.api.Observer;
import org.galdevo.metrics.v1.api.Tags;
import org.galdevo.metrics.v1.api.VoltMetric;
import org.galdevo.metrics.v1.api.VoltTag;
import org.galdevo.utils.DRRoleStates;

public class DefaultDRRoleMetricRecorder implements DRRoleMetricRecorder {

    private final GaldeVoInterface vdb;

    DefaultDRRoleMetricRecorder(Observer observer, GaldeVoInterface vdb) {
        this.vdb = vdb;
        Tags emptyTag = observer.tags().emptyTag();
        // The states are read again on every handoff, so no per-cluster tags are cached or
        // expired. Every record uses the same empty tag set.
        observer.addOnMetricsHandoff(
                (directObserver, tickTimestamp) ->
                        DRRoleStates.getStates(vdb).entrySet()
                                .forEach(entry ->
                                        recordMetadata(directObserver, emptyTag, entry)));
    }

    private void recordMetadata(DirectObserver directObserver, Tags tags, Map.Entry<Byte, DRRoleStats.State> state) {
        // The role is looked up for each entry. It becomes the role-name tag and is also the input
        // used to derive the state label.
        String role = DRRoleStates.getRole(vdb);
        directObserver.recordMetadata(
                VoltMetric.DR_ROLE, tags,
                Pair.of(VoltTag.DR_ROLE_NAME, role),
                Pair.of(VoltTag.DR_STATE, DRRoleStates.getState(role, state)),
                Pair.of(VoltTag.REMOTE_CLUSTER_ID, Byte.toString(state.getKey())),
                Pair.of(VoltTag.SUPPORTED_DR_PROTOCOL,
                        Integer.toString(DRRoleStats.getSupportedProtocol(vdb, state)))
        );
    }

}
