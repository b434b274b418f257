package org.galdevo.metrics.collector;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.galdevo.NodeState;

/**
 * What one host is, as captured at one moment: its identity, software, start, state, CPUs, the
 * partitions it holds and leads, and where it is placed. Every string is non-null.
 */
public class HostInformation {
    private final String nonInetHostName;
    private final int hostId;
    private final String version;
    private final String buildString;
    private final Instant hostStartTime;
    private final NodeState nodeState;
    private final int cpuCores;
    private final int cpuThreads;
    private final List<Integer> partitionIds;
    private final List<Integer> leaderPartitionIds;
    private final String placementGroup;
    private final String cloudNativeRegion;
    private final String cloudNativeZone;

    public HostInformation(String nonInetHostName, int hostId, String version, String buildString,
            Instant hostStartTime, NodeState nodeState, int cpuCores, int cpuThreads,
            List<Integer> partitionIds, List<Integer> leaderPartitionIds, String placementGroup,
            String cloudNativeRegion, String cloudNativeZone) {
        this.nonInetHostName = nonNull(nonInetHostName);
        this.hostId = hostId;
        this.version = nonNull(version);
        this.buildString = nonNull(buildString);
        this.hostStartTime = hostStartTime;
        this.nodeState = nodeState;
        this.cpuCores = cpuCores;
        this.cpuThreads = cpuThreads;
        this.partitionIds = partitionIds;
        this.leaderPartitionIds = leaderPartitionIds;
        this.placementGroup = nonNull(placementGroup);
        this.cloudNativeRegion = nonNull(cloudNativeRegion);
        this.cloudNativeZone = nonNull(cloudNativeZone);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public String getNonInetHostName() {
        return nonInetHostName;
    }

    public int getHostId() {
        return hostId;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildString() {
        return buildString;
    }

    /**
     * Null when the host has not started yet.
     */
    public Instant getHostStartTime() {
        return hostStartTime;
    }

    public NodeState getNodeState() {
        return nodeState;
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public int getCpuThreads() {
        return cpuThreads;
    }

    /**
     * The sorted ids of the partitions on this host, comma separated, leaving out the excluded one
     * (the multi-partition initiator's). Example: 0, 16383, 2 with 16383 excluded gives "0,2".
     */
    public String concatPartitionIdsAndFilter(int excludedPartitionId) {
        return partitionIds.stream()
                .filter(pid -> pid != excludedPartitionId)
                .sorted()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * The sorted ids of the partitions this host leads, comma separated.
     */
    public String concatLeaderPartitionIds() {
        return leaderPartitionIds.stream()
                .sorted()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    public String getPlacementGroup() {
        return placementGroup;
    }

    public String getCloudNativeRegion() {
        return cloudNativeRegion;
    }

    public String getCloudNativeZone() {
        return cloudNativeZone;
    }
}
