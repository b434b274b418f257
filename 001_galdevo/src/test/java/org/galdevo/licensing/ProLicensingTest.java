/*
 * Checks ProLicensing.validateLicense against licenses written as XML to temporary files.
 * writeLicense builds each file from the given parts, and load parses the file with the signature
 * check off and places the result in a new LicenseApi's private field by reflection. validate then
 * asks whether a START is allowed with a given host count, sites per host and DR role. Each
 * assertion varies one rule: the host or core limit, the DR and Active(N) features, the expiration
 * or the version range.
 */
package org.galdevo.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.license.LicenseApi;
import org.galdevo.license.LicensingRuntime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the start applies to a loaded license. No license here passes the signature check, so
 * each is loaded with the check off and handed to the LicenseApi the start would hold.
 */
public class ProLicensingTest {

    @TempDir
    Path m_dir;

    /** A version 4 license, unsigned, with the given limit, allow elements, expiration and version ranges. */
    public static File writeLicense(Path dir, String limit, String allow, String expiration, String ranges)
            throws Exception {
        // Each call makes a new file in the directory, so several licenses can exist side by side.
        File f = Files.createTempFile(dir, "license", ".xml").toFile();
        Files.writeString(f.toPath(),
                "<license><permit version=\"4\"><type>Enterprise Edition</type>" +
                "<issuer><company>GaldeVo</company><email>sales@galdevo.org</email><url>galdevo.org</url></issuer>" +
                "<issuedate>2026-01-01</issuedate><licensee>Tester</licensee><expiration>" + expiration + "</expiration>" +
                limit + "<features trial=\"false\">" + allow + "</features>" +
                (ranges.isEmpty() ? "" : "<versions>" + ranges + "</versions>") +
                "</permit><signature>3006020101020101</signature></license>");
        return f;
    }

    private LicenseApi load(String limit, String allow, String expiration, String ranges) throws Exception {
        LicenseApi api = new LicenseApi();
        // The field is looked up by name, so a rename in LicenseApi makes this helper throw
        // NoSuchFieldException.
        Field license = LicenseApi.class.getDeclaredField("license");
        license.setAccessible(true);
        license.set(api, LicensingRuntime.loadLicense(writeLicense(m_dir, limit, allow, expiration, ranges), false));
        return api;
    }

    private static boolean validate(LicenseApi api, int hosts, int sitesPerHost, DrRoleType role) {
        // Every call validates a START with the same contact string that writeLicense puts in the
        // issuer.
        return ProLicensing.validateLicense(api, hosts, sitesPerHost, role, StartAction.START, "sales@galdevo.org");
    }

    @Test
    public void startRules() throws Exception {
        // A host instance is installed before any validation.
        GaldeVo.setInstanceForTest(new RealGaldeVo(0));
        String dr = "<allow name=\"DR\">true</allow>";
        String future = "2099-12-31";
        LicenseApi hosts = load("<hostcount max=\"3\"/>", dr, future, "<range min=\"1.0\" max=\"1.9\"/>");
        // Three hosts meet a limit of 3, and four hosts exceed it.
        assertTrue(validate(hosts, 3, 8, DrRoleType.MASTER));
        assertFalse(validate(hosts, 4, 8, DrRoleType.NONE), "host limit");
        // An XDCR role is refused with DR alone and is allowed once Active(N) is also true.
        assertFalse(validate(hosts, 3, 8, DrRoleType.XDCR), "XDCR needs Active(N)");
        assertTrue(validate(load("<hostcount max=\"3\"/>", dr + "<allow name=\"Active(N)\">true</allow>", future, ""),
                            3, 8, DrRoleType.XDCR));
        // With no allow elements, even a replica role is refused.
        assertFalse(validate(load("<hostcount max=\"3\"/>", "", future, ""), 1, 8, DrRoleType.REPLICA), "DR feature");

        // An expiration one day before today counts as expired.
        String yesterday = LocalDate.now().minusDays(1).toString();
        assertFalse(validate(load("<hostcount max=\"3\"/>", dr, yesterday, ""), 1, 8, DrRoleType.NONE), "expired");
        // The running version falls outside a range that starts at 2.0.
        assertFalse(validate(load("<hostcount max=\"3\"/>", dr, future, "<range min=\"2.0\"/>"), 1, 8, DrRoleType.NONE),
                    "version range");

        // cores are counted as hosts x sites per host
        LicenseApi cores = load("<corecount max=\"20\"/>", dr, future, "");
        // 2 × 10 = 20 cores meets the limit of 20, while 3 × 7 = 21 exceeds it.
        assertTrue(validate(cores, 2, 10, DrRoleType.NONE));
        assertFalse(validate(cores, 3, 7, DrRoleType.NONE), "core limit");
        // With an unlimited host count, 500 hosts pass; the role is NONE, so no DR feature is
        // needed.
        assertTrue(validate(load("<hostcount max=\"unlimited\"/>", "", future, ""), 500, 8, DrRoleType.NONE));
    }
}
