/*
 * Root element describing one security group: a single entry naming it, followed by subject
 * entries and entries naming further groups, written in that order by propOrder.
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
    "realmSecurityGroupEntry",
    "securityGroupSubjectEntry",
    "securityGroupReferenceEntry"
})
@XmlRootElement(name = "RealmSecurityGroup")
public class RealmSecurityGroup {

    // The naming entry is a single object with a setter, whereas the two lists below are reachable
    // only through their getters.
    @XmlElement(name = "RealmSecurityGroupEntry", required = true)
    protected RealmSecurityGroupEntry realmSecurityGroupEntry;
    @XmlElement(name = "SecurityGroupSubjectEntry", required = true)
    protected List<SecurityGroupSubjectEntry> securityGroupSubjectEntry;
    @XmlElement(name = "SecurityGroupReferenceEntry", required = true)
    protected List<SecurityGroupReferenceEntry> securityGroupReferenceEntry;

    public RealmSecurityGroupEntry getRealmSecurityGroupEntry() {
        return realmSecurityGroupEntry;
    }

    public void setRealmSecurityGroupEntry(RealmSecurityGroupEntry value) {
        this.realmSecurityGroupEntry = value;
    }

    // Lazily creates and returns the live subject list; an empty list marshals to no elements.
    public List<SecurityGroupSubjectEntry> getSecurityGroupSubjectEntry() {
        if (securityGroupSubjectEntry == null) {
            securityGroupSubjectEntry = new ArrayList<SecurityGroupSubjectEntry>();
        }
        return this.securityGroupSubjectEntry;
    }

    // Uses the same lazy pattern; each reference carries just a group name, as
    // SecurityGroupReferenceEntry shows.
    public List<SecurityGroupReferenceEntry> getSecurityGroupReferenceEntry() {
        if (securityGroupReferenceEntry == null) {
            securityGroupReferenceEntry = new ArrayList<SecurityGroupReferenceEntry>();
        }
        return this.securityGroupReferenceEntry;
    }

}
