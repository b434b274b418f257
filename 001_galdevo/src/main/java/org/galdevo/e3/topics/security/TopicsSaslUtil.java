/*
 * Chooses and builds the authenticator for topics connections from the current catalog's auth
 * system, and creates the SASL servers those authenticators use. Authenticator choice: a no-op one
 * when security is off, SASL PLAIN for HASH and LDAP, GSSAPI for KERBEROS. createSaslServer looks
 * up a per-mechanism callback handler from a map filled once during static initialization. GSSAPI
 * servers are built inside the login subject, with the service name and host taken from that
 * subject's first principal.
 */
package org.galdevo.e3.topics.security;

import com.google_voltpatches.common.collect.Maps;

import io.netty.util.AttributeKey;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.EnumMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.security.kerberos.KerberosName;
import org.apache.kafka.common.security.plain.internals.PlainSaslServerProvider;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.galdevo.GaldeVo;
import org.galdevo.auth.AuthSystem;
import org.galdevo.e3.topics.TopicsGateway;

public class TopicsSaslUtil {

    public enum SaslMechanism { PLAIN, GSSAPI }

    public static final AttributeKey<TopicsAuthenticator> CHANNEL_AUTHENTICATOR = AttributeKey.valueOf("channelAuthenticator");

    private static final Oid s_krb5Mechanism;
    static {
        try {
            s_krb5Mechanism = new Oid("1.2.840.113554.1.2.2");
        }
        catch (GSSException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Map<SaslMechanism, CallbackHandler> callbackHandlerMap;
    static {
        // Registers the PLAIN SASL server provider with the JCA so that Sasl.createSaslServer can
        // find PLAIN; this must happen before any PLAIN server is requested.
        PlainSaslServerProvider.initialize();

        EnumMap<SaslMechanism, CallbackHandler> mutable = new EnumMap<>(SaslMechanism.class);
        mutable.put(SaslMechanism.PLAIN, new TopicsPlainAuthenticationCallbackHandler());
        mutable.put(SaslMechanism.GSSAPI, new TopicsGssapiCallbackHandler());
        // An immutable copy keeps the shared static map from changing after initialization.
        callbackHandlerMap = Maps.immutableEnumMap(mutable);
    }

    static SaslServer createSaslServer(SaslMechanism mechanism) throws SaslException {
        final CallbackHandler callbackHandler = callbackHandlerMap.get(mechanism);
        // The map holds an entry for both enum constants, so this lookup finds a handler for each
        // of them.
        assert callbackHandler != null;

        // PLAIN servers use protocol "topics" and no server name.
        return mechanism == SaslMechanism.GSSAPI ?
                createSaslKerberosServer(callbackHandler, getAuthSystem().getLoginContext().getSubject()) :
                Sasl.createSaslServer(mechanism.name(), "topics", null, null, callbackHandler);
    }

    private static SaslServer createSaslKerberosServer(CallbackHandler callbackHandler, Subject subject) {
        // Takes the first principal of the login subject; a subject with no principals makes
        // next() throw. For "svc/node1@REALM", serviceName() gives "svc" and hostName() gives
        // "node1".
        final String servicePrincipal = subject.getPrincipals().iterator().next().getName();
        final KerberosName kerberosName = KerberosName.parse(servicePrincipal);
        final String servicePrincipalName = kerberosName.serviceName();
        final String serviceHostname = kerberosName.hostName();

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        final boolean usingNativeJgss = Boolean.getBoolean("sun.security.jgss.native");
        if (usingNativeJgss) {
            try {
                GSSManager manager = GSSManager.getInstance();
                GSSName gssName = manager.createName(servicePrincipalName + "@" + serviceHostname, GSSName.NT_HOSTBASED_SERVICE);
                // Builds an accept-only credential with indefinite lifetime for the host-based
                // name "svc@node1" and adds it to the subject's private credentials.
                GSSCredential cred = manager.createCredential(gssName, GSSCredential.INDEFINITE_LIFETIME, s_krb5Mechanism, GSSCredential.ACCEPT_ONLY);

                subject.getPrivateCredentials().add(cred);
            }
            catch (GSSException e) {
                // A failure here is only logged, and server creation below still goes ahead.
                TopicsGateway.LOG.warn("Cannot add private native GSS credential to subject. Authentication may fail", e);
            }
        }

        try {
            // Running inside doAs lets the GSSAPI server use the subject's Kerberos credentials.
            return Subject.doAs(subject, (PrivilegedExceptionAction<SaslServer>) () -> Sasl.createSaslServer(
                    SaslMechanism.GSSAPI.name(),
                    servicePrincipalName,
                    serviceHostname,
                    null,
                    callbackHandler
            ));
        }
        catch (PrivilegedActionException e) {
            // Rethrows the underlying cause rather than the PrivilegedActionException wrapper.
            throw new RuntimeException(
                    "Topics Server failed to create GSS SaslServer to interact with a client during session authentication",
                            e.getCause());
        }
    }

    public static TopicsAuthenticator createAuthenticator() {
        final AuthSystem authSystem = getAuthSystem();

        if (! authSystem.isSecurityEnabled()) {
            return new TopicsNoOpAuthenticator();
        }

        switch (authSystem.getAuthProvider()) {

            case HASH:
            case LDAP:
                return new TopicsSaslAuthenticator(SaslMechanism.PLAIN);
            case KERBEROS:
                return new TopicsSaslAuthenticator(SaslMechanism.GSSAPI);
            default:
                // With assertions disabled, an unlisted provider yields null.
                assert false;
                return null;
        }
    }

    private static AuthSystem getAuthSystem() {
        // Each call reads the current catalog context rather than a cached value.
        return GaldeVo.instance().getCatalogContext().authSystem;
    }
}
