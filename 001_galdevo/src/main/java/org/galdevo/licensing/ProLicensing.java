package org.galdevo.licensing;

import com.google_voltpatches.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.license.LicenseApi;
import org.galdevo.license.LicenseException;
import org.galdevo.license.VersionRange;
import org.galdevo.license.VersionValidation;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.PlatformProperties;

/**
 * This class handles interaction with the GaldeVo licensing API.  It contains
 * only code relevant to the Enterprise Edition.
 */
public final class ProLicensing implements Licensing
{
    // Tags to uniquely identify this component's log entries
    private final static VoltLogger hostLog = new VoltLogger("LICENSING");
    private final static VoltLogger consoleLog = new VoltLogger("CONSOLE");

    // Name of license file to look for
    private static final String LICENSE_FILE_NAME = "license.xml";

    // Threshold under which license length will get flagged in console
    // (43,200 mins = 30 days)
    private static final int EXPIRATION_THRESHOLD = 43200;

    private final String m_licensingContact;        // Contact info to occur in messages

    // Information used across phases of building up the environment
    private GaldeVo.Configuration m_config;          // Current configuration for this instance
    private LicenseApi m_licenseApi;                // License API implementation object
    private String m_licensePath;                   // Path to origin of active license
    private boolean m_pathFromConfig;               // Active license came from a command line path
    /**
     * Set only by validateLicense, and left false if validation throws.
     */
    private boolean m_valid;                        // Whether the runtime state appears valid

    ProLicensing(String licensingContact) {
        m_licensingContact = licensingContact;
    }

    //////////////////////////////////////////////////////////
    // Implementation of the Licensing Interface
    //////////////////////////////////////////////////////////

    @Override
    public void readLicenseFile(GaldeVo.Configuration config) {
        // reset any cached state concerning the active license
        m_licenseApi = null;
        // Cleared so that a repeated call cannot fall back on a previously loaded license.
        m_licensePath = null;
        m_pathFromConfig = false;
        m_valid = false;

        // Sanity check to verify Pro API is installed
        if (!MiscUtils.isPro()) {
            GaldeVo.crashLocalGaldeVo("Internal error: not valid for Community Edition");
        }

        // GaldeVo.exit may raise GaldeVo.SimulatedExitException. It is rethrown unchanged rather
        // than reported as a license load failure.
        try {
            m_config = config;

            // findAndLoadLicense() logs helpful warnings and errors as it goes along
            if (!findAndLoadLicense() || !canRunOnPlatform()) {
                // canRunOnPlatform is evaluated only after a license has loaded, because of
                // short-circuiting.
                logError("Exiting.");
                GaldeVo.exit(127);
            }
        }
        catch (GaldeVo.SimulatedExitException ex){
            // Testing. Fall through
            throw ex;
        }
        catch (Exception ex) {
            logError("Exception while attempting to load license file: %s", ex.getMessage());
            GaldeVo.crashLocalGaldeVo("Cannot find a valid license. See previous log messages for details.");
        }
    }

    /**
     * Find the correct license file and load it, if found.
     * This method may handle validating the format of the license, based on how the environment is being initialized.
     * @return  true if all is good, false if something is wrong
     */
    private boolean findAndLoadLicense() {
        if (m_config.m_startAction == StartAction.INITIALIZE) {
            findAndLoadAtInit();
        }
        else {
            findAndLoadAtStart();
        }

        // The advice differs by source: with --license the given file was the problem, and without
        // it the user is pointed to --license.
        if (m_licenseApi == null) {
            if (m_pathFromConfig) {
                logError("Please contact %s to request a license.", m_licensingContact);
            }
            else {
                logError("If you have a valid license, use the --license option to specify its path; " +
                         "otherwise, please contact %s to request a license.",
                         m_licensingContact);
            }
            return false;
        }

        // License formats below version 3 are refused even when they otherwise load.
        if (m_licenseApi.getVersion() < 3) {
            logError("License '%s' uses an old format that is no longer supported. " +
                     "Please contact %s to request a replacement.",
                     m_licensePath, m_licensingContact);
            return false;
        }

        logInfo("Using license file %s", m_licensePath);
        consoleInfo("%s license, licensed to %s", getOrDefaultLicenseName(), getOrDefaultLicensee());

        return true;
    }

    private void findAndLoadAtInit()
    {
        if (m_config.m_pathToLicense == null) {
            // Look in well known locations
            List<String> noGood = new ArrayList<>();
            if (!searchDefaultDirs(noGood)) {
                logError("Unable to locate valid license file in default directories:\n\t%s",
                         String.join("\n\t", noGood));
            }
            m_pathFromConfig = false;
        }
        else {
            // An explicit path is loaded with mustExist true, so a missing file is reported. The
            // default-directory search passes false to stay quiet about absent candidates.
            m_licenseApi = createLicenseApiImpl(m_config.m_pathToLicense, true);
            m_licensePath = m_config.m_pathToLicense;
            m_pathFromConfig = true;
        }

        // At init, a loaded license must pass the expiration and version checks immediately
        if (m_licenseApi != null && !validateInitialLicense()) {
            // At init a license that is expired or excludes this version is dropped here.
            // findAndLoadLicense then reports it as missing and init exits.
            m_licenseApi = null;
        }
    }

    private void findAndLoadAtStart()
    {
        // At start, without --license, only the copy staged in voltdbroot is considered. Default
        // directories are searched only at init.
        if (m_config.m_pathToLicense == null) {
            // Check the database directory (this is where initialize stages it)
            String path = new File(m_config.m_galdevoRoot, LICENSE_FILE_NAME).getAbsolutePath();
            // mustExist is true, so a missing staged file is logged as an error.
            m_licenseApi = createLicenseApiImpl(path, true);
            m_licensePath = path;
            m_pathFromConfig = false;
        }
        else {
            m_licenseApi = createLicenseApiImpl(m_config.m_pathToLicense, true);
            m_licensePath = m_config.m_pathToLicense;
            m_pathFromConfig = true;
        }
    }

    /**
     * Produce the "license type" portion of the initial console log message
     * @return  license type
     */
    private String getOrDefaultLicenseName() {
        String type = m_licenseApi.getLicenseType();
        if (type == null || type.isEmpty()) {
            type = "Unknown";
        }
        // The suffix is added only if the type does not already mention trial, in any case.
        // Example: "Enterprise" becomes "Enterprise trial".
        if (m_licenseApi.isTrial() && !type.toLowerCase().contains("trial")) {
            type = type + " trial";
        }
        return type;
    }

    /**
     * Produce the "licensee" portion of the initial console log message
     * @return  licensee
     */
    private String getOrDefaultLicensee() {
        String who = m_licenseApi.licensee();
        if (who == null || who.isEmpty()) {
            who = "GaldeVo User";
        }
        return who;
    }

    /**
     * Search the list of well-known locations where a license file might
     * reside, looking for a loadable license file. The first one that loads
     * will be applied (and remembered for future reference)
     * @param noGood  List to which to add files that were not good
     * @return  true if successfully loaded a license
     */
    private boolean searchDefaultDirs(List<String> noGood) {
        String[] defaultNames = buildDefaultLicenseFilenames();

        // Candidates are tried in order: current directory, jar directory, home directory. The
        // first file that loads wins, and later ones are never opened.
        for (String path : defaultNames) {
            // This will log warnings about existing license files that fail to load
            LicenseApi api = createLicenseApiImpl(path, false);
            if (api != null) {
                m_licenseApi = api;
                m_licensePath = path;
                m_pathFromConfig = false;
                return true;
            }
            noGood.add(path);
        }
        return false;
    }

    /**
     * Build a list of well-known paths where the product license file might be found.
     * @return  array of paths
     */
    private static String[] buildDefaultLicenseFilenames() {
        // Sized for the three candidates. The jar entry is skipped when its location cannot be
        // converted, and copyOf trims the unused slot.
        String[] dirs = new String[3];
        int count = 0;
        // 1) current directory
        dirs[count++] = System.getProperty("user.dir") + File.separator + LICENSE_FILE_NAME;

        // 2) directory from which the galdevo.jar was loaded
        try {
            String jar = null;
            String jarLoc = GaldeVo.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            int lastSlashOff = jarLoc.lastIndexOf(File.separator);
            // With no separator in the location, the candidate falls back to the license name at
            // the filesystem root.
            if (lastSlashOff < 0) {
                jar = File.separator + LICENSE_FILE_NAME;
            }
            else {
                // The substring keeps the trailing separator, so the license name is appended
                // inside the jar's directory.
                jar = jarLoc.substring(0, lastSlashOff+1) + LICENSE_FILE_NAME;
            }
            dirs[count++] = jar;
        }
        catch (URISyntaxException ex) {
            // ignore
        }

        // 3) user's home directory
        dirs[count++] = System.getProperty("user.home") + File.separator + LICENSE_FILE_NAME;

        return Arrays.copyOf(dirs, count);
    }

    /**
     * Check the loaded license (bootstrap only) to ensure this database will be good
     * @return  true if everything is fine, false otherwise
     */
    private boolean validateInitialLicense() {
        // We don't know how many nodes or sites per host might eventually be used,
        // but we can still check if it's expired or does not permit this version
        if (isExpired(m_licenseApi)) {
            logError("License '%s' has already expired.", m_licensePath);
            return false;
        }
        if (!thisVersionAllowed(m_licenseApi)) {
            logError("Database version %s is not permitted by license '%s'.",
                     GaldeVo.instance().getVersionString(), m_licensePath);
            return false;
        }
        return true;
    }

    /**
     * Determine whether this hardware platform can run *some* version of GaldeVo with
     * this license.
     * @return  true if we might run; false if we're licensed for hardware we don't have
     */
    private boolean canRunOnPlatform() {
        boolean canRun = false;
        PlatformProperties pp = PlatformProperties.getPlatformProperties();
        switch(pp.archFamily) {
        case AMD64:
            // Always support AMD64
            canRun = true;
            break;
        // Also tolerates a null m_licenseApi, which then refuses ARM everywhere except on Mac.
        case ARM64:
            // Support ARM on Mac regardless of license, and the rest only if the "ARM" feature is licensed
            canRun = m_licenseApi != null &&
                     (pp.osFamily==PlatformProperties.OsFamily.MAC || m_licenseApi.isFeatureAllowed("ARM"));
            break;
        default:
            // Unknown architectures will not run
            break;
        }
        if (!canRun) {
            logError("Not licensed to run on the '%s' architecture. Please contact the database vendor at %s.",
                     pp.osArch, m_licensingContact);
        }
        return canRun;
    }

    /**
     * Provide an instance of the default LicenseApi implementation for a given license file
     * @param pathToLicense   string path of license file on which a LicenseApi implementation should be produced
     * @return Instance of LicenseApi
     */
    public static LicenseApi createLicenseApiImpl(String pathToLicense) {
        return createLicenseApiImpl(pathToLicense, true);
    }

    /**
     * Provide an instance of the default LicenseApi implementation for a given license file.
     * Log warnings describing reasons for problems detected in the file.
     * @param pathToLicense   string path of license file on which a LicenseApi implementation should be produced
     * @param mustExist   true to enable logging if license file does not exist
     * @return  Instance of LicenseApi object for the licence file referenced by the input path or null if not usable
     */
    private static LicenseApi createLicenseApiImpl(String pathToLicense, boolean mustExist) {
        // Returns null when the file is missing or fails to load. A missing file is logged only
        // when mustExist is true; a load failure is always logged as a warning.
        LicenseApi licenseApi = new LicenseApi();
        File licenseFile = new File(pathToLicense);

        if (!licenseFile.exists()) {
            if (mustExist) {
                logError("Unable to load license file '%s', file does not exist.", pathToLicense);
            }
            return null;
        }
        try {
            licenseApi.initializeFromFile(licenseFile);
        }
        catch (LicenseException ex) {
            logWarning("Unable to load license file '%s': %s", licenseFile, ex.getMessage());
            return null;
        }
        return licenseApi;
    }

    @Override
    public void stageLicenseFile() {
        String vdbroot = m_config.m_galdevoRoot.getPath();
        try {
            File destFile = new File(vdbroot, LICENSE_FILE_NAME);
            String destPath = destFile.getAbsolutePath();
            // handle --force
            if (m_config.m_startAction == StartAction.INITIALIZE) {
                // With --force, an existing staged license is removed before copying. A failed
                // delete is only logged, because the copy below overwrites it anyway.
                if (m_config.m_forceGaldevoCreate && destFile.exists()) {
                    if (!destFile.delete()) {
                        logWarning("Failed to delete existing staged license file %s", destPath);
                    }
                }
            }

            // no need to copy one loaded from the "normal" place
            else if (!m_pathFromConfig) {
                // A start without --license already loaded voltdbroot/license.xml, which is the
                // staged copy. Init without --license still goes on to copy the license found in a
                // default directory.
                return;
            }

            // Reached at init, or at start with --license. Both cases normally set the path while
            // loading.
            if (m_licensePath == null || m_licensePath.isEmpty()) {
                logError("Unable to stage license file, path unknown (internal error)");
                return;
            }

            File sourceFile = new File(m_licensePath);
            String sourcePath = sourceFile.getAbsolutePath();
            // Absolute paths are compared so that relative and absolute spellings of the same
            // staged file both match.
            if (destPath.equals(sourcePath)) {
                // e.g. "galdevo start --license=$voltdbroot/license.xml" by chance; do nothing not even logging
                return;
            }

            // At init the staged copy is always overwritten, since a --force delete may have
            // failed. At a later start the file is copied if absent and otherwise replaced only
            // when its contents differ.
            if ( (m_config.m_startAction == StartAction.INITIALIZE) || !destFile.exists()) {
                Files.copy(sourceFile, destFile);
                logInfo("License file %s copied to %s", sourcePath, destPath);
            }
            else {
                // for "restarts" with --license, only replace it when different
                if (Files.equal(sourceFile, destFile)) {
                    // Files.equal compares the two files' contents, so an unchanged --license
                    // leaves the staged file alone and logs nothing.
                    return;
                }
                Files.copy(sourceFile, destFile); // will overwrite
                logInfo("License file %s copied to %s, replacing existing license", sourcePath, destPath);
            }
        }
        catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Unable to stage license file to " + vdbroot, true, ex);
        }
    }

    @Override
    public void validateLicense() {
        // now check if we fit within the max hosts
        m_valid = false;
        boolean globalFail = true;
        try {
            RealGaldeVo rvdb = (RealGaldeVo)GaldeVo.instance();

            DrRoleType drRole = DrRoleType.fromValue(rvdb.getCatalogContext().getCluster().getDrrole());
            int nodes = rvdb.getHostCount();
            // for join, add the joining nodes (k-factor + 1) to the host count
            if (m_config.m_startAction == StartAction.JOIN) {
                // A failure while joining only crashes this node
                int delta = rvdb.getCatalogContext().getDeployment().getCluster().getKfactor() + 1;
                logInfo("Expanding cluster: previous size %d, adding %d", nodes, delta);
                // Example: previous size 3 with k-factor 1 adds 2 hosts, so the license is checked
                // against 5.
                nodes += delta;
                // A join that fails the check only stops the joining node. Any other start action
                // stops the whole cluster.
                globalFail = false;
            }
            m_valid = validateLicense(m_licenseApi, nodes, m_config.m_sitesperhost, drRole, m_config.m_startAction, m_licensingContact);
        }
        catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Exception while attempting to validate license", true, ex);
        }
        if (!m_valid) {
            String fail = "License constraints are not met.";
            // The local crash follows the global one on the same path, so this node stops either
            // way.
            if (globalFail) {
                GaldeVo.crashGlobalGaldeVo(fail, false, null);
            }
            GaldeVo.crashLocalGaldeVo(fail);
        }
    }

    /**
     * Validate that the license is valid for the current environment and configuration
     * @return  true if license is valid, false if not valid
     */
    public static boolean validateLicense(LicenseApi licenseApi,
                                          int numberOfNodes,
                                          int sitesPerHost,
                                          DrRoleType replicationRole,
                                          StartAction startAction,
                                          String licensingContact)
    {
        if (licenseApi == null) {
            logError("No license API loaded; License is not valid.");
            return false;
        }
        // SimpleDateFormat is not thread-safe, so each call builds its own instance.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        // Formatted before the expiration check so that the expiry message can show the date.
        String expiresStr = sdf.format(licenseApi.expires().getTime());
        String remedy = String.format("Please contact the database vendor at %s", licensingContact);

        if (isExpired(licenseApi)) {
            final String viol = "Database software %slicense expired on %s. %s.";
            String trial = licenseApi.isTrial() ? "trial " : "";
            logError(viol, trial, expiresStr, remedy);
            return false;
        }
        if (!thisVersionAllowed(licenseApi)) {
            String viol = "Database version %s is not permitted under the current license. %s.";

            logError(viol, GaldeVo.instance().getVersionString(), remedy);
            return false;
        }

        // "join" covers every start action whose doesJoin() is true; everything else reads as
        // "start".
        String action = startAction.doesJoin() ? "join" : "start";
        if (licenseApi.useCoreLimit()) {
            // Core licensing counts execution sites, not physical cores. Example: 4 hosts x 6
            // sites per host = 24, which is refused under a 20-core license.
            int numberOfSites = numberOfNodes * sitesPerHost;
            if (numberOfSites > licenseApi.maxCorecount()) {
                final String viol = "Attempting to %s using too many cores (%d, as %d hosts x %d sites per host). " +
                                    "Current license only supports %d cores. %s.";
                logError(viol, action, numberOfSites, numberOfNodes, sitesPerHost, licenseApi.maxCorecount(), remedy);
                return false;
            }
        }
        else if (numberOfNodes > licenseApi.maxHostcount()) {
            final String viol = "Attempting to %s with too many host nodes (%d). Current license only supports %d hosts. %s.";
            logError(viol, action, numberOfNodes, licenseApi.maxHostcount(), remedy);
            return false;
        }
        // check license features
        if (!licenseApi.isFeatureAllowed("DR")) {
            // Without the DR feature any replication role other than NONE is refused, whether or
            // not Active(N) is present.
            if (replicationRole != DrRoleType.NONE) {
                final String viol = "License does not allow use of DR replication. %s.";
                logError(viol, remedy);
                return false;
            }
        }
        else if (   !licenseApi.isFeatureAllowed("Active(N)")
                 && replicationRole == DrRoleType.XDCR) {
            // Active(N) is consulted only when DR is licensed, and it is needed only for the XDCR
            // role.
            final String viol = "License does not allow use of XDCR replication. %s.";
            logError(viol, remedy);
            return false;
        }

        String trialStr = licenseApi.isTrial() ? "trial " : "";
        String limit = licenseApi.useCoreLimit() ? formatLimit(licenseApi.maxCorecount(), "cores")
                                                 : formatLimit(licenseApi.maxHostcount(), "nodes");
        int minsLeft = remainingMinutes(licenseApi.expires());
        // Within 30 days of expiry the start message adds the remaining time.
        if (minsLeft < EXPIRATION_THRESHOLD) {
            consoleInfo("Starting database server with %slicense for %s; license expires on %s (%s remaining).",
                        trialStr, limit, expiresStr, minutesToString(minsLeft));
        }
        else {
            consoleInfo("Starting database server with %slicense for %s; license expires on %s.",
                        trialStr, limit, expiresStr);
        }
        return true;
    }

    private static String formatLimit(int value, String what) {
        // Integer.MAX_VALUE is the license's encoding of "no limit".
        if (value == Integer.MAX_VALUE) {
            return String.format("unlimited %s", what);
        }
        return String.format("%d %s", value, what);
    }

    /**
     * Compute the number of minutes remaining until the end of the expiration day
     * @param exp   expiration date of the license
     * @return  minutes remaining, zero or negative if already expired
     */
    private static int remainingMinutes(Calendar exp) {
        // The license is valid through the entire day of the displayed expiration,
        // so measure up to the last second of that day
        GregorianCalendar now = new GregorianCalendar(GaldeVo.REAL_DEFAULT_TIMEZONE);
        GregorianCalendar end = new GregorianCalendar(GaldeVo.REAL_DEFAULT_TIMEZONE);
        // Only the year, month and day are taken from exp, read in exp's own calendar. The end
        // moment is then rebuilt at 23:59:59.000 in GaldeVo.REAL_DEFAULT_TIMEZONE, so the whole
        // displayed day counts as licensed in that zone.
        end.set(exp.get(Calendar.YEAR), exp.get(Calendar.MONTH), exp.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        end.set(Calendar.MILLISECOND, 0);
        // Integer division truncates, so any part of a minute still left counts as zero. With 59
        // seconds left before 23:59:59 on the expiration day, this gives 0 and isExpired already
        // reports the license as expired.
        long minsLeft = (end.getTime().getTime() - now.getTime().getTime()) / 60000;
        // Clamps the long result into int range so the cast cannot wrap. A far-future expiration
        // gives Integer.MAX_VALUE, and a very old one gives Integer.MIN_VALUE.
        return (int)Math.min(Math.max(minsLeft, Integer.MIN_VALUE), Integer.MAX_VALUE);
    }

    private static boolean isExpired(LicenseApi licenseApi) {
        // Zero counts as expired as well as negative values. Checks at init, at start and at
        // license update all go through here, so they share this boundary.
        return remainingMinutes(licenseApi.expires()) <= 0;
    }

    private static String minutesToString(int minsLeft) {
        // Zero or negative values, for a license that has already expired, also land in this
        // branch and are printed as minutes.
        if (minsLeft <= 60) {
            return String.format("%d minute%s", minsLeft, minsLeft == 1 ? "" : "s");
        }
        // Rounds to the nearest hour. 61 to 89 minutes give 1 hour, and 90 minutes gives 2 hours.
        // Exactly 60 minutes stays in the minutes branch above.
        int hrsLeft = (minsLeft + 30)/60;  // round to nearest hour
        if (hrsLeft <= 24) {
            return String.format("%d hour%s", hrsLeft, hrsLeft == 1 ? "" : "s");
        }
        // Rounds to the nearest day. 25 to 35 hours give 1 day, and 36 hours gives 2 days. Zero
        // and negative minute counts never get here; they are printed by the minutes branch.
        int daysLeft = (hrsLeft + 12)/24; // round to nearest day
        return String.format("%d day%s", daysLeft, daysLeft == 1 ? "" : "s");
    }

    /**
     * Check if the current running GaldeVo version is allowed under the current license.
     * @return true if it is allowed, false if not allowed
     */
    private static boolean thisVersionAllowed(LicenseApi licenseApi) {
        boolean allowed = true;
        List<VersionRange> allowedVersions = licenseApi.getAllowedVersions();
        if (allowedVersions != null && !allowedVersions.isEmpty()) {
            allowed = VersionValidation.inSomeRange(GaldeVo.instance().getVersionString(), allowedVersions);
        }
        return allowed;
    }

    /**
     * Store the license file in zookeeper and compare it against the master copy.
     * If they do not match and the mismatch cannot be handled, crash this node.
     * @param zk
     */
    @Override
    public void checkLicenseConsistency(ZooKeeper zk) {
        try {
            String vdbroot = m_config.m_galdevoRoot.getPath();
            File destF = new File(vdbroot, LICENSE_FILE_NAME);
            String destPath = destF.getAbsolutePath();

            if (!destF.exists()) {
                GaldeVo.crashLocalGaldeVo("Couldn't locate license file at " + destPath);
            }
            // get the bytes from the file for comparrison with some other copy
            byte[] licenseBytes = CoreUtils.urlToBytes(destPath);
            // The staged file, not the one given on the command line, is what gets compared across
            // nodes.
            try {
                // The first node to create the persistent /db/license node defines the cluster's
                // copy. Every later node lands in NodeExistsException and compares against that
                // copy.
                zk.create("/db/license", licenseBytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                byte[] zkLicenseBytes = zk.getData("/db/license", null, null);
                // The comparison is raw bytes of the staged file. Licenses that differ only in
                // whitespace or line endings still count as inconsistent.
                if (!Arrays.equals(zkLicenseBytes, licenseBytes)) {
                    // A mismatch is tolerated only when handleInconsistentLicenses adopts the
                    // cluster copy, which it does only for joining nodes. Any other node with a
                    // differing file stops here.
                    if (!handleInconsistentLicenses(zkLicenseBytes, licenseBytes))
                        GaldeVo.crashLocalGaldeVo("Due to inconsistent license files, this node cannot start. " +
                                "Please make sure license files are the same on all nodes. " +
                                "Use 'start --license' to update nodes that have the wrong license.");
                }
            }
        }
        catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Exception while checking license consistency via ZooKeeper", true, ex);
        }
    }

    private boolean handleInconsistentLicenses(byte[] remote, byte[] local) {
        boolean handled = false;
        // prevent the node from joining on wrong license
        if (m_config.m_startAction.doesJoin()) {
            // Only joining nodes adopt the cluster's license. They overwrite their own staged copy
            // with it.
            String blurb1 = "Detected inconsistent license file in current node on joining running cluster. ";
            String blurb2 = "Ignoring license specified on command line. ";
            String blurb3 = "Using license from cluster. ";
            // The "ignoring command line" sentence applies only when the local license came from
            // --license.
            if (!m_pathFromConfig) {
                blurb2 = "";
            }
            logWarning("%s%s%s", blurb1, blurb2, blurb3);
            handled = forceLicenseUpdate(remote);
        }
        return handled;
    }

    /**
     * Update this node's copy of the license with the one that was found in ZK
     * @param license   license data from ZK
     * @return true if it was updated, false if license was bad
     */
    private boolean forceLicenseUpdate(byte[] license) {
        boolean handled = false;
        String vdbroot = m_config.m_galdevoRoot.getPath();
        File tmpFile = new File(vdbroot, ".tmpLicense");
        File destFile = new File(vdbroot, LICENSE_FILE_NAME);

        try {
            // The cluster bytes go to a temporary file first, so an unloadable copy is rejected
            // before the staged license.xml is touched.
            Files.write(license, tmpFile);
            LicenseApi api = createLicenseApiImpl(tmpFile.getPath(), true);
            if (api == null) {
                throw new RuntimeException("Invalid license");
            }
            if (!tmpFile.renameTo(destFile)) {
                throw new IOException("Cannot rename " + tmpFile);
            }
            // The active license changes only after the file on disk has been replaced. Memory and
            // disk therefore stay in step when the rename fails.
            m_licenseApi = api;
            handled = true;
            logLicensingInfo("Updated license information");
        }
        catch (Exception ex) {
            logError("Failed to update local license from cluster version: " + ex.getMessage());
        }
        return handled;
    }

    @Override
    public boolean outputLicense(GaldeVo.Configuration config) {
        // This may run before readLicenseFile, in which case the passed configuration is adopted.
        // An existing one is kept otherwise.
        if (m_config == null) {
            m_config = config;
        }
        File licFH = new File(m_config.m_pathToLicense);
        if (!licFH.isFile() || !licFH.canRead()) {
            consoleError("Failed to get license %s", licFH.getAbsolutePath());
            return false;
        }

        // An output name of "-" sends the license to standard output instead of a file.
        if (m_config.m_getOutput.equals("-")) {
            return copyToStdout(licFH);
        }
        else {
            return copyToFile(licFH, new File(m_config.m_getOutput), m_config.m_forceGetCreate);
        }
    }

    /**
     * Copy the file specified to a different file.
     * @param source
     * @param target
     * @param force   true to override old existing file
     * @return   true if success, false for failure, an error message is currently being sent to consoleLog
     */
    private static boolean copyToFile(File source, File target, boolean force)
    {
        // An existing target is replaced only when force is set.
        if (target.exists() && !force) {
            consoleError("Failed to save license, file already exists: %s", target);
            return false;
        }

        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(target)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop. It returns 0 only for a
            // zero-length buffer, which never occurs here.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
        catch (IOException ex) {
            consoleError("Failed to copy license to %s: %s", target, ex.getMessage());
            return false;
        }
        consoleInfo("License saved as %s", target);
        return true;
    }

    /**
     * Copy the file specified to standard output
     * @param source  input file to copy
     * @return   true if success, false for failure, an error message is currently being sent to consoleLog
     */
    private static boolean copyToStdout(File source)
    {
        try (InputStream is = new FileInputStream(source)) {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                System.out.write(buffer, 0, length);
            }
        }
        catch (IOException ex) {
            consoleError("Failed to copy license to standard output: %s", ex.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public String prepareLicenseUpdate(String newLicFile) {
        try {
            logInfo("Preparing license update");
            // Checked separately so the caller gets a specific "no such file" message rather than
            // the generic invalid-license one.
            if (!(new File(newLicFile)).exists()) {
                String err = "Cannot update license, no such file";
                logError(err);
                return err;
            }
            LicenseApi newLic = createLicenseApiImpl(newLicFile, true);
            if (newLic == null) {
                String err = "Cannot update license, new license is not valid";
                logError(err);
                return err;
            }
            if (isExpired(newLic)) {
                String err = "Cannot update license, new license has already expired";
                logError(err);
                return err;
            }
            if (!thisVersionAllowed(newLic)) {
                String err = String.format("Cannot update license, database version %s is not permitted " +
                                           "under the new license", GaldeVo.instance().getVersionString());
                logError(err);
                return err;
            }

            // License appears valid and usable, see if it violates allowed changes
            LicenseApi oldLic = m_licenseApi;
            // Every check below logs and collects its own message, so the log lists every
            // violation, while the caller receives only the first. oldLic is the license currently
            // active on this node.
            List<String> errors = new ArrayList<>();
            // Do not allow changing from a full license to a trial license
            disallowAdd(errors, newLic.isTrial(), oldLic.isTrial(), "trial license");
            // Other license checks are vs how things run now
            disallowAddRemove(errors, newLic.isFeatureAllowed("DR"), oldLic.isFeatureAllowed("DR"),
                              "database replication");
            // Any change to XDCR entitlement, in either direction, is refused even when XDCR is
            // not in use.
            disallowAddRemove(errors, newLic.isFeatureAllowed("Active(N)"),
                                      oldLic.isFeatureAllowed("Active(N)"),
                              "cross-datacenter replication");

            disallowAddRemove(errors, newLic.isFeatureAllowed("ARM"),
                              oldLic.isFeatureAllowed("ARM"),
                              "ARM processor support");
            // In-service upgrade may be gained by an update but not given up.
            disallowRemove(errors, newLic.isFeatureAllowed("In-Service Upgrade"),
                           oldLic.isFeatureAllowed("In-Service Upgrade"),
                           "in-service upgrade");

            // Limits are checked against the current cluster size, not against any planned growth.
            int clusterSize = ((RealGaldeVo)GaldeVo.instance()).getHostCount();
            // The same product as the startup core check. For example, 3 hosts x 8 sites per host
            // = 24 sites.
            int siteCount = clusterSize * m_config.m_sitesperhost;
            if (newLic.useCoreLimit() == oldLic.useCoreLimit()) {
                if (newLic.useCoreLimit()) {
                    checkLimit(errors, newLic.maxCorecount(), oldLic.maxCorecount(), siteCount, "max cores", "site count");
                }
                else {
                    checkLimit(errors, newLic.maxHostcount(), oldLic.maxHostcount(), clusterSize, "max hosts", "cluster size");
                }
            }
            else if (newLic.useCoreLimit()) {
                checkNewLimit(errors, newLic.maxCorecount(), siteCount, "max cores", "site count");

            }
            else {
                checkNewLimit(errors, newLic.maxHostcount(), clusterSize, "max hosts", "cluster size");
            }

            // we only return the first error
            return errors.isEmpty() ? null : errors.get(0);
        }
        catch (Exception ex) {
            hostLog.warnFmt(ex, "Exception preparing license update");
            return "Unexpected error preparing license update (see logs)";
        }
    }

    private final static String featureChange = "%s %s is not allowed.";

    private void disallowAddRemove(List<String> err, boolean newVal, boolean oldVal, String what) {
        // XOR is true on any change in either direction, so both gaining and losing the feature
        // are refused. The message verb follows the direction.
        if (newVal ^ oldVal) {
            String action = newVal ? "Adding" : "Removing";
            String msg = String.format(featureChange, action, what);
            logWarning("License update: %s", msg);
            err.add(msg);
        }
    }
    private void disallowAdd(List<String> err, boolean newVal, boolean oldVal, String what) {
        // Passes only when the feature is newly gained. The delegate then always reports "Adding",
        // and losing the feature is allowed.
        if (newVal & !oldVal) {
             disallowAddRemove(err, newVal, oldVal, what);
        }
    }

    private void disallowRemove(List<String> err, boolean newVal, boolean oldVal, String what) {
        // Passes only when the feature is being lost. The delegate then always reports "Removing",
        // and gaining the feature is allowed.
        if (oldVal & !newVal) {
             disallowAddRemove(err, newVal, oldVal, what);
        }
    }

    private final static String limitChange = "Reducing %s to %d with current %s %d is not allowed.";

    private void checkLimit(List<String> err, int newLim, int oldLim, int currUse,
                            String whatLim, String whatUse)
    {
        // A lower limit is refused only when it is both below the old limit and below current use.
        // Raising the limit, or lowering it while it still covers current use, is accepted.
        // Example: old 8, current 6, new 4 is refused; new 6 is accepted.
        if (newLim < oldLim && newLim < currUse) {
            String msg = String.format(limitChange, whatLim, newLim, whatUse, currUse);
            logWarning("License update: %s", msg);
            err.add(msg);
        }
    }

    private final static String limitTypeChange = "Changing to %s of %d with current %s %d is not allowed.";

    private void checkNewLimit(List<String> err, int newLim, int currUse, String whatLim, String whatUse) {
        // When the license switches between host and core limits, the old limit is not comparable.
        // Only the new limit is checked against current use, so 3 hosts x 8 sites = 24 refuses a
        // new core limit of 20.
        if (newLim < currUse) {
            String msg = String.format(limitTypeChange, whatLim, newLim, whatUse, currUse);
            logWarning("License update: %s", msg);
            err.add(msg);
        }
    }

    @Override
    public String applyLicenseUpdate(String newLicFile)
    {
        try {
            logInfo("Applying license update");
            // This method checks only that the new file exists and loads. Expiration, version and
            // allowed-change checks are in prepareLicenseUpdate.
            File update = new File(newLicFile);
            if (!update.exists()) {
                String err = "Cannot apply updated license, no such file";
                logError(err);
                return err;
            }
            LicenseApi newLic = createLicenseApiImpl(newLicFile, true);
            if (newLic == null) {
                String err = "Cannot apply updated license, new license is not valid";
                logError(err);
                return err;
            }

            boolean renameComplete = false;
            File target = new File(m_config.m_galdevoRoot, LICENSE_FILE_NAME);
            // With no staged license the new file is renamed straight into place, and no backup is
            // made.
            if (target.exists()) {
                // move the existing license out of the way, so we can replace it
                File backup = new File(target.getPath() + ".backup");
                // in case a previous .backup is still around, remove it
                backup.delete();

                // The current license is moved aside before the update is renamed into place, so
                // that it can be restored if that second rename fails.
                if (target.renameTo(backup)) {
                    // renameTo moves the file, so newLicFile no longer exists at its given path
                    // after a successful update.
                    if (update.renameTo(target)) {
                        renameComplete = true;
                        logInfo("License file '%s' replaced with updated license", target);
                        // now that replacement has succeeded, discard the backup
                        if (!backup.delete()) {
                            logWarning("Failed to remove previous version of license file after " +
                                       "successful update; that license is now '%s'",
                                       backup);
                        }
                    }
                    else {
                        // The backup is renamed back into place so the node keeps a staged license
                        // after a failed update.
                        logError("Renaming updated license '%s' to '%s' failed", update, target);
                        // attempt to move the original back
                        if (backup.renameTo(target)) {
                            logInfo("License file '%s' reverted to previous license after failed update", target);
                        }
                        else {
                            logError("Failed to revert to previous version of license file after " +
                                     "failed update; previous license is now '%s'",
                                     backup);
                        }
                    }
                }
                else {
                    logError("Renaming current license '%s' to '%s' failed", target, backup);
                }
            }
            else {
                // no old licensefile, so simply install the new one
                if (update.renameTo(target)) {
                    renameComplete = true;
                    logInfo("License file '%s' saved with updated license", target);
                }
                else {
                    logError("Renaming updated license '%s' to '%s' failed", update, target);
                }
            }

            // File operations that fail leave m_licenseApi unchanged. The active license is never
            // newer than the file on disk.
            if (!renameComplete) {
                return "Cannot apply updated license, file operations failed (see log)";
            }

            // Now that all had gone well, newLic is the active license
            m_licenseApi = newLic;
            // Reached only after the renamed file is in place.
            consoleInfo("License has been updated");
            logLicensingInfo("Updated license information");
        }
        catch (Exception ex) {
            hostLog.warnFmt(ex, "Exception applying license update");
            return "Unexpected error applying license update (see logs)";
        }

        return null;
    }

    @Override
    public void logLicensingInfo() {
        logLicensingInfo("License information");
    }

    private void logLicensingInfo(String caption) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
            logInfo("%s: %s license, issued by %s to %s on %s",
                    caption, getOrDefaultLicenseName(),
                    m_licenseApi.getIssuerCompany(), getOrDefaultLicensee(), sdf.format(m_licenseApi.issued().getTime()));
            logInfo("License key: %s", censorSignature(m_licenseApi.getSignature()));
            logInfo("License expires: %s%s", sdf.format(m_licenseApi.expires().getTime()), countdownStr(m_licenseApi));
            if (m_licenseApi.useCoreLimit()) {
                logInfo("License constraints: %s cores", limitStr(m_licenseApi.maxCorecount()));
            }
            else {
                logInfo("License constraints: %s hosts", limitStr(m_licenseApi.maxHostcount()));
            }
            List<String> feats = new ArrayList<>();
            for (Map.Entry<String, String> ent : m_licenseApi.licenseFeatures().entrySet()) {
                feats.add(String.format("%s=\"%s\"", ent.getKey(), ent.getValue()));
            }
            if (!feats.isEmpty()) {
                logInfo("Licensed features: %s", feats);
            }
            String allowedVersions = VersionRange.listToString(m_licenseApi.getAllowedVersions());
            // listToString can return null, and the line is then omitted.
            if (allowedVersions != null) {
                logInfo("Licensed versions: %s", allowedVersions);
            }
        }
        catch (Exception ex) {
            logWarning("Exception while logging license information: %s", ex.getMessage());
        }
    }

    private static String countdownStr(LicenseApi licenseApi) {
        String str = "";
        int minsLeft = remainingMinutes(licenseApi.expires());
        // Trial licenses always show the countdown, not just within the 30-day threshold.
        if (minsLeft < EXPIRATION_THRESHOLD || licenseApi.isTrial()) {
            str = String.format(" (%s remaining)", minutesToString(minsLeft));
        }
        return str;
    }

    private static String limitStr(int n) {
        return n == Integer.MAX_VALUE ? "unlimited" : String.valueOf(n);
    }

    @Override
    public String getLicenseSummary() {
        // Any failure yields an empty string rather than partial JSON.
        String info = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d, yyyy");
            JSONObject jo = new JSONObject();
            jo.put("type", m_licenseApi.getLicenseType());
            jo.put("trial", m_licenseApi.isTrial());
            jo.put("expiration", sdf.format(m_licenseApi.expires().getTime()));
            info = jo.toString();
        }
        catch (Exception ex) {
            logWarning("Exception while summarizing license information: %s", ex.getMessage());
        }
        return info;
    }

    @Override
    public void populateLicenseInfo(VoltTable results) {
        try {
            results.addRow("PERMIT_VERSION", Integer.toString(m_licenseApi.getVersion()));
            addNotNull(results, "TYPE", m_licenseApi.getLicenseType());
            addNotNull(results, "ISSUER_COMPANY", m_licenseApi.getIssuerCompany());
            addNotNull(results, "ISSUER_EMAIL", m_licenseApi.getIssuerEmail());
            addNotNull(results, "ISSUER_URL", m_licenseApi.getIssuerUrl());
            addNotNull(results, "ISSUER_PHONE", m_licenseApi.getIssuerPhone());
            addNotNull(results, "ISSUE_DATE", m_licenseApi.issued());
            addNotNull(results, "LICENSEE", m_licenseApi.licensee());
            addNotNull(results, "EXPIRATION", m_licenseApi.expires());
            if (m_licenseApi.useCoreLimit()) {
                results.addRow("CORECOUNT_MAX", Integer.toString(m_licenseApi.maxCorecount()));
            }
            else {
                results.addRow("HOSTCOUNT_MAX", Integer.toString(m_licenseApi.maxHostcount()));
            }
            // Reported as a row even when false, unlike the optional rows written through
            // addNotNull.
            results.addRow("FEATURES_TRIAL", Boolean.toString(m_licenseApi.isTrial()));
            for (Map.Entry<String, String> ent : m_licenseApi.licenseFeatures().entrySet()) {
                // Feature names are normalized into FEATURES_ row names. Each value is copied as
                // it stands in the license.
                results.addRow(mapFeatureName(ent.getKey()), ent.getValue());
            }
            String allowedVersions = VersionRange.listToString(m_licenseApi.getAllowedVersions());
            if (allowedVersions != null) {
                results.addRow("VERSIONS", allowedVersions);
            }
            addNotNull(results, "NOTE", m_licenseApi.note());
            addNotNull(results, "SIGNATURE", censorSignature(m_licenseApi.getSignature()));
        }
        catch (Exception ex) {
            logWarning("Exception while populating license information: %s", ex.getMessage());
        }
    }

    /**
     * Absent optional fields are left out rather than added as empty rows.
     */
    private void addNotNull(VoltTable results, String name, String value) {
        if (value != null) {
            results.addRow(name, value);
        }
    }

    /**
     * Dates are rendered like "EEE MMM d, yyyy", in the same form as getLicenseSummary's
     * expiration.
     */
    private void addNotNull(VoltTable results, String name, Calendar value) {
        if (value != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d, yyyy");
            results.addRow(name, sdf.format(value.getTime()));
        }
    }

    private String mapFeatureName(String name) {
        // make uppercase; replace runs of any non-word characters with single underscores; trim leading,trailing
        String mappedName = name.toUpperCase().replaceAll("\\W+","_").replaceAll("^_*|_*$","");
        return "FEATURES_" + mappedName;
    }

    private static String censorSignature(String sig) {
        String out = null;
        if (sig != null) {
            // generated signatures may contain newline characters; strip for simplicity
            sig = sig.replaceAll("\\s+", "");
            int len = sig.length();
            // A whitespace-free signature of 32 characters or fewer yields null. addNotNull then
            // omits the SIGNATURE row, and the log line shows "null". A 40-character signature
            // becomes 16 + "..." + 16 = 35 characters.
            if (len > 32) {
                // strip all but first and last 16 characters
                out = sig.substring(0,16) + "..." + sig.substring(len-16, len);
            }
        }
        return out;
    }

    @Override
    public String getLicenseType() {
        return m_licenseApi.getLicenseType();
    }

    @Override
    public boolean isTrialLicense() {
        return m_licenseApi.isTrial();
    }

    @Override
    public String getLicensee() {
        return m_licenseApi.licensee();
    }

    @Override
    public boolean useCoreLimit() {
        return m_licenseApi.useCoreLimit();
    }

    @Override
    public int getHostOrCoreLimit() {
        // Returns whichever limit the license enforces. Callers must consult useCoreLimit to know
        // which one it is.
        if (m_licenseApi.useCoreLimit()) {
            return m_licenseApi.maxCorecount();
        }
        return m_licenseApi.maxHostcount();
    }

    @Override
    public Instant getLicenseExpirationDate() {
        Calendar expires = m_licenseApi.expires();
        // A license without an expiration gives null rather than an exception here.
        if (expires != null) {
            return expires.toInstant();
        }
        return null;
    }

    @Override
    public String getLicenseHash() {
        return censorSignature(m_licenseApi.getSignature());
    }

    @Override
    public boolean isFeatureAllowed(Feature feature) {
        // A Feature absent from featureMap is reported as not allowed, with a warning.
        String name = featureMap.get(feature);
        if (name != null) {
            return m_licenseApi.isFeatureAllowed(name);
        }
        logWarning("isFeatureAllowed called with unknown feature name '%s'", feature);
        return false;
    }

    // map the exposed features to the corresponding feature strings in the license used by the LicenseApi
    private static final EnumMap<Feature, String> featureMap = new EnumMap<>(Feature.class);
    static {
        // These strings must match the feature names tested directly elsewhere in this class
        // ("DR", "Active(N)", "ARM", "In-Service Upgrade"). Otherwise the enum lookup and the
        // direct checks would disagree.
        featureMap.put(Feature.DR, "DR");
        featureMap.put(Feature.XDCR, "Active(N)");
        featureMap.put(Feature.ARM_CPU, "ARM");
        featureMap.put(Feature.IN_SVC_UPGRADE, "In-Service Upgrade");
    }

    /*
     * Logging utilities to ensure appropriate loggers are used
     */
    private static void logError(String str, Object...args) {
        hostLog.errorFmt(str, args);
    }

    private static void logWarning(String str, Object... args) {
        hostLog.warnFmt(str, args);
    }

    private static void logInfo(String str, Object...args) {
        hostLog.infoFmt(str, args);
    }

    private static void consoleError(String str, Object...args) {
        consoleLog.errorFmt(str, args);
    }

    private static void consoleWarning(String str, Object...args) {
        consoleLog.warnFmt(str, args);
    }

    private static void consoleInfo(String str, Object...args) {
        consoleLog.infoFmt(str, args);
    }
}
