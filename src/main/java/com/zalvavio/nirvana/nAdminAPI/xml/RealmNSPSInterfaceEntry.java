/*
 * Maps an interface entry that adds SSL settings and a supported cipher set to the realm interface
 * and permission set, converting to and from XML through JAXB field access. Elements follow
 * propOrder. The type attribute reports NIRVANA_SOCKET_PROTOCOL_SECURE when it was never set or
 * read.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Output element order follows this list, and every name here must be a field of this class or
 * JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmNSPSInterfaceEntry", propOrder = {
    "realmInterface",
    "interfacePermissionSet",
    "realmInterfaceSSLConfig",
    "realmInterfaceSupportedCipherSet"
})
public class RealmNSPSInterfaceEntry {

    @XmlElement(name = "RealmInterface", required = true)
    protected RealmInterfaceEntry realmInterface;
    @XmlElement(name = "InterfacePermissionSet")
    protected InterfacePermissionSet interfacePermissionSet;
    // Both SSL elements are flagged required in the mapping, unlike the optional permission set,
    // but the setters accept null.
    @XmlElement(name = "RealmInterfaceSSLConfig", required = true)
    protected RealmInterfaceSSLConfig realmInterfaceSSLConfig;
    @XmlElement(name = "RealmInterfaceSupportedCipherSet", required = true)
    protected RealmInterfaceSupportedCipherSet realmInterfaceSupportedCipherSet;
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

    // Only this getter applies the default. setType(null) restores it, and marshalling then writes
    // no type attribute.
    public String getType() {
        if (type == null) {
            return "NIRVANA_SOCKET_PROTOCOL_SECURE";
        } else {
            return type;
        }
    }

    public void setType(String value) {
        this.type = value;
    }

}
