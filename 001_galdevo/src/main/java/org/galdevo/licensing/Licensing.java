package org.galdevo.licensing;

import java.time.Instant;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;

/**
 * The server's view of its license: finding and loading the license file at start, keeping it
 * staged in the database root and consistent across the cluster, checking the license against the
 * running configuration, updating it, and reporting on it.
 */
public interface Licensing {

    /**
     * Finds and loads the license for this start. When no usable license is found, the process
     * exits.
     */
    void readLicenseFile(GaldeVo.Configuration config);

    /** Copies the active license into the database root, where later starts find it. */
    void stageLicenseFile();

    /** Checks the active license against the cluster's configuration, and crashes if it does not fit. */
    void validateLicense();

    /** Makes sure every node of the cluster runs with the same license file. */
    void checkLicenseConsistency(ZooKeeper zk);

    /** Writes the staged license to the requested output; false on failure. */
    boolean outputLicense(GaldeVo.Configuration config);

    /** Checks a new license file against the running cluster; null if it may be applied, else the reason. */
    String prepareLicenseUpdate(String newLicFile);

    /** Replaces the active license with a new license file; null on success, else the reason. */
    String applyLicenseUpdate(String newLicFile);

    void logLicensingInfo();

    /** A short JSON description of the active license. */
    String getLicenseSummary();

    /** Adds one (name, value) row per license property. */
    void populateLicenseInfo(VoltTable results);

    String getLicenseType();

    boolean isTrialLicense();

    String getLicensee();

    /** True when the limit counts cores (sites), false when it counts hosts. */
    boolean useCoreLimit();

    int getHostOrCoreLimit();

    Instant getLicenseExpirationDate();

    /** A shortened form of the license signature, safe to show. */
    String getLicenseHash();

    boolean isFeatureAllowed(Feature feature);
}
