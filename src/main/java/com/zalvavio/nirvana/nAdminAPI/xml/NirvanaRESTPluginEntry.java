package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NirvanaRESTPluginEntry complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NirvanaRESTPluginEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}PluginConfigEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NirvanaRESTPluginEntry", propOrder = {
    "pluginConfigEntry"
})
public class NirvanaRESTPluginEntry {

    // Optional and repeatable. The field stays null until the getter is first called or
    // unmarshalling adds an entry.
    @XmlElement(name = "PluginConfigEntry")
    protected List<PluginConfigEntryType> pluginConfigEntry;

    /**
     * Gets the value of the pluginConfigEntry property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pluginConfigEntry property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getPluginConfigEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link PluginConfigEntryType }
     * 
     * 
     */
    public List<PluginConfigEntryType> getPluginConfigEntry() {
        // Created on demand so callers always get a list. Changes to the returned list go straight
        // into this object.
        if (pluginConfigEntry == null) {
            pluginConfigEntry = new ArrayList<PluginConfigEntryType>();
        }
        return this.pluginConfigEntry;
    }

}
