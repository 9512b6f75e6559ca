/*
 * Maps a plain interface entry, holding a realm interface and an optional permission set, to and
 * from XML through JAXB field access; its type attribute defaults to NIRVANA_SOCKET_PROTOCOL when
 * absent.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmNSPInterfaceEntry", propOrder = {
    "realmInterface",
    "interfacePermissionSet"
})
public class RealmNSPInterfaceEntry {

    @XmlElement(name = "RealmInterface", required = true)
    protected RealmInterfaceEntry realmInterface;
    @XmlElement(name = "InterfacePermissionSet")
    protected InterfacePermissionSet interfacePermissionSet;
    // The collapsing adapter trims and folds whitespace on unmarshal, so a padded token such as "
    // NIRVANA_SOCKET_PROTOCOL " is stored unpadded.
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

    // The fallback lives only in this getter; the field stays null, so marshalled XML omits the
    // attribute.
    public String getType() {
        if (type == null) {
            return "NIRVANA_SOCKET_PROTOCOL";
        } else {
            return type;
        }
    }

    public void setType(String value) {
        this.type = value;
    }

}
