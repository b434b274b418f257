/* Stands in for the client library: password hashing as clients send it. */
package org.galdevo.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ConnectionUtil {

    private ConnectionUtil() {
    }

    /** SHA-256 of the password's UTF-8 bytes; null for a null password. */
    public static byte[] getHashedPassword(String password) {
        if (password == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
