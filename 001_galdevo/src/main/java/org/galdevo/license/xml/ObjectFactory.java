package org.galdevo.license.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the org.galdevo.license.xml package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _License_QNAME = new QName("", "license");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: org.galdevo.license.xml
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link VersionsType }
     *
     */
    public VersionsType createVersionsType() {
        return new VersionsType();
    }

    /**
     * Create an instance of {@link LicenseType }
     *
     */
    public LicenseType createLicenseType() {
        return new LicenseType();
    }

    /**
     * Create an instance of {@link PermitType }
     *
     */
    public PermitType createPermitType() {
        return new PermitType();
    }

    /**
     * Create an instance of {@link IssuerType }
     *
     */
    public IssuerType createIssuerType() {
        return new IssuerType();
    }

    /**
     * Create an instance of {@link FeaturesType }
     *
     */
    public FeaturesType createFeaturesType() {
        return new FeaturesType();
    }

    /**
     * Create an instance of {@link LimitType }
     *
     */
    public LimitType createLimitType() {
        return new LimitType();
    }

    /**
     * Create an instance of {@link AllowType }
     *
     */
    public AllowType createAllowType() {
        return new AllowType();
    }

    /**
     * Create an instance of {@link VersionsType.Range }
     *
     */
    public VersionsType.Range createVersionsTypeRange() {
        return new VersionsType.Range();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LicenseType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "", name = "license")
    public JAXBElement<LicenseType> createLicense(LicenseType value) {
        return new JAXBElement<LicenseType>(_License_QNAME, LicenseType.class, null, value);
    }
}
