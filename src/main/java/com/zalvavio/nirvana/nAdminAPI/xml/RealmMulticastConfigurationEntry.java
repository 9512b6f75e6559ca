package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RealmMulticastConfigurationEntry complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RealmMulticastConfigurationEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}RealmMulticastBasicConfigurationEntry"/>
 *         &lt;element ref="{}RealmMulticastSecurityConfigurationEntry"/>
 *         &lt;element ref="{}RealmMulticastAdvancedConfigurationEntry"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastConfigurationEntry", propOrder = {
    "realmMulticastBasicConfigurationEntry",
    "realmMulticastSecurityConfigurationEntry",
    "realmMulticastAdvancedConfigurationEntry"
})
public class RealmMulticastConfigurationEntry {

    // Element order is fixed by propOrder: basic, then security, then advanced. All three are
    // required by the annotation, but the getters can still return null if a block was never set.
    @XmlElement(name = "RealmMulticastBasicConfigurationEntry", required = true)
    protected RealmMulticastBasicConfigurationEntry realmMulticastBasicConfigurationEntry;
    @XmlElement(name = "RealmMulticastSecurityConfigurationEntry", required = true)
    protected RealmMulticastSecurityConfigurationEntry realmMulticastSecurityConfigurationEntry;
    @XmlElement(name = "RealmMulticastAdvancedConfigurationEntry", required = true)
    protected RealmMulticastAdvancedConfigurationEntry realmMulticastAdvancedConfigurationEntry;

    /**
     * Gets the value of the realmMulticastBasicConfigurationEntry property.
     * 
     * @return possible object is {@link RealmMulticastBasicConfigurationEntry }
     * 
     */
    public RealmMulticastBasicConfigurationEntry getRealmMulticastBasicConfigurationEntry() {
        // No default object is created here, unlike the list getters; callers must check for null
        // before reading the nested defaults.
        return realmMulticastBasicConfigurationEntry;
    }

    /**
     * Sets the value of the realmMulticastBasicConfigurationEntry property.
     * 
     * @param value allowed object is {@link RealmMulticastBasicConfigurationEntry }
     * 
     */
    public void setRealmMulticastBasicConfigurationEntry(RealmMulticastBasicConfigurationEntry value) {
        this.realmMulticastBasicConfigurationEntry = value;
    }

    /**
     * Gets the value of the realmMulticastSecurityConfigurationEntry property.
     * 
     * @return possible object is {@link RealmMulticastSecurityConfigurationEntry }
     * 
     */
    public RealmMulticastSecurityConfigurationEntry getRealmMulticastSecurityConfigurationEntry() {
        return realmMulticastSecurityConfigurationEntry;
    }

    /**
     * Sets the value of the realmMulticastSecurityConfigurationEntry property.
     * 
     * @param value allowed object is {@link RealmMulticastSecurityConfigurationEntry }
     * 
     */
    public void setRealmMulticastSecurityConfigurationEntry(RealmMulticastSecurityConfigurationEntry value) {
        this.realmMulticastSecurityConfigurationEntry = value;
    }

    /**
     * Gets the value of the realmMulticastAdvancedConfigurationEntry property.
     * 
     * @return possible object is {@link RealmMulticastAdvancedConfigurationEntry }
     * 
     */
    public RealmMulticastAdvancedConfigurationEntry getRealmMulticastAdvancedConfigurationEntry() {
        // The advanced block supplies its own defaults only once it exists; a null block gives no
        // defaults.
        return realmMulticastAdvancedConfigurationEntry;
    }

    /**
     * Sets the value of the realmMulticastAdvancedConfigurationEntry property.
     * 
     * @param value allowed object is {@link RealmMulticastAdvancedConfigurationEntry }
     * 
     */
    public void setRealmMulticastAdvancedConfigurationEntry(RealmMulticastAdvancedConfigurationEntry value) {
        this.realmMulticastAdvancedConfigurationEntry = value;
    }

}
