/*
 * Authenticates a user against an LDAP directory and then copies the user's directory group
 * memberships into the database. doAuthentication first binds with the configured host account
 * (setupHostContext, then getHostDirContext) and searches for the user's single entry to get its
 * DN. It then binds again as that DN with the hex-encoded password hash, and searches for groups
 * that name that DN as a member. If the sorted group list differs from the one the AuthSystem
 * holds, it calls the @UpdateLdapUser system procedure and waits for the result. Every directory
 * connection goes through openLdapContext, which opens it on m_exec and bounds the wait by the
 * configured timeout.
 */
package org.galdevo.auth;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.galdevo.ClientInterface;
import org.galdevo.GaldeVo;
import org.galdevo.client.ClientAuthScheme;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.utils.Encoder;

/**
 * {@link AuthenticationRequest} for authenticating against LDAP.
 *
 */
class HashLdapAuthenticationRequest extends AuthenticationRequest {
    private final AuthSystem m_authSystem;
    private final String m_user;
    private final byte[] m_password;
    private final LdapConfig m_config;
    /**
     * Executor on which openLdapContext opens each connection, so the calling thread can stop
     * waiting once the timeout passes.
     */
    private final ExecutorService m_exec;

    public HashLdapAuthenticationRequest(AuthSystem authSystem, String user, byte[] hash, LdapConfig config,
            ExecutorService exec) {
        m_authSystem = authSystem;
        m_user = user;
        m_password = hash;
        m_config = config;
        m_exec = exec;
    }

    @Override
    protected boolean authenticateImpl(ClientAuthScheme scheme, String fromAddress) {
        try {
            return doAuthentication(scheme, fromAddress);
        } catch (Exception ex) {
            m_authException = ex;
            AuthSystem.logAuthException(ex, m_user, fromAddress);
            return false;
        }
    }

    private boolean doAuthentication(ClientAuthScheme scheme, String fromAddress) throws Exception {
        // Unlike HashAuthenticationRequest, disabled security makes an LDAP login fail instead of
        // accepting the user.
        if (!m_authSystem.isSecurityEnabled()) {
            AuthSystem.logAuthFails(AuthFailedBecause.LDAPDISABLED, m_user, fromAddress);
            return false;
        }

        if (m_authSystem.getAuthProvider() != AuthProvider.LDAP) {
            AuthSystem.logAuthFails(AuthFailedBecause.PROVIDER, m_user, fromAddress);
            return false;
        }

        // Only SHA-256 hashes are accepted, because the hex text of the hash is what gets sent to
        // the directory as the password.
        if (!ClientAuthScheme.HASH_SHA256.equals(scheme)) {
            AuthSystem.logAuthFails(AuthFailedBecause.LDAPBADHASH, m_user, fromAddress);
            return false;
        }

        // Both contexts are declared outside the try so the finally block can close whichever one
        // was opened, on any return path.
        DirContext hostContext = null, userContext = null;
        try {
            Hashtable<String, Object> environment = null;
            // Communication and naming failures of the host bind are handled here with
            // server-level log messages and never reach the outer per-user catches. A
            // TimeoutException from this bind does propagate and is reported as LDAPTIMEDOUT.
            try {
                // Set up the initial environment for connecting to LDAP server with host authority
                environment = setupHostContext(m_config);

                // Login to LDAP server with host authority
                hostContext = getHostDirContext(environment, true);
            }
            catch (CommunicationException ex) {
                logLDAPServerCommFails(ex, m_config);
                return false;
            }
            catch (NamingException ex) {
                logLDAPServerNameFails(ex, m_config);
                return false;
            }
            AuthSystem.authLogger.debugFmt("Authenticated host principal as %s", environment.get(Context.SECURITY_PRINCIPAL));

            // Get the distinguished name (DN) of the user in LDAP
            String filter = String.format("(&(objectClass=%s)(%s=%s))", m_config.getUserClass(), m_config.getUserUid(), escapeFilterValue(m_user));
            // The filter built above escapes the user name, so a name such as a* matches that
            // literal text instead of acting as a wildcard. The search runs from the root DN
            // through the whole subtree and returns only the DN attribute.
            String searchRoot = m_config.getRootDn();
            String[] attrIDs = {"dn"};
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(attrIDs);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The server-side search limit reuses the connection timeout in milliseconds; under
            // JNDI a value of zero means no limit.
            searchControls.setTimeLimit(m_config.getTimeoutMs());
            NamingEnumeration<SearchResult> searchResults = hostContext.search(searchRoot, filter, searchControls);
            String distinguishedName = null;
            if (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                // A second match makes the DN ambiguous, so the login is refused; this path logs a
                // warning and does not go through logAuthFails.
                if (searchResults.hasMore()) {
                    AuthSystem.authLogger.warnFmt("User %s has more than one %s entry in %s under %s",
                            m_user, m_config.getUserClass(), m_config.getServer(), m_config.getRootDn());
                    return false;
                }
                distinguishedName = result.getNameInNamespace();
            }
            // No matching entry leaves distinguishedName null, and this is reported as an unknown
            // user.
            if (distinguishedName == null) {
                AuthSystem.logAuthFails(AuthFailedBecause.BADUSER, m_user, fromAddress);
                return false;
            }

            // Let's have the user authenticate as itself
            String passwordStr = Encoder.hexEncode(m_password).toLowerCase();
            // The host environment is reused for the user bind with only the principal and
            // credentials swapped, so the server, the SSL socket factory and simple authentication
            // stay the same. The password is the lowercase hex of the hash bytes, so the bind
            // succeeds only if the directory holds that hex text as the user's password.
            environment.put(Context.SECURITY_PRINCIPAL, distinguishedName);
            environment.put(Context.SECURITY_CREDENTIALS, passwordStr);
            // This bind only proves the credentials: the context is closed at once, and all later
            // searches go through the host context. A rejected password surfaces as a
            // NamingException and is logged by logLDAPAuthFails.
            userContext = openLdapContext(environment);
            userContext.close();
            AuthSystem.authLogger.debugFmt("User %s authenticated with LDAP using DN %s", m_user, distinguishedName);

            // Get all LDAP groups the user is a member of, and compare with local LDAP groups before update if any
            filter = String.format("(&(objectClass=%s)(%s=%s))", m_config.getGroupClass(), m_config.getGroupMemberUid(), escapeFilterValue(distinguishedName));
            // The group search reuses the same controls, so only DNs come back. The member value
            // is the user's escaped DN, so any backslash in the DN becomes \5c in the filter.
            searchResults = hostContext.search(searchRoot, filter, searchControls);
            List<String> ldapGroups = new ArrayList<>();
            while (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                ldapGroups.add(result.getNameInNamespace());
            }
            // List.equals is order-sensitive, so sorting stops the order in which the directory
            // returns groups from affecting the comparison with the stored group names.
            ldapGroups.sort(null);
            AuthLdapUser ldapUser = m_authSystem.getLdapUser(m_user);
            // A missing local LDAP user, or any difference in groups, triggers the update;
            // identical lists skip the procedure call entirely.
            if (ldapUser != null && ldapGroups.equals(ldapUser.getLdapGroupNames())) {
                AuthSystem.authLogger.debugFmt("Skip updating LDAP user %s", m_user);
            }
            else {
                // update associated groups of user before return
                SyncCallback scb = new SyncCallback();
                ClientInterface ci = GaldeVo.instance().getClientInterface();
                // A false return means the call was not submitted, so the login fails without
                // waiting on the callback.
                if (!ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(),
                        false, -1, scb, "@UpdateLdapUser", m_user, ldapGroups.toArray(new String[0]))) {
                    AuthSystem.authLogger.rateLimitedError(60,
                            "Failed to call a system procedure to update LDAP user %s, from %s. %s",
                            m_user, fromAddress, "\n\tThis message is rate-limited to once every 60 secs.");
                    return false;
                }
                try {
                    // Blocks this thread until the procedure answers; an interrupt is logged and
                    // treated as a failed login.
                    scb.waitForResponse();
                } catch (InterruptedException e) {
                    AuthSystem.logAuthException(e, m_user, fromAddress);
                    return false;
                }

                ClientResponse cr = scb.getResponse();
                // Any non-success status fails the login, even though the user's directory bind
                // already succeeded.
                if (cr.getStatus() != ClientResponse.SUCCESS) {
                    AuthSystem.authLogger.rateLimitedError(60,
                            "Failed trying to update LDAP user %s, from %s (%s). %s",
                            m_user, fromAddress, cr.getStatus(), "\n\tThis message is rate-limited to once every 60 secs.");
                    return false;
                }
                AuthSystem.authLogger.debugFmt("Updated LDAP user %s", m_authSystem.getLdapUser(m_user));
            }
        }
        catch (TimeoutException tex) {
            // Reached when a connection in openLdapContext outlasts the timeout, including the
            // host bind, because the inner handlers do not catch TimeoutException.
            AuthSystem.logAuthFails(AuthFailedBecause.LDAPTIMEDOUT, m_user, fromAddress);
            return false;
        }
        catch (CommunicationException cex) {
            // CommunicationException is a subclass of NamingException, so it must be caught first;
            // here it covers connections lost during the searches or the user bind.
            AuthSystem.logAuthFails(AuthFailedBecause.LDAPBADCOMM, m_user, fromAddress);
            return false;
        }
        catch (NamingException nex) {
            logLDAPAuthFails(nex, m_user, fromAddress);
            return false;
        }
        finally {
            // Runs on every return path above as well as after exceptions, so the host connection
            // is released even on early refusals.
            if (hostContext != null) hostContext.close();
            if (userContext != null) userContext.close();
        }

        m_authenticatedUser = m_user;
        AuthSystem.logAuthSuccess(m_authenticatedUser, fromAddress);
        return true;
    }

    // Escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // A null value yields null, which String.format in the callers writes as the text null.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // For example, a*(b\ becomes a\2a\28b\5c. Every other character, including non-ASCII ones,
        // is copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private DirContext getHostDirContext(Hashtable<String, Object> environment, boolean retry) throws InterruptedException, TimeoutException, NamingException, ExecutionException {
        DirContext hostContext = null;
        try {
            hostContext = openLdapContext(environment);
            return hostContext;
        }
        catch (CommunicationException ex) {
            // A CommunicationException gets exactly one retry, and only when SSL is enabled and
            // AuthSSLContext.refresh() returns true. The recursive call passes retry as false, so
            // a second failure is rethrown.
            if (retry && m_config.isSslEnabled() && AuthSSLContext.refresh()) {
                AuthSystem.authLogger.debugFmt("Retrying host context: retry %b, isSslEnabled %b", retry, m_config.isSslEnabled());
                return getHostDirContext(environment, false);
            }
            AuthSystem.authLogger.debugFmt("Not retrying host context: retry %b, isSslEnabled %b", retry, m_config.isSslEnabled());
            throw ex;
        }
    }

    private DirContext openLdapContext(Hashtable<String, Object> environment)
            throws InterruptedException, TimeoutException, CommunicationException, NamingException, ExecutionException {

        DirContext ctx = null;
        // Set by whichever side takes the context first: the task (handing it to the caller) or
        // the caller on timeout (the task then closes the context itself).
        AtomicBoolean claimed = new AtomicBoolean(false);
        Future<DirContext> fut = null;
        try {
            // The connection is opened on m_exec so that this thread can give up after the timeout
            // while InitialDirContext is still connecting.
            fut = m_exec.submit(() -> {
                DirContext c = new InitialDirContext(environment);
                // If the caller has already timed out and set the flag, the task closes its own
                // context so it is not left open; the returned value then goes unused.
                if (!claimed.compareAndSet(false, true)) {
                    c.close();
                }
                return c;
            });
            ctx = fut.get(m_config.getTimeoutMs(), TimeUnit.MILLISECONDS);
            return ctx;
        }
        catch (TimeoutException te) {
            // If the caller sets the flag first, it cancels the task, which closes its context if
            // it finishes later. If the task set the flag first, the context already exists, so
            // the caller waits for it and closes it. In both cases the timeout is rethrown.
            if (claimed.compareAndSet(false, true)) {
                fut.cancel(true);
            } else {
                fut.get().close();
            }
            throw te;
        }
        catch (ExecutionException ee) {
            // The task's NamingException is unwrapped so callers can catch CommunicationException
            // and NamingException directly; any other cause leaves the ExecutionException to
            // propagate.
            Throwable t = ee.getCause();
            if (t instanceof CommunicationException) {
                throw (CommunicationException) t;
            }
            if (t instanceof NamingException) {
                throw (NamingException) t;
            }
            throw ee;
        }
    }

    private static void logLDAPServerCommFails(CommunicationException ex, LdapConfig config) {
        // The message is formatted twice: the first String.format fills in the server and turns
        // %%s into %s, which rateLimitedInfo then fills with the rate-limit note.
        String form = "LDAP Authentication failed, unable to connect to server %s. Check network and TLS/SSL settings. %%s";
        form = String.format(form, config.getServer());
        AuthSystem.authLogger.rateLimitedInfo(60, form, "\n\tThis message is rate-limited to once every 60 secs.");
    }

    private static void logLDAPServerNameFails(NamingException ex, LdapConfig config) {
        // The server and host bind user are filled in first; the exception message and the
        // rate-limit note then fill the two remaining %s slots.
        String form = "LDAP Authentication failed, unable to connect to server %s as user %s: %%s. Check server credentials. %%s";
        form = String.format(form, config.getServer(), config.getUser());
        AuthSystem.authLogger.rateLimitedInfo(60, form, ex.getMessage(), "\n\tThis message is rate-limited to once every 60 secs.");
    }

    private static void logLDAPAuthFails(NamingException ex, String user, String fromAddress) {
        String form = "LDAP Authentication of user %s from %s failed: %%s. %%s";
        // The user and address pass through displayableUser and displayableAddress before they go
        // into the message.
        form = String.format(form, AuthSystem.displayableUser(user), AuthSystem.displayableAddress(fromAddress));
        AuthSystem.authLogger.rateLimitedInfo(60, form, ex.getMessage(), "\n\tThis message is rate-limited to once every 60 secs.");
    }

    public static Hashtable<String, Object> setupHostContext(LdapConfig config) {
        // Builds a new mutable environment for a simple bind with the configured host account.
        // doAuthentication later overwrites its principal and credentials for the user bind, so
        // each call needs its own table.
        Hashtable<String, Object> environment = new Hashtable<>();

        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, config.getServer());
        if (AuthSystem.authLogger.isTraceEnabled()) {
            // BER tracing of LDAP traffic goes to standard error, and only when trace logging is
            // on.
            environment.put("com.sun.jndi.ldap.trace.ber", System.err);
        }
        if (config.isSslEnabled()) {
            // With SSL enabled, the LDAP provider creates its sockets through
            // AuthSSLSocketFactory, given as a class name that JNDI loads by that name.
            environment.put("java.naming.ldap.factory.socket", "org.galdevo.auth.AuthSSLSocketFactory");
        }
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, config.getUser());
        environment.put(Context.SECURITY_CREDENTIALS, config.getPassword());

        return environment;
    }
}
