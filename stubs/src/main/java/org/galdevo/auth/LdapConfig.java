/* Stands in for the server core: how to reach the LDAP directory and where users and groups are. */
package org.galdevo.auth;

public class LdapConfig {
    private final String m_server;
    private final String m_user;
    private final String m_password;
    private final String m_rootDn;
    private final String m_userClass;
    private final String m_userUid;
    private final String m_groupClass;
    private final String m_groupMemberUid;
    private final int m_timeoutMs;
    private final boolean m_sslEnabled;

    public LdapConfig(String server, String user, String password, String rootDn, String userClass,
            String userUid, String groupClass, String groupMemberUid, int timeoutMs, boolean sslEnabled) {
        m_server = server;
        m_user = user;
        m_password = password;
        m_rootDn = rootDn;
        m_userClass = userClass;
        m_userUid = userUid;
        m_groupClass = groupClass;
        m_groupMemberUid = groupMemberUid;
        m_timeoutMs = timeoutMs;
        m_sslEnabled = sslEnabled;
    }

    /** The server URL, e.g. ldap://127.0.0.1:389. */
    public String getServer() { return m_server; }
    public String getUser() { return m_user; }
    public String getPassword() { return m_password; }
    public String getRootDn() { return m_rootDn; }
    public String getUserClass() { return m_userClass; }
    public String getUserUid() { return m_userUid; }
    public String getGroupClass() { return m_groupClass; }
    public String getGroupMemberUid() { return m_groupMemberUid; }
    public int getTimeoutMs() { return m_timeoutMs; }
    public boolean isSslEnabled() { return m_sslEnabled; }
}
