package com.zalvavio.nirvana.nAdminAPI.xml;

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
 *         &lt;element ref="{}ChannelAttributesEntry"/>
 *         &lt;element ref="{}StorePropertiesEntry"/>
 *         &lt;element ref="{}ChannelPermissionSet"/>
 *         &lt;element ref="{}ChannelKeySet"/>
 *         &lt;element ref="{}ChannelJoinSet"/>
 *         &lt;element ref="{}DurableSet"/>
 *         &lt;element ref="{}EventsSet"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"channelAttributesEntry", "storePropertiesEntry", "channelPermissionSet",
        "channelKeySet", "channelJoinSet", "durableSet", "eventsSet"})
@XmlRootElement(name = "ChannelEntry")
public class ChannelEntry {

    // propOrder fixes the order in which the children are written, and it must match the schema
    // sequence; reordering these fields alone does not change the output.
    @XmlElement(name = "ChannelAttributesEntry")
    protected ChannelAttributesEntry channelAttributesEntry;
    // Each child is a single optional reference. A null child is simply omitted on marshal even
    // though the schema lists it without minOccurs="0".
    @XmlElement(name = "StorePropertiesEntry")
    protected StorePropertiesEntry storePropertiesEntry;
    @XmlElement(name = "ChannelPermissionSet")
    protected ChannelPermissionSet channelPermissionSet;
    @XmlElement(name = "ChannelKeySet")
    protected ChannelKeySet channelKeySet;
    @XmlElement(name = "ChannelJoinSet")
    protected ChannelJoinSet channelJoinSet;
    // The DurableSet and EventsSet types are used here only by reference; this class only holds
    // them.
    @XmlElement(name = "DurableSet")
    protected DurableSet durableSet;
    @XmlElement(name = "EventsSet")
    protected EventsSet eventsSet;

    /**
     * Gets the value of the channelAttributesEntry property.
     */
    public ChannelAttributesEntry getChannelAttributesEntry() {
        return channelAttributesEntry;
    }

    /**
     * Sets the value of the channelAttributesEntry property.
     */
    public void setChannelAttributesEntry(ChannelAttributesEntry value) {
        this.channelAttributesEntry = value;
    }

    /**
     * Gets the value of the storePropertiesEntry property.
     */
    public StorePropertiesEntry getStorePropertiesEntry() {
        return storePropertiesEntry;
    }

    /**
     * Sets the value of the storePropertiesEntry property.
     */
    public void setStorePropertiesEntry(StorePropertiesEntry value) {
        this.storePropertiesEntry = value;
    }

    /**
     * Gets the value of the channelPermissionSet property.
     */
    public ChannelPermissionSet getChannelPermissionSet() {
        return channelPermissionSet;
    }

    /**
     * Sets the value of the channelPermissionSet property.
     */
    public void setChannelPermissionSet(ChannelPermissionSet value) {
        this.channelPermissionSet = value;
    }

    /**
     * Gets the value of the channelKeySet property.
     */
    public ChannelKeySet getChannelKeySet() {
        return channelKeySet;
    }

    /**
     * Sets the value of the channelKeySet property.
     */
    public void setChannelKeySet(ChannelKeySet value) {
        this.channelKeySet = value;
    }

    /**
     * Gets the value of the channelJoinSet property.
     */
    public ChannelJoinSet getChannelJoinSet() {
        return channelJoinSet;
    }

    /**
     * Sets the value of the channelJoinSet property.
     */
    public void setChannelJoinSet(ChannelJoinSet value) {
        this.channelJoinSet = value;
    }

    /**
     * Gets the value of the durableSet property.
     */
    public DurableSet getDurableSet() {
        return durableSet;
    }

    /**
     * Sets the value of the durableSet property.
     */
    public void setDurableSet(DurableSet value) {
        this.durableSet = value;
    }

    /**
     * Gets the value of the eventsSet property.
     */
    public EventsSet getEventsSet() {
        return eventsSet;
    }

    /**
     * Sets the value of the eventsSet property.
     */
    public void setEventsSet(EventsSet value) {
        this.eventsSet = value;
    }

}
