/*
 * Starts an in-memory LDAP directory on a free loopback port, holding a service bind account, one
 * user and one group. It then starts a host with security on and LDAP as the provider, and logs in
 * through the host's AuthSystem. Logins send SHA-256 password hashes; the tests check success,
 * refusals, and the group names the host keeps for a user after each login. Each test gets a fresh
 * directory and host, and stop shuts them down in reverse order.
 */
package org.galdevo.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.galdevo.RealGaldeVo;
import org.galdevo.client.ClientAuthScheme;
import org.galdevo.testutil.TestHost;
import org.galdevo.utils.Encoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapAuthenticationTest {
    private static final String CAROL = "uid=carol,ou=people,dc=example,dc=com";
    private static final String OPS = "cn=ops,ou=groups,dc=example,dc=com";
    private InMemoryDirectoryServer m_ldap;
    private RealGaldeVo m_host;

    @BeforeEach
    public void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The service account that the host binds with before looking users up.
        config.addAdditionalBindCredentials("cn=service,dc=example,dc=com", "servicepw");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        m_ldap = new InMemoryDirectoryServer(config);
        m_ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        m_ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        m_ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // the directory stores the hex of the SHA-256 of the password
        m_ldap.add("dn: " + CAROL, "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: C",
                "userPassword: " + Encoder.hexEncode(AuthSystem.sha256("pw")).toLowerCase());
        // The group lists the user by full DN in its member attribute, the attribute that the
        // LdapConfig names for membership.
        m_ldap.add("dn: " + OPS, "objectClass: groupOfNames", "cn: ops", "member: " + CAROL);
        m_ldap.startListening();

        // Arguments in order: URL, bind DN, bind password, search base, user class, user id
        // attribute, group class, member attribute, then 5000 and false.
        LdapConfig ldap = new LdapConfig("ldap://127.0.0.1:" + m_ldap.getListenPort(), "cn=service,dc=example,dc=com",
                "servicepw", "dc=example,dc=com", "inetOrgPerson", "uid", "groupOfNames", "member", 5000, false);
        m_host = TestHost.start(TestHost.deployment(true, "ldap", List.of()), ldap);
    }

    @AfterEach
    public void stop() throws Exception {
        m_host.shutdown();
        m_ldap.shutDown(true);
    }

    private boolean authenticate(String user, String password) {
        AuthSystem auth = m_host.getCatalogContext().authSystem;
        return auth.getAuthenticationRequest(AuthProvider.LDAP, null, user, AuthSystem.sha256(password))
                .authenticate(ClientAuthScheme.HASH_SHA256, "127.0.0.1");
    }

    @Test
    public void userBindsAndGroupsAreSynced() throws Exception {
        AuthSystem auth = m_host.getCatalogContext().authSystem;
        assertTrue(authenticate("carol", "pw"));
        // Right after the first login, the host knows the user in exactly one group.
        assertEquals(List.of(OPS), auth.getLdapUser("carol").getLdapGroupNames());

        // a group change in the directory reaches the host at the next login
        m_ldap.add("dn: cn=dev,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: dev", "member: " + CAROL);
        assertTrue(authenticate("carol", "pw"));
        // The new group comes first in the list, ahead of the ops group.
        assertEquals(List.of("cn=dev,ou=groups,dc=example,dc=com", OPS), auth.getLdapUser("carol").getLdapGroupNames());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() {
        assertFalse(authenticate("carol", "nope"));
        // An unknown user is refused just as a wrong password is.
        assertFalse(authenticate("dave", "pw"));
        // the directory holds SHA-256 hashes only
        assertFalse(m_host.getCatalogContext().authSystem.getAuthenticationRequest(AuthProvider.LDAP, null, "carol",
                AuthSystem.sha256("pw")).authenticate(ClientAuthScheme.HASH_SHA1, "127.0.0.1"));
        // LDAP is refused while security is off, even for a right password
        LdapConfig ldap = m_host.getCatalogContext().authSystem.getLdapConfig();
        assertFalse(new AuthSystem(false, AuthProvider.LDAP, ldap).getAuthenticationRequest(AuthProvider.LDAP, null,
                "carol", AuthSystem.sha256("pw")).authenticate(ClientAuthScheme.HASH_SHA256, "127.0.0.1"));
        // No login succeeded in this test, so the host holds no LDAP user entry for that name.
        assertNull(m_host.getCatalogContext().authSystem.getLdapUser("carol"));
    }
}
