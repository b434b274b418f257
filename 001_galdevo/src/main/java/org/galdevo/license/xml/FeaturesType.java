package org.galdevo.license.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for featuresType complex type.</p>
 *
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 *
 * <pre>
 * &lt;complexType name="featuresType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="unrestricted" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="commandlogging" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="wanreplication" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="dractiveactive" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="allow" type="{}allowType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="trial" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "featuresType", propOrder = {
        "unrestricted",
        "commandlogging",
        "wanreplication",
        "dractiveactive",
        "allow"
})
public class FeaturesType {

    protected Boolean unrestricted;
    protected Boolean commandlogging;
    protected Boolean wanreplication;
    protected Boolean dractiveactive;
    protected List<AllowType> allow;
    @XmlAttribute(name = "trial")
    protected Boolean trial;

    /**
     * Gets the value of the unrestricted property.
     *
     * @return possible object is
     *         {@link Boolean }
     *
     */
    public Boolean isUnrestricted() {
        return unrestricted;
    }

    /**
     * Sets the value of the unrestricted property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     *
     */
    public void setUnrestricted(Boolean value) {
        this.unrestricted = value;
    }

    /**
     * Gets the value of the commandlogging property.
     *
     * @return possible object is
     *         {@link Boolean }
     *
     */
    public Boolean isCommandlogging() {
        return commandlogging;
    }

    /**
     * Sets the value of the commandlogging property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     *
     */
    public void setCommandlogging(Boolean value) {
        this.commandlogging = value;
    }

    /**
     * Gets the value of the wanreplication property.
     *
     * @return possible object is
     *         {@link Boolean }
     *
     */
    public Boolean isWanreplication() {
        return wanreplication;
    }

    /**
     * Sets the value of the wanreplication property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     *
     */
    public void setWanreplication(Boolean value) {
        this.wanreplication = value;
    }

    /**
     * Gets the value of the dractiveactive property.
     *
     * @return possible object is
     *         {@link Boolean }
     *
     */
    public Boolean isDractiveactive() {
        return dractiveactive;
    }

    /**
     * Sets the value of the dractiveactive property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     *
     */
    public void setDractiveactive(Boolean value) {
        this.dractiveactive = value;
    }

    /**
     * Gets the value of the allow property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the allow property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAllow().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AllowType }
     *
     *
     */
    public List<AllowType> getAllow() {
        if (allow == null) {
            allow = new ArrayList<AllowType>();
        }
        return this.allow;
    }

    /**
     * Gets the value of the trial property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isTrial() {
        return trial;
    }

    /**
     * Sets the value of the trial property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setTrial(Boolean value) {
        this.trial = value;
    }
}
