package org.galdevo.license.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for versionsType complex type: the database versions a license permits.</p>
 *
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 *
 * <pre>
 * &lt;complexType name="versionsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="range" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="min" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="max" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionsType", propOrder = {
        "range"
})
public class VersionsType {

    protected List<VersionsType.Range> range;

    /**
     * Gets the value of the range property, the live list (never null).
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VersionsType.Range }
     *
     *
     */
    public List<VersionsType.Range> getRange() {
        if (range == null) {
            range = new ArrayList<VersionsType.Range>();
        }
        return this.range;
    }

    /**
     * <p>Java class for anonymous complex type: one range of versions. A missing bound leaves
     * that side open.</p>
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Range {

        @XmlAttribute(name = "min")
        protected String min;
        @XmlAttribute(name = "max")
        protected String max;

        /**
         * Gets the value of the min property.
         *
         * @return possible object is
         *         {@link String }
         *
         */
        public String getMin() {
            return min;
        }

        /**
         * Gets the value of the max property.
         *
         * @return possible object is
         *         {@link String }
         *
         */
        public String getMax() {
            return max;
        }
    }
}
