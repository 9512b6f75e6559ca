package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same shape as the other plugin entry types: one repeated PluginConfigEntry list that is filled
 * directly through its field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NirvanaXMLPluginEntry", propOrder = {
    "pluginConfigEntry"
})
public class NirvanaXMLPluginEntry {

    // Null until the first getter call or until an unmarshal that finds at least one entry.
    @XmlElement(name = "PluginConfigEntry")
    protected List<PluginConfigEntryType> pluginConfigEntry;

    /**
     * Gets the value of the pluginConfigEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pluginConfigEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPluginConfigEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PluginConfigEntryType }
     * 
     * 
     */
    public List<PluginConfigEntryType> getPluginConfigEntry() {
        // Lazy creation means callers never receive null, and an entry with no PluginConfigEntry
        // elements gives an empty list rather than null.
        if (pluginConfigEntry == null) {
            pluginConfigEntry = new ArrayList<PluginConfigEntryType>();
        }
        return this.pluginConfigEntry;
    }

}
