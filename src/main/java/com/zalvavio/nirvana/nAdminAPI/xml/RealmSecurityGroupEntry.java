/*
 * Root element carrying one groupname attribute, bound by JAXB through the field.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmSecurityGroupEntry")
public class RealmSecurityGroupEntry {

    /**
     * A null name is not rejected here, and JAXB omits the attribute when marshalling null.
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
