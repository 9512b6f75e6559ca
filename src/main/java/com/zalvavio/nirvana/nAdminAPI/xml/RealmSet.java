/*
 * Root element wrapping the list of realm entries for XML binding.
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
    "realmEntry"
})
@XmlRootElement(name = "RealmSet")
public class RealmSet {

    @XmlElement(name = "RealmEntry", required = true)
    protected List<RealmEntry> realmEntry;

    // Lazily creates and returns the live list. Realms are added through it since there is no
    // setter, and the order in the list is the order written.
    public List<RealmEntry> getRealmEntry() {
        if (realmEntry == null) {
            realmEntry = new ArrayList<RealmEntry>();
        }
        return this.realmEntry;
    }

}
