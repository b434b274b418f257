package org.galdevo.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.galdevo.CatalogContext;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.client.ClientAuthScheme;
import org.galdevo.e3.topics.security.TopicsPlainAuthenticationCallbackHandler;
import org.galdevo.testutil.TestHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class HashAuthenticationTest {
    private final List<String> m_log = new ArrayList<>();
    /**
     * Keeps each message logged while attached, so a test can search the log for refusal reasons.
     */
    private final Handler m_handler = new Handler() {
        @Override public void publish(LogRecord r) { m_log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    public void captureLog() {
        // Added and removed per test because the named logger outlives the test; without removal,
        // handlers from earlier tests would keep collecting.
        Logger.getLogger("AUTH").addHandler(m_handler);
    }

    @AfterEach
    public void releaseLog() {
        Logger.getLogger("AUTH").removeHandler(m_handler);
    }

    private static AuthSystem authSystem(boolean security) {
        Catalog catalog = new Catalog();
        catalog.execute("add / clusters cluster\nadd /clusters[cluster] databases database");
        return new CatalogContext(catalog, TestHost.deployment(security, "hash", List.of(
                TestHost.user("alice", "secret", "user", null),
                TestHost.user("bob", "secret", "user", System.currentTimeMillis() - 1000))), null, 1, 1).authSystem;
    }

    private boolean authenticate(AuthSystem auth, String user, String password, StringBuilder authenticated) {
        AuthenticationRequest req = auth.getAuthenticationRequest(AuthProvider.HASH, null, user, AuthSystem.sha256(password));
        boolean ok = req.authenticate(ClientAuthScheme.HASH_SHA256, "127.0.0.1");
        // Only an accepted request is expected to carry a name; otherwise the builder stays empty.
        if (req.getAuthenticatedUser() != null) {
            authenticated.append(req.getAuthenticatedUser());
        }
        return ok;
    }

    @Test
    public void rightHashIsAcceptedAndUserRecorded() {
        StringBuilder user = new StringBuilder();
        assertTrue(authenticate(authSystem(true), "alice", "secret", user));
        assertEquals("alice", user.toString());
    }

    @Test
    public void topicsPlainLoginChecksTheHostsUsers() throws Exception {
        RealGaldeVo host = TestHost.start(TestHost.deployment(true, "hash", List.of(
                TestHost.user("alice", "secret", "user", null))), null);
        try {
            // The handler checks names against the users of the host started above.
            TopicsPlainAuthenticationCallbackHandler handler = new TopicsPlainAuthenticationCallbackHandler();
            PlainAuthenticateCallback right = new PlainAuthenticateCallback("secret".toCharArray());
            PlainAuthenticateCallback wrong = new PlainAuthenticateCallback("wrong".toCharArray());
            handler.handle(new Callback[] { new NameCallback("user", "alice"), right });
            handler.handle(new Callback[] { new NameCallback("user", "alice"), wrong });
            // Each callback records its own outcome: the right password passes and the wrong one
            // fails.
            assertTrue(right.authenticated());
            assertFalse(wrong.authenticated());
        } finally {
            host.shutdown();
        }
    }

    @Test
    public void refusalsAreLoggedWithTheirReason() {
        AuthSystem auth = authSystem(true);
        StringBuilder user = new StringBuilder();
        assertFalse(authenticate(auth, "alice", "wrong", user));
        assertFalse(authenticate(auth, "mallory", "secret", user));
        assertFalse(authenticate(auth, "bob", "secret", user));
        // None of the three refused requests produced an authenticated user.
        assertEquals("", user.toString());
        String log = String.join("\n", m_log);
        // One reason per refusal: BADPASS for a wrong password, BADUSER for an unknown name,
        // EXPIRED for the expired user.
        assertTrue(log.contains("alice from 127.0.0.1 failed (BADPASS)"), log);
        assertTrue(log.contains("mallory from 127.0.0.1 failed (BADUSER)"), log);
        assertTrue(log.contains("bob from 127.0.0.1 failed (EXPIRED)"), log);
    }

    @Test
    public void securityOffAcceptsAnyone() {
        StringBuilder user = new StringBuilder();
        // With security off, any name and password pass, the name is still recorded, and nothing
        // is logged.
        assertTrue(authenticate(authSystem(false), "mallory", "anything", user));
        assertEquals("mallory", user.toString());
        assertTrue(m_log.isEmpty());
    }

    @Test
    public void internalUsersPermissions() {
        AuthSystem on = authSystem(true);
        AuthUser admin = on.getInternalAdminUser();
        AuthUser importer = on.getImporterUser();
        assertTrue(admin.hasPermission(org.galdevo.common.Permission.ADMIN));
        assertTrue(admin.hasPermission(org.galdevo.common.Permission.ADMIN, org.galdevo.common.Permission.SQL));
        // With security on, asking for no permission at all fails for both internal users.
        assertFalse(admin.hasPermission());
        assertTrue(importer.hasPermission(org.galdevo.common.Permission.ALLPROC, org.galdevo.common.Permission.DEFAULTPROC));
        assertFalse(importer.hasPermission(org.galdevo.common.Permission.ADMIN));
        // Holding ALLPROC is not enough when SQL is asked for as well.
        assertFalse(importer.hasPermission(org.galdevo.common.Permission.ALLPROC, org.galdevo.common.Permission.SQL));
        assertFalse(importer.hasPermission());
        assertTrue(importer.hasUserDefinedProcedurePermission(null));

        AuthSystem off = authSystem(false);
        // With security off, the importer passes every check, even an empty one, and the internal
        // admin has auth disabled and no name.
        assertTrue(off.getImporterUser().hasPermission(org.galdevo.common.Permission.ADMIN));
        assertTrue(off.getImporterUser().hasPermission());
        assertFalse(off.getInternalAdminUser().isAuthEnabled());
        assertNull(off.getInternalAdminUser().getName());
    }
}
