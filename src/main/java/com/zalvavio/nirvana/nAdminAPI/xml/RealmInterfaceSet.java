package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RealmInterfaceSet complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmInterfaceSet", propOrder = {
    "realmNSPInterface",
    "realmNHPInterface",
    "realmNSPSInterface",
    "realmNHPSInterface",
    "realmSHMConfiguration",
    "realmMulticastConfiguration"
})
public class RealmInterfaceSet {

    // All six lists are optional and repeatable; an element missing from the document leaves its
    // field null until the getter is first called.
    @XmlElement(name = "RealmNSPInterface")
    protected List<RealmNSPInterfaceEntry> realmNSPInterface;
    @XmlElement(name = "RealmNHPInterface")
    protected List<RealmNHPInterfaceEntry> realmNHPInterface;
    @XmlElement(name = "RealmNSPSInterface")
    protected List<RealmNSPSInterfaceEntry> realmNSPSInterface;
    @XmlElement(name = "RealmNHPSInterface")
    protected List<RealmNHPSInterfaceEntry> realmNHPSInterface;
    @XmlElement(name = "RealmSHMConfiguration")
    protected List<RealmSHMConfigurationEntry> realmSHMConfiguration;
    @XmlElement(name = "RealmMulticastConfiguration")
    protected List<RealmMulticastConfigurationEntry> realmMulticastConfiguration;

    /**
     * Gets the value of the realmNSPInterface property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the realmNSPInterface property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmNSPInterface().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RealmNSPInterfaceEntry }
     * 
     * 
     */
    public List<RealmNSPInterfaceEntry> getRealmNSPInterface() {
        // Lazy creation means a getter never returns null, but merely calling it allocates an
        // empty list. Callers should add to the returned list, since there is no setter to replace
        // it.
        if (realmNSPInterface == null) {
            realmNSPInterface = new ArrayList<RealmNSPInterfaceEntry>();
        }
        return this.realmNSPInterface;
    }

    /**
     * Gets the value of the realmNHPInterface property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the realmNHPInterface property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmNHPInterface().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RealmNHPInterfaceEntry }
     * 
     * 
     */
    public List<RealmNHPInterfaceEntry> getRealmNHPInterface() {
        if (realmNHPInterface == null) {
            realmNHPInterface = new ArrayList<RealmNHPInterfaceEntry>();
        }
        return this.realmNHPInterface;
    }

    /**
     * Gets the value of the realmNSPSInterface property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the realmNSPSInterface property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmNSPSInterface().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RealmNSPSInterfaceEntry }
     * 
     * 
     */
    public List<RealmNSPSInterfaceEntry> getRealmNSPSInterface() {
        if (realmNSPSInterface == null) {
            realmNSPSInterface = new ArrayList<RealmNSPSInterfaceEntry>();
        }
        return this.realmNSPSInterface;
    }

    /**
     * Gets the value of the realmNHPSInterface property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the realmNHPSInterface property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmNHPSInterface().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RealmNHPSInterfaceEntry }
     * 
     * 
     */
    public List<RealmNHPSInterfaceEntry> getRealmNHPSInterface() {
        if (realmNHPSInterface == null) {
            realmNHPSInterface = new ArrayList<RealmNHPSInterfaceEntry>();
        }
        return this.realmNHPSInterface;
    }

    // Same lazy, live list as the interface getters: adding to the result changes what gets
    // marshalled.
    public List<RealmSHMConfigurationEntry> getRealmSHMConfiguration() {
        if (realmSHMConfiguration == null) {
            realmSHMConfiguration = new ArrayList<RealmSHMConfigurationEntry>();
        }
        return this.realmSHMConfiguration;
    }

    // Same lazy, live list contract. Each entry holds a basic, a security and an advanced block.
    public List<RealmMulticastConfigurationEntry> getRealmMulticastConfiguration() {
        if (realmMulticastConfiguration == null) {
            realmMulticastConfiguration = new ArrayList<RealmMulticastConfigurationEntry>();
        }
        return this.realmMulticastConfiguration;
    }

}
