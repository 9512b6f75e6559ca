package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p/>
 * Java class for anonymous complex type.
 * <p/>
 * <p/>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SiteMember" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isPrime" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"siteMember"})
@XmlRootElement(name = "ClusterSite")
public class ClusterSite {

    // SiteMember children are the only element content; name and isPrime are attributes.
    @XmlElement(name = "SiteMember", required = true)
    protected List<SiteMember> siteMember;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // The field is named isPrime, so the generated accessors are isIsPrime and setIsPrime. A
    // primitive default means an unset flag is written as false.
    @XmlAttribute(name = "isPrime", required = true)
    protected boolean isPrime;

    /**
     * Gets the value of the siteMember property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getSiteMember().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link SiteMember }
     */
    public List<SiteMember> getSiteMember() {
        // The list is lazily created and live; an empty list writes no SiteMember elements.
        if (siteMember == null) {
            siteMember = new ArrayList<SiteMember>();
        }
        return this.siteMember;
    }

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the isPrime property.
     */
    public boolean isIsPrime() {
        return isPrime;
    }

    /**
     * Sets the value of the isPrime property.
     */
    public void setIsPrime(boolean value) {
        this.isPrime = value;
    }

}
