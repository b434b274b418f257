/*
 * Loads a license XML file into a License, checking it against a schema found on the classpath,
 * and can also verify its signature with a public key embedded as hex text. loadLicense builds a
 * TempLicense first; that constructor does all the parsing into plain fields. loadLicense then
 * copies those fields into License and attaches the signature and JAXB document. verifySignature
 * needs that document to rebuild the permit bytes. A failure while loading or parsing, or while
 * checking the signature, reaches the caller as a LicenseException.
 */
package org.galdevo.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.galdevo.license.xml.AllowType;
import org.galdevo.license.xml.FeaturesType;
import org.galdevo.license.xml.IssuerType;
import org.galdevo.license.xml.LicenseType;
import org.galdevo.license.xml.LimitType;
import org.galdevo.license.xml.PermitType;
import org.galdevo.license.xml.VersionsType;
import org.xml.sax.SAXException;

public class LicensingRuntime {

    /**
     * This hex text is handed to Signer.readPublicKey, which verifySignature calls anew on every
     * check.
     */
    private static final String publicKey =
        "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952" +
        "DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FA" +
        "BFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C2" +
        "4FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F6" +
        "75F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB" +
        "840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82" +
        "F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF0" +
        "9328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627" +
        "A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF4" +
        "92A0381850002818100EC07B7A0379689611E0F563ED8805F7C395DEA7EF4F8F363A" +
        "4F89697937760E1133DBDDFC30221A24CFDCF8BED01E4F156C79F1E2E0A68671D113" +
        "6A714582706E42146B7AB1D67A192DC4B89D4E0272A07501E3C3C562E034EF701A1B" +
        "090704EB69AF7CE851C9C19CDFAF42D6C6099132ED11CD44B38C79BA23EE7B5AC175490";

    // Reads the license file and, if requested, verifies its signature.
    public static License loadLicense(File licenseFile, boolean signatureCheck) throws LicenseException
    {
        // Every field is gathered first, so that License can take them all in a single constructor
        // call.
        TempLicense temp = new TempLicense(licenseFile);
        License lice = new License(temp.version, temp.scheme, temp.typeString,
                temp.isTrial, temp.licensee, temp.issuerCompany, temp.issuerUrl, temp.issuerEmail, temp.issuerPhone, temp.isWhiteLabel,
                temp.issued, temp.expires, temp.hostOrCoreLimit, temp.isCoreLimit, temp.note,
        temp.licenseFeatures, temp.allowedVoltVersions);
        // The License constructor does not take these two values; verifySignature below needs both
        // of them.
        lice.signature = temp.signature;
        lice.document = temp.document;

        // When signatureCheck is false, the file is only parsed and checked against the schema.
        if (signatureCheck) {
            if (!verifySignature(lice)) {
                throw new LicenseException("Invalid license signature; license may have been tampered with");
            }
        }
        return lice;
    }


    /** Verifies the license signature over the canonicalized permit node using the built-in public key. */
    public static boolean verifySignature(License license) throws LicenseException {
        // Any exception, such as a missing permit element or an unreadable key, becomes a
        // LicenseException. A false result from verifyContent is returned as it is, and
        // loadLicense turns it into its own exception.
        try {
            Signer signer = new Signer();
            PublicKey pub = signer.readPublicKey(publicKey);
            byte[] licBytes = license.getCanonicalizedBytes();
            return signer.verifyContent(pub, licBytes, license.signature);
        }
        catch (Exception ex) {
            throw new LicenseException("Unable to verify license signature: %s", ex.getMessage());
        }
    }


    /**
     * Mutable staging copy of the License fields, filled in one pass by its constructor.
     */
    private static class TempLicense {
        int version;
        Integer scheme;   // optional, may be null
        String typeString;
        boolean isTrial;
        String licensee;
        String issuerCompany;
        String issuerUrl;
        String issuerEmail;
        String issuerPhone;
        boolean isWhiteLabel;
        GregorianCalendar issued;
        GregorianCalendar expires;
        int hostOrCoreLimit;
        boolean isCoreLimit;  // true if hostOrCoreLimit value is core
        String note;   // free form note
        Map<String, String> licenseFeatures;
        List<VersionRange> allowedVoltVersions;

        String signature;   // normalized signature of the permit node
        JAXBElement<LicenseType> document;

        TempLicense(File licenseFile) throws LicenseException {
            loadLicense(licenseFile);
        }

        void loadLicense(File licenseFile) throws LicenseException {
            try {
                document = unmarshalFile(licenseFile);
                LicenseType license = document.getValue();
                PermitType permit = license.getPermit();

                // Normalizing here means that line wrapping or indentation of the signature inside
                // the file does not affect verification.
                signature = License.normalizedSignatureString(license.getSignature());

                version = permit.getVersion();
                typeString = permit.getType();
              // A file without a type gets a fixed default type string, and a version of 1 is
              // changed to 0, so version reads 0 for these untyped version-1 files.
              if (typeString == null) {
                  // Obsolete licenses before we added the type member
                  // assumed Enterprise

                  typeString = "Enterprise Edition";
                  if (version == 1) {
                      version = 0;
                  }
              }
                scheme = permit.getScheme();
                licensee = permit.getLicensee();

                IssuerType issuer = permit.getIssuer();
                issuerCompany = issuer.getCompany();
                issuerUrl = issuer.getUrl();
                issuerEmail = issuer.getEmail();
                issuerPhone = issuer.getPhone();

                isWhiteLabel = detectWhiteLabel(issuerCompany);

                // A missing date falls back to a fixed placeholder calendar, so issued and expires
                // are never null when set by this loader.
                GregorianCalendar tempIssued = new GregorianCalendar(1970, Calendar.FEBRUARY, 1);
                XMLGregorianCalendar xmlIssued = permit.getIssuedate();
                if (xmlIssued != null) {
                    tempIssued = xmlIssued.toGregorianCalendar();
                }
                issued = tempIssued;

                GregorianCalendar tempExpires = new GregorianCalendar(1970, Calendar.FEBRUARY, 1);
                XMLGregorianCalendar xmlExpires = permit.getExpiration();
                if (xmlExpires != null) {
                    tempExpires = xmlExpires.toGregorianCalendar();
                }
                expires = tempExpires;

                // exactly one of these is expected
                if (permit.getHostcount() != null) {
                    hostOrCoreLimit = getLimit( permit.getHostcount());
                    isCoreLimit = false;
                }
                if (permit.getCorecount() != null) {
                    hostOrCoreLimit = getLimit( permit.getCorecount());
                    isCoreLimit = true;
                }

                note = permit.getNote();

                FeaturesType features = permit.getFeatures();
                // isTrial() returns a Boolean that may be null, and null counts as not a trial.
                isTrial = ( features.isTrial() != null && features.isTrial());

                Map<String, String> featMap = new HashMap<String, String>();

                // Licenses below version 4 carry two fixed boolean flags, while version 4 and
                // later list name and value pairs, where a later duplicate name overwrites an
                // earlier one. For example, a version-3 file with the active-active flag set, from
                // a white-label issuer, stores XDCR_ALT as "true", and featureIsAllowed(XDCR)
                // still returns true through its fallback.
                if (version < 4) {
                    addFeatureIf(featMap, FeatureName.DR,       features.isWanreplication());
                    addFeatureIf(featMap, isWhiteLabel ? FeatureName.XDCR_ALT : FeatureName.XDCR,
                                                                features.isDractiveactive());
                }
                else {
                    for (AllowType allow : features.getAllow()) {
                        featMap.put(allow.getName(), allow.getValue());
                    }
                }
                licenseFeatures = featMap;

                VersionsType versions = permit.getVersions();
                List<VersionRange> allowedVer = new ArrayList<VersionRange> ();
                if (versions != null) {
                    for (VersionsType.Range range : versions.getRange()) {
                        allowedVer.add(new VersionRange(range.getMin(), range.getMax()));
                    }
                }
                // An empty list becomes null, the same rule the License constructor applies.
                allowedVoltVersions = allowedVer.isEmpty() ? null : allowedVer;
            }
            catch (JAXBException ex) {
                // JAXB wraps the real cause in a linked exception, so a missing file and XML or
                // schema errors get specific messages, and anything else is wrapped whole.
                Throwable t = ex.getLinkedException();

                if (t instanceof FileNotFoundException) {
                    throw new LicenseException("Not found: %s", licenseFile);
                }
                else if (t instanceof SAXException) {
                    throw new LicenseException("XML error: %s", t.getMessage());
                }
                else {
                    throw new LicenseException(ex);
                }
            }
            catch (SAXException ex) {
                throw new LicenseException("XML error: %s", ex.getMessage());
            }
            catch (Exception ex) {
                throw new LicenseException(ex);
            }
        }

        private JAXBElement<LicenseType> unmarshalFile(File licenseFile) throws JAXBException, SAXException {
            // A new JAXBContext and Schema are built on every call.
            JAXBContext context = JAXBContext.newInstance("org.galdevo.license.xml");
            SchemaFactory sf = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
            URL xsdResource = getClass().getResource("/org/galdevo/license/LicenseSchema.xsd");

            if (xsdResource == null) {
                throw new IllegalStateException("Can't find license schema file");
            }
            Schema schema = sf.newSchema(xsdResource);

            Unmarshaller unmarshaller = context.createUnmarshaller();
            // With the schema set, a document that does not match the schema fails during
            // unmarshal instead of loading with missing or wrong fields.
            unmarshaller.setSchema(schema);
            // unmarshal returns Object, so the cast to the LicenseType element is unchecked.
            return (JAXBElement<LicenseType>)unmarshaller.unmarshal(licenseFile);
        }

        private static int getLimit(LimitType limit) {
            String max = limit.getMax();
            // The max text must be either the unlimited string or a decimal integer: "unlimited"
            // gives Integer.MAX_VALUE, "8" gives 8, and any other text throws
            // NumberFormatException.
            return ( max.equals(License.UNLIMITED_STRING) ? License.UNLIMITED_VALUE : Integer.parseInt(max) );
        }

        private static void addFeatureIf(Map<String, String> map, String name, Boolean enab) {
            // Only a non-null true adds an entry, and it is stored as "true" so that
            // featureIsAllowed can parse it back.
            if ( (enab != null) && enab ) {
                map.put(name, "true");
            }
        }

        /**
         * Determines whether the license is white labeled, based on the issuer company name.
         */
        private static boolean detectWhiteLabel(String issuer) {
            // The test is case-sensitive and looks only at the start of the name; its result also
            // decides which feature key licenses below version 4 use for the active-active flag.
            return !issuer.startsWith("Volt");
        }
    }
}
