/* Stands in for the client library: the TLS settings of a client connection and the netty context made from them. */
package org.galdevo.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

public class ClientSslSetup {

    /** Key and trust stores (paths and passwords); a null path means the JVM's defaults. */
    public static class SslConfig {
        public final String keyStorePath;
        public final String keyStorePassword;
        public final String trustStorePath;
        public final String trustStorePassword;

        public SslConfig(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) {
            this.keyStorePath = keyStorePath;
            this.keyStorePassword = keyStorePassword;
            this.trustStorePath = trustStorePath;
            this.trustStorePassword = trustStorePassword;
        }
    }

    public static SslConfig sslConfigFromDefaults() {
        return new SslConfig(null, null, null, null);
    }

    /** Reads keystore, keystorepassword, truststore and truststorepassword from the property file. */
    public static SslConfig sslConfigFromPropertyFile(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return new SslConfig(props.getProperty("keystore"), props.getProperty("keystorepassword"),
                props.getProperty("truststore"), props.getProperty("truststorepassword"));
    }

    public static SslConfig createSslConfig(String trustStorePath, String trustStorePassword) {
        return new SslConfig(null, null, trustStorePath, trustStorePassword);
    }

    private static KeyStore load(String path, String password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password == null ? null : password.toCharArray());
        }
        return ks;
    }

    public static SslContext createClientSslContext(SslConfig config) throws IOException, GeneralSecurityException {
        SslContextBuilder builder = SslContextBuilder.forClient();
        if (config.trustStorePath != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(config.trustStorePath, config.trustStorePassword));
            builder.trustManager(tmf);
        }
        if (config.keyStorePath != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(config.keyStorePath, config.keyStorePassword),
                    config.keyStorePassword == null ? null : config.keyStorePassword.toCharArray());
            builder.keyManager(kmf);
        }
        return builder.build();
    }
}
