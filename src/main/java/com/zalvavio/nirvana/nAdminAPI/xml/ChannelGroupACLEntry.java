package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *       &lt;attribute name="modifyACLEntries" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="listACLEntries" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="fullControl" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="getLastEID" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="purgeEvents" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="subscribe" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="publish" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="groupname" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="useNamedSubcription" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelGroupACLEntry")
public class ChannelGroupACLEntry {

    /**
     * This mirrors ChannelACLEntry, except that groupname replaces the host and name pair. The
     * flags are primitive and required, so an unset flag is written as false.
     */
    @XmlAttribute(name = "listACLEntries", required = true)
    protected boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries", required = true)
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl", required = true)
    protected boolean fullControl;
    @XmlAttribute(name = "getLastEID", required = true)
    protected boolean getLastEID;
    @XmlAttribute(name = "purgeEvents", required = true)
    protected boolean purgeEvents;
    @XmlAttribute(name = "subscribe", required = true)
    protected boolean subscribe;
    @XmlAttribute(name = "publish", required = true)
    protected boolean publish;
    /**
     * The spelling useNamedSubcription must match ChannelACLEntry and the schema exactly, or the
     * attribute will be ignored on read.
     */
    @XmlAttribute(name = "useNamedSubcription", required = true)
    protected boolean useNamedSubcription;
    /**
     * groupname is the only reference field and can be null even though it is marked required.
     */
    @XmlAttribute(name = "groupname", required = true)
    protected String groupname;

    /**
     * Gets the value of the listACLEntries property.
     */
    public boolean isListACLEntries() {
        return listACLEntries;
    }

    /**
     * Sets the value of the listACLEntries property.
     */
    public void setListACLEntries(boolean value) {
        this.listACLEntries = value;
    }

    /**
     * Gets the value of the modifyACLEntries property.
     */
    public boolean isModifyACLEntries() {
        return modifyACLEntries;
    }

    /**
     * Sets the value of the modifyACLEntries property.
     */
    public void setModifyACLEntries(boolean value) {
        this.modifyACLEntries = value;
    }

    /**
     * Gets the value of the fullControl property.
     */
    public boolean isFullControl() {
        return fullControl;
    }

    /**
     * Sets the value of the fullControl property.
     */
    public void setFullControl(boolean value) {
        this.fullControl = value;
    }

    /**
     * Gets the value of the getLastEID property.
     */
    public boolean isGetLastEID() {
        return getLastEID;
    }

    /**
     * Sets the value of the getLastEID property.
     */
    public void setGetLastEID(boolean value) {
        this.getLastEID = value;
    }

    /**
     * Gets the value of the purgeEvents property.
     */
    public boolean isPurgeEvents() {
        return purgeEvents;
    }

    /**
     * Sets the value of the purgeEvents property.
     */
    public void setPurgeEvents(boolean value) {
        this.purgeEvents = value;
    }

    /**
     * Gets the value of the subscribe property.
     */
    public boolean isSubscribe() {
        return subscribe;
    }

    /**
     * Sets the value of the subscribe property.
     */
    public void setSubscribe(boolean value) {
        this.subscribe = value;
    }

    /**
     * Gets the value of the publish property.
     */
    public boolean isPublish() {
        return publish;
    }

    /**
     * Sets the value of the publish property.
     */
    public void setPublish(boolean value) {
        this.publish = value;
    }

    /**
     * Gets the value of the useNamedSubcription property.
     */
    public boolean isUseNamedSubcription() {
        return useNamedSubcription;
    }

    /**
     * Sets the value of the useNamedSubcription property.
     */
    public void setUseNamedSubcription(boolean value) {
        this.useNamedSubcription = value;
    }

    /**
     * Gets the value of the groupname property.
     */
    public String getGroupname() {
        return groupname;
    }

    /**
     * Sets the value of the groupname property.
     */
    public void setGroupname(String value) {
        this.groupname = value;
    }

}
