/* Stands in for the server core: client connection helpers. */
package org.galdevo.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConnectionUtil {

    /** The SHA-256 hash of the password, as a client sends it. */
    public static byte[] getHashedPassword(String password) {
        return getHashedPassword(ClientAuthScheme.HASH_SHA256, password);
    }

    public static byte[] getHashedPassword(ClientAuthScheme scheme, String password) {
        if (password == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance(ClientAuthScheme.getDigestScheme(scheme))
                    .digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
