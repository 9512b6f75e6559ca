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
 *         &lt;element ref="{}ChannelACLEntry" maxOccurs="unbounded"/>
 *         &lt;element ref="{}ChannelGroupACLEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"channelACLEntry", "channelGroupACLEntry"})
@XmlRootElement(name = "ChannelPermissionSet")
public class ChannelPermissionSet {

    // propOrder writes every ChannelACLEntry before any ChannelGroupACLEntry, whatever order the
    // entries were added in.
    @XmlElement(name = "ChannelACLEntry", required = true)
    protected List<ChannelACLEntry> channelACLEntry;
    @XmlElement(name = "ChannelGroupACLEntry", required = true)
    protected List<ChannelGroupACLEntry> channelGroupACLEntry;

    /**
     * Gets the value of the channelACLEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getChannelACLEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ChannelACLEntry }
     */
    public List<ChannelACLEntry> getChannelACLEntry() {
        // The list is lazily created. An empty list produces no ChannelACLEntry elements, despite
        // required=true and the schema's minimum of one.
        if (channelACLEntry == null) {
            channelACLEntry = new ArrayList<ChannelACLEntry>();
        }
        return this.channelACLEntry;
    }

    /**
     * Gets the value of the channelGroupACLEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getChannelGroupACLEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ChannelGroupACLEntry }
     */
    public List<ChannelGroupACLEntry> getChannelGroupACLEntry() {
        // This uses the same live-list contract: callers add entries through the returned
        // reference, and no setter exists.
        if (channelGroupACLEntry == null) {
            channelGroupACLEntry = new ArrayList<ChannelGroupACLEntry>();
        }
        return this.channelGroupACLEntry;
    }

}
