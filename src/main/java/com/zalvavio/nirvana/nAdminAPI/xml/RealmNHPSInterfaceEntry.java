/*
 * Maps an interface entry holding a realm interface, plugins, permissions, SSL settings, supported
 * ciphers and JavaScript settings to and from XML through JAXB. Because access is FIELD-based,
 * JAXB reads and writes the fields directly, and the getters and setters serve only Java callers.
 * Child elements are written in propOrder sequence. The two Boolean flags and the type attribute
 * sit on the element itself.
 */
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
 * Each propOrder entry must match a field name exactly, because JAXB rejects the class when
 * building its context if a listed property does not exist.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmNHPSInterfaceEntry", propOrder = {
    "realmInterface",
    "realmInterfacePlugin",
    "interfacePermissionSet",
    "realmInterfaceSSLConfig",
    "realmInterfaceSupportedCipherSet",
    "javascriptConfigEntry"
})
public class RealmNHPSInterfaceEntry {

    // The required flag only marks the element as mandatory in the mapping and any generated
    // schema; the setter still accepts null.
    @XmlElement(name = "RealmInterface", required = true)
    protected RealmInterfaceEntry realmInterface;
    @XmlElement(name = "RealmInterfacePlugin")
    protected List<RealmInterfacePluginEntry> realmInterfacePlugin;
    @XmlElement(name = "InterfacePermissionSet")
    protected InterfacePermissionSet interfacePermissionSet;
    @XmlElement(name = "RealmInterfaceSSLConfig", required = true)
    protected RealmInterfaceSSLConfig realmInterfaceSSLConfig;
    @XmlElement(name = "RealmInterfaceSupportedCipherSet", required = true)
    protected RealmInterfaceSupportedCipherSet realmInterfaceSupportedCipherSet;
    @XmlElement(name = "JavascriptConfigEntry")
    protected JavascriptConfigEntryType javascriptConfigEntry;
    // Wrapper types let an absent attribute stay null, and JAXB then leaves it out when
    // marshalling instead of writing false.
    @XmlAttribute(name = "EnableWebSockets")
    protected Boolean enableWebSockets;
    @XmlAttribute(name = "EnableNativeComet")
    protected Boolean enableNativeComet;
    // On unmarshal the collapsing adapter trims surrounding whitespace and folds inner runs to one
    // space, so " NIRVANA_HTTP_PROTOCOL_SECURE " arrives without padding.
    @XmlAttribute(name = "type")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String type;

    public RealmInterfaceEntry getRealmInterface() {
        return realmInterface;
    }

    public void setRealmInterface(RealmInterfaceEntry value) {
        this.realmInterface = value;
    }

    // Returns the live backing list, creating an empty one on the first call. There is no setter,
    // so callers add or remove plugins through this list.
    public List<RealmInterfacePluginEntry> getRealmInterfacePlugin() {
        if (realmInterfacePlugin == null) {
            realmInterfacePlugin = new ArrayList<RealmInterfacePluginEntry>();
        }
        return this.realmInterfacePlugin;
    }

    public InterfacePermissionSet getInterfacePermissionSet() {
        return interfacePermissionSet;
    }

    public void setInterfacePermissionSet(InterfacePermissionSet value) {
        this.interfacePermissionSet = value;
    }

    public RealmInterfaceSSLConfig getRealmInterfaceSSLConfig() {
        return realmInterfaceSSLConfig;
    }

    public void setRealmInterfaceSSLConfig(RealmInterfaceSSLConfig value) {
        this.realmInterfaceSSLConfig = value;
    }

    public RealmInterfaceSupportedCipherSet getRealmInterfaceSupportedCipherSet() {
        return realmInterfaceSupportedCipherSet;
    }

    public void setRealmInterfaceSupportedCipherSet(RealmInterfaceSupportedCipherSet value) {
        this.realmInterfaceSupportedCipherSet = value;
    }

    public JavascriptConfigEntryType getJavascriptConfigEntry() {
        return javascriptConfigEntry;
    }

    public void setJavascriptConfigEntry(JavascriptConfigEntryType value) {
        this.javascriptConfigEntry = value;
    }

    // Returns null when the attribute was absent, so unboxing the result into a boolean throws
    // NullPointerException.
    public Boolean isEnableWebSockets() {
        return enableWebSockets;
    }

    public void setEnableWebSockets(Boolean value) {
        this.enableWebSockets = value;
    }

    public Boolean isEnableNativeComet() {
        return enableNativeComet;
    }

    public void setEnableNativeComet(Boolean value) {
        this.enableNativeComet = value;
    }

    // When no type was set or read, the default is returned but the field stays null. Marshalling
    // then omits the attribute, while callers still see the default.
    public String getType() {
        if (type == null) {
            return "NIRVANA_HTTP_PROTOCOL_SECURE";
        } else {
            return type;
        }
    }

    // Passing null brings back the default that getType reports.
    public void setType(String value) {
        this.type = value;
    }

}
