/*
 * Gives read-only access to a License that initializeFromFile loads with signature checking turned
 * on. Every getter reads that loaded license, so initializeFromFile must succeed first. Calendars
 * are returned as clones, and the feature map and version list as unmodifiable views, so callers
 * cannot change the held license. The host and core limits both come from one stored limit plus a
 * flag that says which of the two it counts.
 */
package org.galdevo.license;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LicenseApi {

    private License license;

    public LicenseApi() {
    }

    public void initializeFromFile(File licenseFile) throws LicenseException
    {
        // load and verify signature
        license = LicensingRuntime.loadLicense(licenseFile, true);
    }

    public int getVersion()
    { return license.version; }

    public String getLicenseType()
    { return license.typeString; }

    public boolean isTrial()
    { return license.isTrial; }

    public String licensee()
    { return license.licensee; }

    public String getIssuerCompany()
    { return license.issuerCompany; }

    public String getIssuerUrl()
    { return license.issuerUrl; }

    public String getIssuerEmail()
    { return license.issuerEmail; }

    public String getIssuerPhone()
    { return license.issuerPhone; }

    public boolean isWhiteLabel()
    { return license.isWhiteLabel; }

    public Calendar issued()
    { return (license.issued == null) ? null : (Calendar)license.issued.clone(); }

    public Calendar expires()
    { return (license.expires == null) ? null : (Calendar)license.expires.clone(); }

    // with value 0 for no limit
    public int maxHostcount()
    { return license.isCoreLimit ? 0 : license.hostOrCoreLimit; }

    // with value 0 for no limit
    public int maxCorecount()
    { return license.isCoreLimit ? license.hostOrCoreLimit : 0; }

    /**
     * Tells which of maxHostcount and maxCorecount holds the real limit; the other one returns 0.
     * An unlimited limit comes back as Integer.MAX_VALUE, not 0.
     */
    public boolean useCoreLimit()
    { return license.isCoreLimit; }

    public String note()
    { return license.note; }

    public Map<String, String> licenseFeatures()
    {
        // The view reads the license's own map without copying it; any attempt to write through it
        // throws UnsupportedOperationException.
        return ( license.licenseFeatures == null ) ? null :
            Collections.unmodifiableMap(license.licenseFeatures);
    }

    // Null if unmentioned or empty range list
    public List<VersionRange> getAllowedVersions()
    {
        return ( license.allowedVoltVersions == null ) ? null :
            Collections.unmodifiableList(license.allowedVoltVersions);
    }

    // if we got in here, signature OK
    public String getSignature()
    { return license.signature; }

    /**
     * Asking for XDCR also succeeds when only the XDCR_ALT key is enabled.
     */
    public boolean isFeatureAllowed(String name)
    { return license.featureIsAllowed(name); }

}
