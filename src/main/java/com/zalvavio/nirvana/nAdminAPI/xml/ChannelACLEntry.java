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
 *       &lt;attribute name="host" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="useNamedSubcription" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelACLEntry")
public class ChannelACLEntry {

    /**
     * Every field here is a primitive boolean marked required, so a flag left unset by code that
     * builds an entry is still written out as false; nothing distinguishes "not set" from
     * "denied".
     */
    @XmlAttribute(name = "listACLEntries", required = true)
    protected boolean listACLEntries;
    /**
     * With field access, JAXB reads and writes these fields directly and skips the setters, so
     * logic added to a setter will not run during unmarshalling.
     */
    @XmlAttribute(name = "modifyACLEntries", required = true)
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl", required = true)
    protected boolean fullControl;
    /**
     * The attribute is named getLastEID, so the accessors become isGetLastEID and setGetLastEID;
     * renaming the field changes nothing in the XML because the name in the annotation governs.
     */
    @XmlAttribute(name = "getLastEID", required = true)
    protected boolean getLastEID;
    @XmlAttribute(name = "purgeEvents", required = true)
    protected boolean purgeEvents;
    @XmlAttribute(name = "subscribe", required = true)
    protected boolean subscribe;
    @XmlAttribute(name = "publish", required = true)
    protected boolean publish;
    /**
     * The attribute name is spelled useNamedSubcription, without the second s. Documents on disk
     * and the schema use this spelling, so correcting it here would stop existing XML from
     * binding.
     */
    @XmlAttribute(name = "useNamedSubcription", required = true)
    protected boolean useNamedSubcription;
    /**
     * host and name are the only reference fields and stay null until they are set or read from
     * XML; the required flag does not stop a null being marshalled.
     */
    @XmlAttribute(name = "host", required = true)
    protected String host;
    @XmlAttribute(name = "name", required = true)
    protected String name;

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
     * Gets the value of the host property.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

}
