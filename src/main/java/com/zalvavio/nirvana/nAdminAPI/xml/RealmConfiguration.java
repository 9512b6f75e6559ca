/*
 * Binds a RealmConfiguration root element that holds a repeated list of ConfigGroup children.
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
    "configGroup"
})
@XmlRootElement(name = "RealmConfiguration")
public class RealmConfiguration {

    @XmlElement(name = "ConfigGroup", required = true)
    protected List<ConfigGroup> configGroup;

    // Creates the list lazily and returns the live list, never null. There is no setter, so
    // callers change the configuration groups by editing the returned list.
    public List<ConfigGroup> getConfigGroup() {
        if (configGroup == null) {
            configGroup = new ArrayList<ConfigGroup>();
        }
        return this.configGroup;
    }

}
