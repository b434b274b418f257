package org.galdevo.license.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for permitType complex type.</p>
 *
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 *
 * <pre>
 * &lt;complexType name="permitType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string" default="Enterprise Edition"/>
 *         &lt;element name="issuer" type="{}issuerType"/>
 *         &lt;element name="issuedate" type="{http://www.w3.org/2001/XMLSchema}date" default="1970-01-01"/>
 *         &lt;element name="licensee" type="{http://www.w3.org/2001/XMLSchema}string" default="GaldeVo User"/>
 *         &lt;element name="expiration" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *         &lt;element name="corecount" type="{}limitType" minOccurs="0"/>
 *         &lt;element name="hostcount" type="{}limitType" minOccurs="0"/>
 *         &lt;element name="features" type="{}featuresType"/>
 *         &lt;element name="note" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="versions" type="{}versionsType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="scheme" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "permitType", propOrder = {
    "type",
            "issuer",
            "issuedate",
            "licensee",
            "expiration",
            "corecount",
            "hostcount",
            "features",
            "note",
            "versions"
})
public class PermitType {

    @XmlElement(defaultValue = "Enterprise Edition")
    protected String type;
    @XmlElement(required = true)
    protected IssuerType issuer;
    @XmlElement(defaultValue = "1970-01-01")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar issuedate;
    @XmlElement(defaultValue = "GaldeVo User")
    protected String licensee;
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar expiration;
    protected LimitType corecount;
    protected LimitType hostcount;
    @XmlElement(required = true)
    protected FeaturesType features;
    @XmlElement(defaultValue = "")
    protected String note;
    protected VersionsType versions;
    @XmlAttribute(name = "version")
    protected Integer version;
    @XmlAttribute(name = "scheme")
    protected Integer scheme;

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the issuer property.
     *
     * @return possible object is
     *         {@link IssuerType }
     *
     */
    public IssuerType getIssuer() {
        return issuer;
    }

    /**
     * Sets the value of the issuer property.
     *
     * @param value allowed object is
     *              {@link IssuerType }
     *
     */
    public void setIssuer(IssuerType value) {
        this.issuer = value;
    }

    /**
     * Gets the value of the issuedate property.
     *
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getIssuedate() {
        return issuedate;
    }

    /**
     * Sets the value of the issuedate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     *
     */
    public void setIssuedate(XMLGregorianCalendar value) {
        this.issuedate = value;
    }

    /**
     * Gets the value of the licensee property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * Sets the value of the licensee property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setLicensee(String value) {
        this.licensee = value;
    }

    /**
     * Gets the value of the expiration property.
     *
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getExpiration() {
        return expiration;
    }

    /**
     * Sets the value of the expiration property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     *
     */
    public void setExpiration(XMLGregorianCalendar value) {
        this.expiration = value;
    }

    /**
     * Gets the value of the corecount property.
     *
     * @return possible object is
     *         {@link LimitType }
     *
     */
    public LimitType getCorecount() {
        return corecount;
    }

    /**
     * Sets the value of the corecount property.
     *
     * @param value allowed object is
     *              {@link LimitType }
     *
     */
    public void setCorecount(LimitType value) {
        this.corecount = value;
    }

    /**
     * Gets the value of the hostcount property.
     *
     * @return possible object is
     *         {@link LimitType }
     *
     */
    public LimitType getHostcount() {
        return hostcount;
    }

    /**
     * Sets the value of the hostcount property.
     *
     * @param value allowed object is
     *              {@link LimitType }
     *
     */
    public void setHostcount(LimitType value) {
        this.hostcount = value;
    }

    /**
     * Gets the value of the features property.
     *
     * @return possible object is
     *         {@link FeaturesType }
     *
     */
    public FeaturesType getFeatures() {
        return features;
    }

    /**
     * Sets the value of the features property.
     *
     * @param value allowed object is
     *              {@link FeaturesType }
     *
     */
    public void setFeatures(FeaturesType value) {
        this.features = value;
    }

    /**
     * Gets the value of the note property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getNote() {
        return note;
    }

    /**
     * Sets the value of the note property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setNote(String value) {
        this.note = value;
    }

    /**
     * Gets the value of the versions property.
     *
     * @return possible object is
     *         {@link VersionsType }
     *
     */
    public VersionsType getVersions() {
        return versions;
    }

    /**
     * Sets the value of the versions property.
     *
     * @param value allowed object is
     *              {@link VersionsType }
     *
     */
    public void setVersions(VersionsType value) {
        this.versions = value;
    }

    /**
     * Gets the value of the version property, 4 when it is not set.
     *
     * @return the version
     *
     */
    public int getVersion() {
        if (version == null) {
            return 4;
        } else {
            return version;
        }
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link Integer }
     *
     */
    public void setVersion(Integer value) {
        this.version = value;
    }

    /**
     * Gets the value of the scheme property.
     *
     * @return possible object is
     *         {@link Integer }
     *
     */
    public Integer getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     *
     * @param value allowed object is
     *              {@link Integer }
     *
     */
    public void setScheme(Integer value) {
        this.scheme = value;
    }
}
