package org.galdevo.license.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for licenseType complex type.</p>
 *
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 *
 * <pre>
 * &lt;complexType name="licenseType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="permit" type="{}permitType"/>
 *         &lt;element name="signature" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "licenseType", propOrder = {
        "permit",
        "signature"
})
public class LicenseType {

    @XmlElement(required = true)
    protected PermitType permit;
    @XmlElement(required = true)
    protected String signature;

    /**
     * Gets the value of the permit property.
     *
     * @return possible object is
     *         {@link PermitType }
     *
     */
    public PermitType getPermit() {
        return permit;
    }

    /**
     * Sets the value of the permit property.
     *
     * @param value allowed object is
     *              {@link PermitType }
     *
     */
    public void setPermit(PermitType value) {
        this.permit = value;
    }

    /**
     * Gets the value of the signature property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Sets the value of the signature property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setSignature(String value) {
        this.signature = value;
    }
}
