/*
 * Root element listing security groups, each a RealmSecurityGroup, for XML binding.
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
    "realmSecurityGroup"
})
@XmlRootElement(name = "RealmSecurityGroupSet")
public class RealmSecurityGroupSet {

    @XmlElement(name = "RealmSecurityGroup", required = true)
    protected List<RealmSecurityGroup> realmSecurityGroup;

    // Returns the live list, creating it on the first call. With no setter, callers add groups
    // through it, and JAXB fills the same field when unmarshalling.
    public List<RealmSecurityGroup> getRealmSecurityGroup() {
        if (realmSecurityGroup == null) {
            realmSecurityGroup = new ArrayList<RealmSecurityGroup>();
        }
        return this.realmSecurityGroup;
    }

}
