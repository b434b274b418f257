package org.galdevo.dr2;

import io.netty.handler.ssl.SslContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.voltcore.logging.VoltLogger;
import org.galdevo.GaldeVo;
import org.galdevo.client.ClientSslSetup;

/**
 * Builds the client TLS context for outbound DR connections from the configured consumer SSL
 * property file.
 */
class DRConsumerSslSetup {

    // The following are only for k8s
    private final static String k8sMagicWord         = "(create-from-truststore)";
    private final static String k8sDrConnTrustStore  = "/etc/galdevo/ssl/dr_conn_truststore.jks";
    private final static String k8sDrConnTrustPswd   = "/etc/galdevo/ssl/dr_conn_truststore.pswd";
    private final static String k8sLocalTrustStore   = "/etc/galdevo/ssl/truststore.jks";
    private final static String k8sLocalTrustPswd    = "/etc/galdevo/ssl/truststore.pswd";

    static SslContext makeSslContext() {
        String sslPropertyFile = GaldeVo.instance().getCatalogContext().cluster.getDrconsumersslpropertyfile();
        // Runs before the null return so that a mismatch is logged even when outbound SSL is off.
        checkAsymmetricSsl(sslPropertyFile != null);
        // No property file configured means no SSL; the caller receives a null context.
        if (sslPropertyFile == null) return null;

        // After trimming, a whitespace-only value selects defaults and a padded magic word still
        // matches.
        sslPropertyFile = sslPropertyFile.trim(); // Trim before use

        // Use an empty property file to trigger default properties.
        ClientSslSetup.SslConfig sslConfig = null;
        if (sslPropertyFile.isEmpty()) {
            sslConfig = ClientSslSetup.sslConfigFromDefaults(); // generic
        } else if (sslPropertyFile.equals(k8sMagicWord)) {
            sslConfig = useImpliedPropertiesFile();
        } else {
            // Present an explicit file, so expect a valid file exists with valid properties
            sslConfig = ClientSslSetup.sslConfigFromPropertyFile(sslPropertyFile);
        }

        return ClientSslSetup.createClientSslContext(sslConfig);
    }

    // Use the truststore and password found at the standard k8s file locations.
    private static ClientSslSetup.SslConfig useImpliedPropertiesFile() {
        String trustStore = null;
        String passwd = null;
        // First, check for the dr_conn_truststore[.pswd].
        if(new File(k8sDrConnTrustStore).exists()) {
            trustStore = k8sDrConnTrustStore;
            passwd = readPassword(k8sDrConnTrustPswd);
        }
        // If no dr_conn truststore, fallback to using truststore[.pswd].
        else if(new File(k8sLocalTrustStore).exists()) {
            trustStore = k8sLocalTrustStore;
            passwd = readPassword(k8sLocalTrustPswd);
        }
        // If neither truststore exists, both trustStore and passwd are passed as null.
        return ClientSslSetup.createSslConfig(trustStore, passwd);
    }

    private static String readPassword(String passwdFile) {
        String passwd = null;
        try (BufferedReader in = Files.newBufferedReader(new File(passwdFile).toPath(), StandardCharsets.UTF_8)){
            // Only the first line of the file is used as the password.
            passwd = in.readLine();
        } catch (IOException ex) {
            // password stays null if the file cannot be read
        }
        return passwd;
    }

    // Log when SSL is set differently for inbound and outbound DR connections.
    private static void checkAsymmetricSsl(boolean outboundSsl) {
        boolean inboundSsl = GaldeVo.instance().getConfig().m_sslDR;
        // True only when SSL is on in exactly one direction.
        if (inboundSsl ^ outboundSsl) {
            VoltLogger log = new VoltLogger("DRAGENT");
            log.infoFmt("Asymmetric TLS/SSL configuration: SSL is %s for DR connections to the remote source of data, "
                    + "but %s for connections from the remote consumer of data. "
                    + "This message does not indicate a problem.",
                    outboundSsl ? "enabled" : "disabled",
                            inboundSsl ? "enabled" : "disabled");
        }
    }
}
