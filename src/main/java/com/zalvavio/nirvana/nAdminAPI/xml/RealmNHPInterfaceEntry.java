package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for RealmNHPInterfaceEntry complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmNHPInterfaceEntry", propOrder = {
    "realmInterface",
    "realmInterfacePlugin",
    "interfacePermissionSet",
    "javascriptConfigEntry"
})
public class RealmNHPInterfaceEntry {

    // Only the interface element is required; the plugin list, permission set and script config
    // are optional and may be null, apart from the lazily created list.
    @XmlElement(name = "RealmInterface", required = true)
    protected RealmInterfaceEntry realmInterface;
    @XmlElement(name = "RealmInterfacePlugin")
    protected List<RealmInterfacePluginEntry> realmInterfacePlugin;
    @XmlElement(name = "InterfacePermissionSet")
    protected InterfacePermissionSet interfacePermissionSet;
    @XmlElement(name = "JavascriptConfigEntry")
    protected JavascriptConfigEntryType javascriptConfigEntry;
    // The type attribute is whitespace-collapsed when read and typed as NMTOKEN in the schema, but
    // any string can be set through the setter.
    @XmlAttribute(name = "type")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String type;

    /**
     * Gets the value of the realmInterface property.
     * 
     * @return possible object is {@link RealmInterfaceEntry }
     * 
     */
    public RealmInterfaceEntry getRealmInterface() {
        return realmInterface;
    }

    /**
     * Sets the value of the realmInterface property.
     * 
     * @param value allowed object is {@link RealmInterfaceEntry }
     * 
     */
    public void setRealmInterface(RealmInterfaceEntry value) {
        this.realmInterface = value;
    }

    /**
     * Gets the value of the realmInterfacePlugin property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the realmInterfacePlugin property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRealmInterfacePlugin().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link RealmInterfacePluginEntry }
     * 
     * 
     */
    public List<RealmInterfacePluginEntry> getRealmInterfacePlugin() {
        // Lazy creation returns the live list; changes to it are marshalled with this entry.
        if (realmInterfacePlugin == null) {
            realmInterfacePlugin = new ArrayList<RealmInterfacePluginEntry>();
        }
        return this.realmInterfacePlugin;
    }

    /**
     * Gets the value of the interfacePermissionSet property.
     * 
     * @return possible object is {@link InterfacePermissionSet }
     * 
     */
    public InterfacePermissionSet getInterfacePermissionSet() {
        return interfacePermissionSet;
    }

    /**
     * Sets the value of the interfacePermissionSet property.
     * 
     * @param value allowed object is {@link InterfacePermissionSet }
     * 
     */
    public void setInterfacePermissionSet(InterfacePermissionSet value) {
        this.interfacePermissionSet = value;
    }

    /**
     * Gets the value of the javascriptConfigEntry property.
     * 
     * @return possible object is {@link JavascriptConfigEntryType }
     * 
     */
    public JavascriptConfigEntryType getJavascriptConfigEntry() {
        return javascriptConfigEntry;
    }

    /**
     * Sets the value of the javascriptConfigEntry property.
     * 
     * @param value allowed object is {@link JavascriptConfigEntryType }
     * 
     */
    public void setJavascriptConfigEntry(JavascriptConfigEntryType value) {
        this.javascriptConfigEntry = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType() {
        // When absent, the type reads as "NIRVANA_HTTP_PROTOCOL", but the field stays null, so the
        // attribute is left out when written back.
        if (type == null) {
            return "NIRVANA_HTTP_PROTOCOL";
        } else {
            return type;
        }
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setType(String value) {
        this.type = value;
    }

}
