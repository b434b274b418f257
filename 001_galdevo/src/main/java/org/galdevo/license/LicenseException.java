package org.galdevo.license;

/**
 * Raised when a license file cannot be read, fails schema validation or fails the signature
 * check. The message is meant to be shown to the user as it stands.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    // The message is formatted only when arguments are given, so a plain message may hold '%'.
    public LicenseException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }

    public LicenseException(Throwable cause) {
        super(cause);
    }
}
