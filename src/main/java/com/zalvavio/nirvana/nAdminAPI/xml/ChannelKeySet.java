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
 *         &lt;element ref="{}ChannelKeyEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"channelKeyEntry"})
@XmlRootElement(name = "ChannelKeySet")
public class ChannelKeySet {

    // The list is lazily created and has no setter; to replace the contents, clear and refill the
    // list returned by the getter.
    @XmlElement(name = "ChannelKeyEntry", required = true)
    protected List<ChannelKeyEntry> channelKeyEntry;

    /**
     * Gets the value of the channelKeyEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getChannelKeyEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ChannelKeyEntry }
     */
    public List<ChannelKeyEntry> getChannelKeyEntry() {
        // A null check before creating the list keeps repeated calls returning the same instance,
        // so edits through one reference are seen by the next.
        if (channelKeyEntry == null) {
            channelKeyEntry = new ArrayList<ChannelKeyEntry>();
        }
        return this.channelKeyEntry;
    }

}
