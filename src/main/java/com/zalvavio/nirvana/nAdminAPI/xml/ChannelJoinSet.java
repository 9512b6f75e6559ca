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
 *         &lt;element ref="{}ChannelJoinEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"channelJoinEntry"})
@XmlRootElement(name = "ChannelJoinSet")
public class ChannelJoinSet {

    // The list starts as null and has no setter. Callers add entries through the live list from
    // the getter, and JAXB fills the field directly when unmarshalling.
    @XmlElement(name = "ChannelJoinEntry", required = true)
    protected List<ChannelJoinEntry> channelJoinEntry;

    /**
     * Gets the value of the channelJoinEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getChannelJoinEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ChannelJoinEntry }
     */
    public List<ChannelJoinEntry> getChannelJoinEntry() {
        // This lazily creates the list so that callers never get null. An empty list marshals to
        // no ChannelJoinEntry children, although the schema expects at least one.
        if (channelJoinEntry == null) {
            channelJoinEntry = new ArrayList<ChannelJoinEntry>();
        }
        return this.channelJoinEntry;
    }

}
