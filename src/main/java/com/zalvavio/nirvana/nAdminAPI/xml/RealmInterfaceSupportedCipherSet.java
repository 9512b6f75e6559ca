package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}RealmInterfaceSupportedCipher" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmInterfaceSupportedCipher"
})
@XmlRootElement(name = "RealmInterfaceSupportedCipherSet")
public class RealmInterfaceSupportedCipherSet {

    // Marked required, but nothing here enforces that; an empty list, which the getter creates on
    // first access, still marshals to no cipher elements.
    @XmlElement(name = "RealmInterfaceSupportedCipher", required = true)
    protected List<RealmInterfaceSupportedCipher> realmInterfaceSupportedCipher;

    /**
     * Gets the value of the realmInterfaceSupportedCipher property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the realmInterfaceSupportedCipher property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmInterfaceSupportedCipher().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RealmInterfaceSupportedCipher }
     * 
     * 
     */
    public List<RealmInterfaceSupportedCipher> getRealmInterfaceSupportedCipher() {
        // The returned list is the live backing list, so changes to it are what gets written out.
        if (realmInterfaceSupportedCipher == null) {
            realmInterfaceSupportedCipher = new ArrayList<RealmInterfaceSupportedCipher>();
        }
        return this.realmInterfaceSupportedCipher;
    }

}
