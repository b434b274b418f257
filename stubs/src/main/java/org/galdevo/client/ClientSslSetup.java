/* Stands in for the server core: the TLS settings of a client (its trust store) and the context
 * made from them. */
package org.galdevo.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

public class ClientSslSetup {

    public static class SslConfig {
        public final String trustStorePath;
        public final String trustStorePassword;

        public SslConfig(String trustStorePath, String trustStorePassword) {
            this.trustStorePath = trustStorePath;
            this.trustStorePassword = trustStorePassword;
        }
    }

    /** The JVM's default trust. */
    public static SslConfig sslConfigFromDefaults() {
        return new SslConfig(null, null);
    }

    /** A properties file with trustStore and trustStorePassword. */
    public static SslConfig sslConfigFromPropertyFile(String file) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read the SSL properties file " + file, e);
        }
        return new SslConfig(props.getProperty("trustStore"), props.getProperty("trustStorePassword"));
    }

    public static SslConfig createSslConfig(String trustStore, String password) {
        return new SslConfig(trustStore, password);
    }

    public static SslContext createClientSslContext(SslConfig config) {
        try {
            SslContextBuilder builder = SslContextBuilder.forClient();
            if (config.trustStorePath != null) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                char[] password = config.trustStorePassword == null ? null : config.trustStorePassword.toCharArray();
                try (InputStream in = new FileInputStream(config.trustStorePath)) {
                    ks.load(in, password);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                builder.trustManager(tmf);
            }
            return builder.build();
        } catch (SSLException e) {
            throw new IllegalArgumentException("Unable to create a TLS context", e);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("Unable to read the trust store " + config.trustStorePath, e);
        }
    }
}
