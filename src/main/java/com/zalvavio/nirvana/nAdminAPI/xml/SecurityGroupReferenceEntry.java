/*
 * Root element naming a referenced security group by a single groupname attribute, mapped through
 * its field.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SecurityGroupReferenceEntry")
public class SecurityGroupReferenceEntry {

    /**
     * Has the same shape as RealmSecurityGroupEntry but a separate element name, so the two are
     * not interchangeable in XML.
     */
    @XmlAttribute(name = "groupname", required = true)
    protected String groupname;

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String value) {
        this.groupname = value;
    }

}
