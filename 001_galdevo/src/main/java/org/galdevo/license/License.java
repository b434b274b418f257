/*
 * Holds the fields of a parsed license file, together with the steps used to check its signature.
 * The package-private constructor copies the feature map into a sorted map and turns a null or
 * empty version list into null. LicensingRuntime sets signature and document after construction.
 * getCanonicalizedBytes marshals the stored JAXB document back into a DOM, finds the permit
 * element under the license element and serializes it to the bytes that the signature is checked
 * against. The static helpers convert a signature between a form wrapped at 46 characters and a
 * single string with no line breaks.
 */
package org.galdevo.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galdevo.license.xml.LicenseType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class License {

    // Keep in sync with value in supporting schema file
    public static final String UNLIMITED_STRING = "unlimited";
    /**
     * A limit given as the unlimited string is parsed to this value, so callers see
     * Integer.MAX_VALUE rather than zero for no limit.
     */
    public static final int UNLIMITED_VALUE = Integer.MAX_VALUE;
    public static final int defaultSchema  = 4;  // current schema at time of code cut

    final int version;
    final Integer scheme; // optional, may be null
    final String typeString;
    final boolean isTrial;
    final String licensee;
    final String issuerCompany;
    final String issuerUrl;
    final String issuerEmail;
    final String issuerPhone;
    final boolean isWhiteLabel;
    final GregorianCalendar issued;
    final GregorianCalendar expires;
    final int hostOrCoreLimit;
    final boolean isCoreLimit;  // true if hostOrCoreLimit value is core, else host
    final String note;   // free form note
    /**
     * Never null after construction; Boolean.parseBoolean reads its values, so only a value equal
     * to "true", ignoring case, enables a feature.
     */
    final Map<String, String> licenseFeatures;
    /**
     * Null when the file lists no version ranges, so an empty list is never stored.
     */
    final List<VersionRange> allowedVoltVersions;

    /**
     * Kept without line breaks or whitespace runs, so it can be passed straight to signature
     * verification.
     */
    String signature;   // normalized signature of the permit node
    /**
     * Must be set before getCanonicalizedBytes is called; otherwise that method throws
     * IllegalStateException.
     */
    JAXBElement<LicenseType> document; // the jaxb representation of the loaded license file

    // Prohibit construction except from other objects in package
    License(int licenseVersion, Integer obsoleteScheme, String type, boolean trial, String licensee,
            String issuerCompany, String issuerUrl, String issuerEmail, String issuerPhone,
            boolean isWhiteLabel, GregorianCalendar issued, GregorianCalendar expires,
            int hostOrCoreLimit, boolean isCoreLimit, String note, Map<String, String> licenseFeatures,
            List<VersionRange> allowedVoltVersions)
    {

        this.version = licenseVersion;
        this.scheme = obsoleteScheme;
        this.typeString = type;
        this.isTrial = trial;
        this.licensee = licensee;
        this.issuerCompany = issuerCompany;
        this.issuerUrl = issuerUrl;
        this.issuerEmail = issuerEmail;
        this.issuerPhone = issuerPhone;
        this.isWhiteLabel = isWhiteLabel;
        this.issued = issued;
        this.expires = expires;
        this.hostOrCoreLimit = hostOrCoreLimit;
        this.isCoreLimit = isCoreLimit;
        this.note = note;
        // Copying into a TreeMap means later changes to the caller's map do not reach this
        // license, and the keys iterate in sorted order.
        this.licenseFeatures = (licenseFeatures == null) ?
                new TreeMap<String, String>() : new TreeMap<String, String>(licenseFeatures);
        // An empty list and an absent list are both stored as null, so callers only need to test
        // for null.
        this.allowedVoltVersions = ( (allowedVoltVersions == null) || allowedVoltVersions.isEmpty() ) ?
                null : new ArrayList<VersionRange>(allowedVoltVersions);
    }

    /**
     * A missing key gives null, and parseBoolean(null) is false. The fallback works one way only:
     * with just XDCR_ALT set to "true", asking for XDCR returns true, but with just XDCR set,
     * asking for XDCR_ALT returns false.
     */
    boolean featureIsAllowed(String name) {
        return ( Boolean.parseBoolean(licenseFeatures.get(name)) ||
               ( FeatureName.XDCR.equals(name) &&
                 Boolean.parseBoolean(licenseFeatures.get(FeatureName.XDCR_ALT)) ) );
    }

    byte[] getCanonicalizedBytes()
            throws IOException, ParserConfigurationException, JAXBException, TransformerException
    {
        if (document == null) {
            throw new IllegalStateException("internal error, document has not been set up");
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();

        JAXBContext context = JAXBContext.newInstance(LicenseType.class);
        Marshaller marshaller = context.createMarshaller();
        // The JAXB element is turned back into a DOM so that the permit subtree alone can be
        // serialized, rather than the whole license.
        marshaller.marshal(document, doc);

        // Punch down to signed license node
        NodeList childNodes = doc.getChildNodes();

        // Elements are matched by local name, so namespace prefixes do not affect the match. The
        // method returns from inside the loops, so only the first permit child of the first
        // license element is used.
        for (int ii = 0; ii < childNodes.getLength(); ii++) {
            Node licenseNode = childNodes.item(ii);
            if (licenseNode.getLocalName() != null && licenseNode.getLocalName().equals("license")) {
                NodeList licenseNodes = licenseNode.getChildNodes();
                for (int jj = 0; jj < licenseNodes.getLength(); jj++) {
                    Node permitNode = licenseNodes.item(jj);

                    if (permitNode.getLocalName() != null && permitNode.getLocalName().equals("permit") ) {
                        // Normalizing merges adjacent text nodes and drops empty ones, so the same
                        // content always yields the same serialized bytes.
                        permitNode.normalize();

                        // Serialize the permit node through a temporary file and return its bytes
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();
                        File tempfile = null;
                        try {
                            // The transformer writes to a temporary file, and that file is read
                            // back into an array sized from the file length.
                            tempfile = File.createTempFile("domtmp", "xml");
                        } catch (IOException io_ex ) {
                            throw new IOException("Attempt to normalize license file failed, unable to create file in /tmp: " + io_ex.getMessage());
                        }
                        StreamResult os = new StreamResult(tempfile);
                        transformer.transform(new DOMSource(permitNode), os);

                        byte[] bytes = new byte[(int)tempfile.length()];
                        FileInputStream is = new FileInputStream(tempfile);
                        is.read(bytes);
                        is.close();
                        tempfile.delete();
                        return bytes;
                    }
                }
            }
        }
        // Reached when no permit element sits directly under a license element; verifySignature
        // turns this exception into a LicenseException.
        throw new RuntimeException("Did not find permit node in license");
    }

    String abbreviatedSignature() {
        int len = signature.length();
        // Keeps the first and last 16 characters joined by three dots; for example, a 60-character
        // signature becomes 35 characters.
        return signature.substring(0, 16) + "..." + signature.substring(len - 16, len);
    }

    static String formattedSignatureString(String original) {

        String pad = "        ";
        // The signature is split after character 46 onto two lines, each indented by 8 spaces,
        // with a leading newline and a trailing newline plus four spaces; the input needs at least
        // 46 characters.
        String formatted = "\n" + pad + original.substring(0, 46) + "\n" + pad + original.substring(46) + "\n    ";
        return formatted;
    }

    static String normalizedSignatureString(String formatted) {
        // Remove line breaks and runs of whitespace between the base 64 characters
        String normalized = formatted.replaceAll("\\s\\s+|\\n|\\r", "");
        return normalized;
    }
}
