package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p/>
 * Java class for anonymous complex type.
 * <p/>
 * <p/>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}ChannelEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"channelEntry"})
@XmlRootElement(name = "ChannelSet")
public class ChannelSet {

    // The list has no setter; JAXB writes this field directly, and callers change it through the
    // live list from the getter.
    @XmlElement(name = "ChannelEntry", required = true)
    protected List<ChannelEntry> channelEntry;

    /**
     * Gets the value of the channelEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getChannelEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ChannelEntry }
     */
    public List<ChannelEntry> getChannelEntry() {
        // The list is created on first access, so the getter never returns null; an empty list
        // marshals as an empty ChannelSet element.
        if (channelEntry == null) {
            channelEntry = new ArrayList<ChannelEntry>();
        }
        return this.channelEntry;
    }

}
