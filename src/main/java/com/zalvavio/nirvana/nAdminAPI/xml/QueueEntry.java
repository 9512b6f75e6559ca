package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Queue definition made of three optional child elements, written in propOrder sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "channelAttributesEntry",
    "storePropertiesEntry",
    "queuePermissionSet"
})
@XmlRootElement(name = "QueueEntry")
public class QueueEntry {

    // The attributes element reuses the channel type; any of these three fields may be null after
    // unmarshalling.
    @XmlElement(name = "ChannelAttributesEntry")
    protected ChannelAttributesEntry channelAttributesEntry;
    @XmlElement(name = "StorePropertiesEntry")
    protected StorePropertiesEntry storePropertiesEntry;
    @XmlElement(name = "QueuePermissionSet")
    protected QueuePermissionSet queuePermissionSet;

    /**
     * Gets the value of the channelAttributesEntry property.
     * 
     * @return
     *     possible object is
     *     {@link ChannelAttributesEntry }
     *     
     */
    public ChannelAttributesEntry getChannelAttributesEntry() {
        return channelAttributesEntry;
    }

    /**
     * Sets the value of the channelAttributesEntry property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelAttributesEntry }
     *     
     */
    public void setChannelAttributesEntry(ChannelAttributesEntry value) {
        this.channelAttributesEntry = value;
    }

    /**
     * The store properties entry
     * 
     * @return
     *     possible object is
     *     {@link StorePropertiesEntry }
     *     
     */
    public StorePropertiesEntry getStorePropertiesEntry() {
        return storePropertiesEntry;
    }

    /**
     * Sets the value of the storePropertiesEntry property.
     * 
     * @param value
     *     allowed object is
     *     {@link StorePropertiesEntry }
     *     
     */
    public void setStorePropertiesEntry(StorePropertiesEntry value) {
        this.storePropertiesEntry = value;
    }

    /**
     * The queue's permission set
     * 
     * @return
     *     possible object is
     *     {@link QueuePermissionSet }
     *     
     */
    public QueuePermissionSet getQueuePermissionSet() {
        // May be null when the queue was exported without permissions, so callers must check
        // before reading ACL entries.
        return queuePermissionSet;
    }

    /**
     * Sets the value of the queuePermissionSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link QueuePermissionSet }
     *     
     */
    public void setQueuePermissionSet(QueuePermissionSet value) {
        this.queuePermissionSet = value;
    }

}
