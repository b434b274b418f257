/* Stands in for the server core: settings as bytes. */
package org.galdevo.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Settings {
    public static byte[] propertiesToBytes(Properties props) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, null);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Properties bytesToProperties(byte[] bytes) {
        try {
            Properties props = new Properties();
            props.load(new ByteArrayInputStream(bytes));
            return props;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
