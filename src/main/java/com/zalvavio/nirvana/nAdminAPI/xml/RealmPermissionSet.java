/*
 * Root XML element holding two lists of access-control entries, one for individual entries and one
 * for group entries, each reached through a lazily created live list.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmACLEntry",
    "realmGroupACLEntry"
})
@XmlRootElement(name = "RealmPermissionSet")
public class RealmPermissionSet {

    // Neither list has a setter, so callers fill both through their getters; an empty or untouched
    // list marshals to no child elements.
    @XmlElement(name = "RealmACLEntry", required = true)
    protected List<RealmACLEntry> realmACLEntry;
    @XmlElement(name = "RealmGroupACLEntry", required = true)
    protected List<RealmGroupACLEntry> realmGroupACLEntry;

    public List<RealmACLEntry> getRealmACLEntry() {
        if (realmACLEntry == null) {
            realmACLEntry = new ArrayList<RealmACLEntry>();
        }
        return this.realmACLEntry;
    }

    public List<RealmGroupACLEntry> getRealmGroupACLEntry() {
        if (realmGroupACLEntry == null) {
            realmGroupACLEntry = new ArrayList<RealmGroupACLEntry>();
        }
        return this.realmGroupACLEntry;
    }

}
