/*
 * Tests the license signer both as a command line tool and as a library. The tool writes a key
 * pair to the two files named as its arguments, and with only one argument it prints usage and
 * exits with 1. A signature made with a pair verifies only the exact bytes that were signed.
 * Signing a loaded license's canonical bytes shows that edits to its features or version range
 * change those bytes.
 */
package org.galdevo.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.galdevo.GaldeVoStartTest;
import org.galdevo.licensing.ProLicensingTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SignerTest {

    /**
     * JUnit gives each test a fresh temporary directory for the key and license files.
     */
    @TempDir
    Path m_dir;

    @Test
    public void keyToolWritesAMatchingPair() throws Exception {
        String pub = m_dir.resolve("pub.hex").toString();
        String priv = m_dir.resolve("priv.hex").toString();
        // run returns the tool's output followed by its exit line, as the expected strings show.
        String out = GaldeVoStartTest.run(m_dir, "org.galdevo.license.Signer", pub, priv);
        assertEquals("Created keypair in " + pub + " and " + priv + "\nexit 0", out);

        String pubHex = Files.readString(Path.of(pub));
        // The public key file holds uppercase hexadecimal with a fixed leading prefix; the file's
        // text is the failure message.
        assertTrue(pubHex.matches("3082[0-9A-F]+"), pubHex);
        Signer signer = new Signer();
        KeyPair pair = new KeyPair(signer.readPublicKeyFromFile(pub), signer.readPrivateKeyFromFile(priv));
        byte[] content = "<permit/>".getBytes(StandardCharsets.UTF_8);
        String sig = signer.signContent(pair, content);
        assertTrue(signer.verifyContent(pair.getPublic(), content, sig));
        // The same element written in a different XML form is different bytes, so the signature
        // does not verify.
        assertFalse(signer.verifyContent(pair.getPublic(), "<permit></permit>".getBytes(StandardCharsets.UTF_8), sig));
    }

    /** What a signature covers is the remarshalled permit: a changed feature or version range breaks it. */
    @Test
    public void signatureCoversFeaturesAndVersions() throws Exception {
        Signer signer = new Signer();
        KeyPair pair = signer.createKeyPair();
        // The features set DR to false and the versions run from 1.0 to 1.9; the false argument
        // loads the unsigned file without the signature check.
        Path lic = ProLicensingTest.writeLicense(m_dir, "<hostcount max=\"3\"/>", "<allow name=\"DR\">false</allow>",
                                                 "2099-12-31", "<range min=\"1.0\" max=\"1.9\"/>").toPath();
        String text = Files.readString(lic);
        String sig = signer.signContent(pair, LicensingRuntime.loadLicense(lic.toFile(), false).getCanonicalizedBytes());
        // Only the unedited text is the same reference as text, so only that case expects the
        // signature to verify; setting DR to true or raising the upper version bound to 9.9 must
        // fail it.
        for (String changed : new String[] { text, text.replace(">false<", ">true<"), text.replace("1.9", "9.9") }) {
            Files.writeString(lic, changed);
            byte[] permit = LicensingRuntime.loadLicense(lic.toFile(), false).getCanonicalizedBytes();
            assertEquals(changed == text, signer.verifyContent(pair.getPublic(), permit, sig));
        }
    }

    @Test
    public void keyToolUsage() throws Exception {
        assertEquals("Usage: public-key-file private-key-file\nexit 1",
                     GaldeVoStartTest.run(m_dir, "org.galdevo.license.Signer", "only-one"));
    }
}
