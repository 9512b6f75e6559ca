/*
 * Gathers queue permission entries under a QueuePermissionSet root element, and propOrder writes
 * every QueueACLEntry child before any QueueGroupACLEntry child.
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
    "queueACLEntry",
    "queueGroupACLEntry"
})
@XmlRootElement(name = "QueuePermissionSet")
public class QueuePermissionSet {

    @XmlElement(name = "QueueACLEntry", required = true)
    protected List<QueueACLEntry> queueACLEntry;
    @XmlElement(name = "QueueGroupACLEntry", required = true)
    protected List<QueueGroupACLEntry> queueGroupACLEntry;

    // Creates the list on the first call and returns the live list rather than a copy, so callers
    // add or remove entries through it. There is no setter.
    public List<QueueACLEntry> getQueueACLEntry() {
        if (queueACLEntry == null) {
            queueACLEntry = new ArrayList<QueueACLEntry>();
        }
        return this.queueACLEntry;
    }

    // Uses the same lazy creation as the other list. An empty list marshals to no
    // QueueGroupACLEntry elements.
    public List<QueueGroupACLEntry> getQueueGroupACLEntry() {
        if (queueGroupACLEntry == null) {
            queueGroupACLEntry = new ArrayList<QueueGroupACLEntry>();
        }
        return this.queueGroupACLEntry;
    }

}
