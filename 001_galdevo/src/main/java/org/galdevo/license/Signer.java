/*
 * Creates DSA key pairs, stores each key as uppercase hex text of its encoded bytes, reads such
 * text back into keys, and signs or checks byte content with SHA1withDSA. Saving goes key, then
 * X.509 or PKCS#8 bytes, then hexEncode, then the file; reading reverses this through hexDecode
 * and a DSA KeyFactory. Signatures are also passed around as hex, so signContent output can be fed
 * straight to verifyContent. Every algorithm lookup names the "SUN" provider, so each call fails
 * with NoSuchProviderException where that provider is absent. main only generates a pair and
 * writes the two key files.
 */
package org.galdevo.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

class Signer {

    /**
     * Builds 1024-bit DSA keys, with randomness from a SHA1PRNG generator taken from the same
     * provider.
     */
    KeyPair createKeyPair()
            throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA", "SUN");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        keyGen.initialize(1024, random);
        KeyPair pair = keyGen.generateKeyPair();
        return pair;
    }

    /**
     * The written file holds only the hex digits 0-9 and A-F, converted with the platform default
     * charset, and no line ending.
     */
    void savePublicKeyToFile(PublicKey key, String filename)
            throws IOException {
        String hexenc = encodePublicKey(key);
        FileOutputStream os = new FileOutputStream(filename);
        os.write(hexenc.getBytes());
        os.close();
    }

    /**
     * Same as the String overload, but opens the given File.
     */
    void savePublicKeyToFile(PublicKey key, File file)
            throws IOException {
        String hexenc = encodePublicKey(key);
        FileOutputStream os = new FileOutputStream(file);
        os.write(hexenc.getBytes());
        os.close();
    }

    /**
     * For DSA public keys getEncoded returns X.509 SubjectPublicKeyInfo bytes, which readPublicKey
     * expects after hex decoding.
     */
    private String encodePublicKey(PublicKey key) {
        X509EncodedKeySpec x509spec = new X509EncodedKeySpec(key.getEncoded());
        String hexenc = hexEncode(x509spec.getEncoded());
        return hexenc;
    }

    void savePrivateKeyToFile(PrivateKey key, String filename)
            throws IOException {
        String hexenc = encodePrivateKey(key);
        FileOutputStream os = new FileOutputStream(filename);
        os.write(hexenc.getBytes());
        os.close();
    }

    void savePrivateKeyToFile(PrivateKey key, File file)
            throws IOException {
        String hexenc = encodePrivateKey(key);
        FileOutputStream os = new FileOutputStream(file);
        os.write(hexenc.getBytes());
        os.close();
    }

    /**
     * The PKCS#8 bytes produced here are what readPrivateKey parses back with generatePrivate.
     */
    private String encodePrivateKey(PrivateKey key) {
        PKCS8EncodedKeySpec pkcs8spec =
                new PKCS8EncodedKeySpec(key.getEncoded());
        String hexenc = hexEncode(pkcs8spec.getEncoded());
        return hexenc;
    }

    /**
     * The file must hold only the hex text written by savePublicKeyToFile; one added newline gives
     * an odd length and hexDecode throws.
     */
    PublicKey readPublicKeyFromFile(String filename)
            throws IOException, NoSuchAlgorithmException,
                   InvalidKeySpecException, NoSuchProviderException {
        FileInputStream is = new FileInputStream(filename);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPublicKey(filebytes);
    }

    PublicKey readPublicKeyFromFile(File file)
            throws IOException, NoSuchAlgorithmException,
                   InvalidKeySpecException, NoSuchProviderException {
        FileInputStream is = new FileInputStream(file);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPublicKey(filebytes);
    }

    /**
     * Takes the hex string directly; InvalidKeySpecException comes back when the decoded bytes are
     * not a DSA public key in X.509 form.
     */
    PublicKey readPublicKey(String pubKeyStr)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                   InvalidKeySpecException {
        X509EncodedKeySpec x509Spec =
                new X509EncodedKeySpec(hexDecode(pubKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey pubKey = keyFactory.generatePublic(x509Spec);
        return pubKey;
    }

    /**
     * Turns the raw file bytes into a String with the platform default charset before hex
     * decoding.
     */
    private PublicKey readPublicKey(byte[] filebytes)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                   InvalidKeySpecException {
        X509EncodedKeySpec x509Spec =
                new X509EncodedKeySpec(hexDecode(new String(filebytes)));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey pubKey = keyFactory.generatePublic(x509Spec);
        return pubKey;
    }

    /**
     * Mirrors readPublicKeyFromFile, but the content must be hex of a PKCS#8 private key.
     */
    PrivateKey readPrivateKeyFromFile(String filename)
            throws IOException, NoSuchAlgorithmException,
                   InvalidKeySpecException, NoSuchProviderException {
        FileInputStream is = new FileInputStream(filename);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPrivateKey(filebytes);
    }

    PrivateKey readPrivateKeyFromFile(File file)
            throws IOException, NoSuchAlgorithmException,
                   InvalidKeySpecException, NoSuchProviderException {
        FileInputStream is = new FileInputStream(file);
        byte[] filebytes = new byte[is.available()];
        is.read(filebytes);
        return readPrivateKey(filebytes);
    }

    /**
     * Accepts the same hex text that savePrivateKeyToFile writes.
     */
    PrivateKey readPrivateKey(String privKeyStr)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                   InvalidKeySpecException {
        PKCS8EncodedKeySpec pkcs8spec =
                new PKCS8EncodedKeySpec(hexDecode(privKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
        return privKey;
    }

    private PrivateKey readPrivateKey(byte[] filebytes)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                   InvalidKeySpecException {
        PKCS8EncodedKeySpec pkcs8spec =
                new PKCS8EncodedKeySpec(hexDecode(new String(filebytes)));
        KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8spec);
        return privKey;
    }

    /**
     * Each byte becomes two uppercase digits, high nibble first. Masking with 0xF drops sign
     * extension: byte -1 gives (b >> 4) = -1, masked to 15, so "FF"; byte 10 gives "0A". Null
     * input returns null and an empty array returns "".
     */
    private static String hexEncode(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            char ch1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
            char ch2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
            sb.append(ch1).append(ch2);
        }
        return sb.toString();
    }

    /**
     * Reads the string two characters at a time in base 16, either case; "7F80" gives 127, then
     * 128 cast to byte -128. A null string throws NullPointerException at length(), and an empty
     * string gives an empty array.
     */
    private static byte[] hexDecode(String hexString) {
        String error = "String is not properly hex-encoded: ";
        if (hexString.length() % 2 != 0) {
            throw new RuntimeException(error + "odd length");
        }
        byte[] data = new byte[hexString.length() / 2];
        try {
            for (int i = 0; i < data.length; ++i) {
                int value = Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
                data[i] = (byte) value;
            }
        } catch (IllegalArgumentException ex) {
            throw new RuntimeException(error + ex.getMessage());
        }
        return data;
    }

    /**
     * Only the private half of the pair is used, and the whole content array is signed.
     * NoSuchProviderException is covered by the GeneralSecurityException clause.
     */
    String signContent(KeyPair pair, byte[] content)
            throws NoSuchAlgorithmException, InvalidKeyException,
                   SignatureException, GeneralSecurityException {
        Signature dsa = Signature.getInstance("SHA1withDSA", "SUN");
        dsa.initSign(pair.getPrivate());
        dsa.update(content, 0, content.length);
        byte[] signature = dsa.sign();
        String encodedSignature = hexEncode(signature);
        return encodedSignature;
    }

    // Check that signature is a valid signature of content made with the private key matching key
    boolean verifyContent(PublicKey key, byte[] content, String signature)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                   InvalidKeyException, SignatureException {
        // A signature that is not well-formed hex throws RuntimeException from hexDecode instead
        // of returning false. Bytes that Signature cannot parse raise SignatureException.
        Signature sign = Signature.getInstance("SHA1withDSA", "SUN");
        sign.initVerify(key);
        sign.update(content);
        return sign.verify(hexDecode(signature));
    }

    /**
     * Expects exactly two arguments, the public key path and then the private key path. Exits with
     * 1 on wrong usage and 2 on any failure, and prints the success line only after both files are
     * written.
     */
    public static void main(String... args) {
         /* Generate a DSA key pair and save both keys */
        if (args.length != 2) {
            System.err.println("Usage: public-key-file private-key-file");
            System.exit(1);
        }

        String pubkey = args[0];
        String privkey = args[1];

        try {
            Signer signer = new Signer();
            KeyPair kp = signer.createKeyPair();
            signer.savePublicKeyToFile(kp.getPublic(), pubkey);
            signer.savePrivateKeyToFile(kp.getPrivate(), privkey);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(2);
        }

        System.out.printf("Created keypair in %s and %s\n", pubkey, privkey);
    }
}
