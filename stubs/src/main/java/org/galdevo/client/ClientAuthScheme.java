/* Stands in for the server core: the password hash schemes a client may use. */
package org.galdevo.client;

public enum ClientAuthScheme {
    HASH_SHA1(1, "SHA-1", 20),
    HASH_SHA256(2, "SHA-256", 32),
    SPNEGO(3, null, 0);

    private final int m_value;
    private final String m_digest;
    private final int m_hashLength;

    ClientAuthScheme(int value, String digest, int hashLength) {
        m_value = value;
        m_digest = digest;
        m_hashLength = hashLength;
    }

    public byte getValue() { return (byte) m_value; }

    public static String getDigestScheme(ClientAuthScheme scheme) { return scheme.m_digest; }

    public static int getHexencodedDigestLength(ClientAuthScheme scheme) { return scheme.m_hashLength * 2; }

    public static int getDigestLength(ClientAuthScheme scheme) { return scheme.m_hashLength; }

    public static ClientAuthScheme get(byte value) {
        for (ClientAuthScheme s : values()) {
            if (s.m_value == value) return s;
        }
        throw new IllegalArgumentException("No auth scheme " + value);
    }
}
