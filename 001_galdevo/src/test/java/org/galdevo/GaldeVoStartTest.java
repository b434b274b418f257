/*
 * Launches the server's main class in a child JVM, the way a user starts it, and checks its merged
 * output and exit code when a start is refused: no license found, an unsigned license, and a
 * license that fails schema validation. In each case the run must end with "Exiting." and exit
 * code 127. run appends "exit N" to the output, so one string carries both.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.galdevo.licensing.ProLicensingTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as a user runs it: a separate process, its exit code and what it logs. */
public class GaldeVoStartTest {

    @TempDir
    Path m_dir;

    /** Output (stdout and stderr) of a run, then its exit code on the last line. */
    public static String run(Path dir, String mainClass, String... args) throws Exception {
        // The child uses the test JVM's Java home and class path; user.home points at the temp
        // directory, which is why the first test expects license.xml under it in the message.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so messages from either stream end up in one string.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child still running after 60 seconds fails the test here, before exitValue is called.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out + "exit " + p.exitValue();
    }

    @Test
    public void initWithoutLicenseExits127() throws Exception {
        String out = run(m_dir, "org.galdevo.GaldeVo", "init", "--dir", m_dir.resolve("db").toString());
        assertTrue(out.contains("Unable to locate valid license file in default directories:"), out);
        assertTrue(out.contains(m_dir.resolve("license.xml").toString()), out);
        assertTrue(out.contains("please contact " + GaldeVo.LICENSING_CONTACT + " to request a license."), out);
        assertTrue(out.endsWith("Exiting." + System.lineSeparator() + "exit 127"), out);
    }

    @Test
    public void startWithUnsignedLicenseIsRefused() throws Exception {
        File lic = ProLicensingTest.writeLicense(m_dir, "<hostcount max=\"unlimited\"/>", "", "2099-12-31", "");
        String out = run(m_dir, "org.galdevo.GaldeVo", "start", "--dir", m_dir.resolve("db").toString(),
                         "--license", lic.getPath());
        assertTrue(out.contains("Invalid license signature; license may have been tampered with"), out);
        assertTrue(out.endsWith("Exiting." + System.lineSeparator() + "exit 127"), out);
        // The refusal must come before any component starts.
        assertTrue(!out.contains("Starting components"), out);
    }

    @Test
    public void malformedLicenseIsRefusedBySchema() throws Exception {
        File lic = ProLicensingTest.writeLicense(m_dir, "<hostcount max=\"3\"/><bogus/>", "", "2099-12-31", "");
        Files.createDirectories(m_dir.resolve("db"));
        // The license is placed in the database directory, so this start finds it without a
        // --license option.
        Files.copy(lic.toPath(), m_dir.resolve("db").resolve("license.xml"));
        String out = run(m_dir, "org.galdevo.GaldeVo", "start", "--dir", m_dir.resolve("db").toString());
        assertTrue(out.contains("XML error: cvc-complex-type.2.4.a: Invalid content was found starting with element 'bogus'"), out);
        // Only the tail from the last "exit " is compared, so the exact code is checked.
        assertEquals("exit 127", out.substring(out.lastIndexOf("exit ")));
    }
}
