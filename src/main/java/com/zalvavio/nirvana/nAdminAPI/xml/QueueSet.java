/*
 * Wraps a repeated QueueEntry child list as the QueueSet root element.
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
    "queueEntry"
})
@XmlRootElement(name = "QueueSet")
public class QueueSet {

    @XmlElement(name = "QueueEntry", required = true)
    protected List<QueueEntry> queueEntry;

    // Creates the list lazily on the first call and hands back the live instance, so it never
    // returns null. Entries are added by editing the returned list.
    public List<QueueEntry> getQueueEntry() {
        if (queueEntry == null) {
            queueEntry = new ArrayList<QueueEntry>();
        }
        return this.queueEntry;
    }

}
