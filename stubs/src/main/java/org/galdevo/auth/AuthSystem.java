/*
 * Stands in for the server core: the users with their SHA-256 password hashes (from the
 * deployment's security settings), the internal users, the LDAP configuration, and the
 * authentication requests that check them.
 */
package org.galdevo.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.login.LoginContext;

import org.galdevo.client.ClientAuthScheme;
import org.galdevo.common.Permission;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.UsersType;
import org.galdevo.utils.Encoder;
import org.voltcore.logging.VoltLogger;

public class AuthSystem {
    public static final VoltLogger authLogger = new VoltLogger("AUTH");

    private final boolean m_enabled;
    private final AuthProvider m_provider;
    private final LdapConfig m_ldapConfig;
    private final Map<String, AuthUser> m_users = new ConcurrentHashMap<>();
    private final Map<String, AuthLdapUser> m_ldapUsers = new ConcurrentHashMap<>();
    private final InternalAdminUser m_internalAdminUser;
    private final InternalImporterUser m_importerUser;
    private ExecutorService m_ldapExecutor;

    public AuthSystem(boolean enabled, AuthProvider provider, LdapConfig ldapConfig) {
        m_enabled = enabled;
        m_provider = provider == null ? AuthProvider.HASH : provider;
        m_ldapConfig = ldapConfig;
        m_internalAdminUser = new InternalAdminUser(enabled);
        m_importerUser = new InternalImporterUser(enabled);
    }

    /** Security and users from the deployment; roles "admin" and "user" map to permissions. */
    public AuthSystem(DeploymentType deployment, LdapConfig ldapConfig) {
        this(deployment != null && deployment.getSecurity() != null && deployment.getSecurity().isEnabled(),
                deployment == null || deployment.getSecurity() == null || deployment.getSecurity().getProvider() == null
                        ? AuthProvider.HASH : AuthProvider.fromValue(deployment.getSecurity().getProvider()),
                ldapConfig);
        if (deployment != null && deployment.getUsers() != null) {
            for (UsersType.User u : deployment.getUsers().getUser()) {
                List<String> roles = new ArrayList<>();
                if (u.getRoles() != null) {
                    for (String r : u.getRoles().split(",")) {
                        if (!r.trim().isEmpty()) roles.add(r.trim().toLowerCase());
                    }
                }
                byte[] hash = u.isPlaintext() ? sha256(u.getPassword()) : Encoder.hexDecode(u.getPassword());
                addUser(u.getName(), hash, roles, u.getExpiresAt());
            }
        }
    }

    public static byte[] sha256(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a user; the groups "administrator"/"admin" grant everything, "user" the procedure permissions. */
    public AuthUser addUser(String name, byte[] sha256Hash, List<String> groups, Long passwordExpiresAt) {
        EnumSet<Permission> perms = EnumSet.noneOf(Permission.class);
        for (String g : groups) {
            if (g.equals("admin") || g.equals("administrator")) {
                perms.addAll(EnumSet.allOf(Permission.class));
            } else if (g.equals("user")) {
                perms.addAll(EnumSet.of(Permission.SQL, Permission.SQLREAD, Permission.DEFAULTPROC,
                        Permission.DEFAULTPROCREAD, Permission.ALLPROC));
            }
        }
        AuthUser user = new AuthUser(name, sha256Hash, groups, perms, passwordExpiresAt, this);
        m_users.put(name, user);
        return user;
    }

    public boolean isSecurityEnabled() {
        return m_enabled;
    }

    public AuthProvider getAuthProvider() {
        return m_provider;
    }

    public LdapConfig getLdapConfig() {
        return m_ldapConfig;
    }

    public AuthUser getUser(String name) {
        if (name == null) {
            return null;
        }
        AuthUser user = m_users.get(name);
        return user != null ? user : m_ldapUsers.get(name);
    }

    public AuthLdapUser getLdapUser(String name) {
        return name == null ? null : m_ldapUsers.get(name);
    }

    /** Records the user's LDAP groups (the body of @UpdateLdapUser). */
    public void updateLdapUser(String name, String[] groupDns) {
        m_ldapUsers.put(name, new AuthLdapUser(name, Arrays.asList(groupDns), this));
    }

    public AuthUser getInternalAdminUser() {
        return m_internalAdminUser;
    }

    public AuthUser getImporterUser() {
        return m_importerUser;
    }

    /** Kerberos is not set up by this host. */
    public LoginContext getLoginContext() {
        return null;
    }

    /** True if the client's hash equals the stored SHA-256 hash (only SHA-256 is stored). */
    public boolean doesPasswordMatch(AuthUser user, ClientAuthScheme scheme, byte[] hash) {
        if (scheme != ClientAuthScheme.HASH_SHA256 || user.getSha2ShadowPassword() == null || hash == null) {
            return false;
        }
        return MessageDigest.isEqual(user.getSha2ShadowPassword(), hash);
    }

    /**
     * A request checking the user's hash: against LDAP for the LDAP provider, else against the
     * stored hashes. The LDAP request runs its directory calls on exec (or the system's own).
     */
    public AuthenticationRequest getAuthenticationRequest(AuthProvider provider, ExecutorService exec,
            String user, byte[] hash) {
        if (provider == AuthProvider.LDAP && m_ldapConfig != null) {
            return new HashLdapAuthenticationRequest(this, user, hash, m_ldapConfig, exec != null ? exec : ldapExecutor());
        }
        return new HashAuthenticationRequest(this, user, hash);
    }

    private synchronized ExecutorService ldapExecutor() {
        if (m_ldapExecutor == null) {
            m_ldapExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LDAP authentication");
                t.setDaemon(true);
                return t;
            });
        }
        return m_ldapExecutor;
    }

    public static String displayableUser(String user) {
        return user == null ? "<none>" : user;
    }

    public static String displayableAddress(String fromAddress) {
        return fromAddress == null ? "<unknown address>" : fromAddress;
    }

    public static void logAuthFails(AuthFailedBecause reason, String user, String fromAddress) {
        authLogger.infoFmt("Authentication of user %s from %s failed (%s): %s",
                displayableUser(user), displayableAddress(fromAddress), reason.name(), reason.getMessage());
    }

    public static void logAuthSuccess(String user, String fromAddress) {
        authLogger.debugFmt("Authenticated user %s from %s", displayableUser(user), displayableAddress(fromAddress));
    }

    public static void logAuthException(Exception ex, String user, String fromAddress) {
        authLogger.warnFmt("Authentication of user %s from %s failed with an error: %s",
                displayableUser(user), displayableAddress(fromAddress), ex);
    }
}
