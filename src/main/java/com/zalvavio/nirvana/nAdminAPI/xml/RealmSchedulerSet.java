/*
 * Root element wrapping a list of Scheduler entries for XML binding.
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
    "scheduler"
})
@XmlRootElement(name = "RealmSchedulerSet")
public class RealmSchedulerSet {

    @XmlElement(name = "Scheduler", required = true)
    protected List<Scheduler> scheduler;

    // Creates the list on first call and returns it live; with no setter, schedulers are added
    // through this list.
    public List<Scheduler> getScheduler() {
        if (scheduler == null) {
            scheduler = new ArrayList<Scheduler>();
        }
        return this.scheduler;
    }

}
