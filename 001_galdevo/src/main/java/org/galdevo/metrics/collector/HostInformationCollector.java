package org.galdevo.metrics.collector;

import java.util.ArrayList;
import java.util.function.Supplier;

import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.utils.PlatformProperties;

/**
 * Captures the host's information on each call, so every report shows the host as it is then.
 * The CPUs come from the platform, the rest from the running host and its configuration.
 */
public class HostInformationCollector {
    private final GaldeVoInterface instance;
    private final PlatformProperties platformProperties;
    private final Supplier<String> hostNameSupplier;

    public HostInformationCollector(GaldeVoInterface galdevo, PlatformProperties platformProperties,
            Supplier<String> hostNameSupplier) {
        this.instance = galdevo;
        this.platformProperties = platformProperties;
        this.hostNameSupplier = hostNameSupplier;
    }

    public HostInformation getHostInformation() {
        // Placement comes from the configuration, which is null before the host has one.
        GaldeVo.Configuration config = instance.getConfig();
        return new HostInformation(
                hostNameSupplier.get(),
                instance.getMyHostId(),
                instance.getVersionString(),
                instance.getBuildString(),
                instance.getHostStartTime(),
                instance.getNodeState(),
                platformProperties.coreCount,
                platformProperties.hardwareThreads,
                new ArrayList<>(instance.getLocalPartitionIds()),
                new ArrayList<>(instance.getLeaderPartitionIds()),
                config == null ? "" : config.m_placementGroup,
                config == null ? "" : config.m_cloudRegion,
                config == null ? "" : config.m_cloudZone);
    }
}
