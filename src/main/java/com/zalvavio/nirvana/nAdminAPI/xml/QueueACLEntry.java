package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every attribute is required. The boolean flags are primitives, so a new entry grants no
 * permission until a flag is set true, and an absent attribute in input also reads as false
 * instead of null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "QueueACLEntry")
public class QueueACLEntry {

    /**
     * Primitive booleans are always written out, because they cannot be null.
     */
    @XmlAttribute(name = "listACLEntries", required = true)
    protected boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries", required = true)
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl", required = true)
    protected boolean fullControl;
    @XmlAttribute(name = "purge", required = true)
    protected boolean purge;
    @XmlAttribute(name = "peek", required = true)
    protected boolean peek;
    @XmlAttribute(name = "push", required = true)
    protected boolean push;
    @XmlAttribute(name = "pop", required = true)
    protected boolean pop;
    /**
     * The host and name strings default to null, and a null value leaves out a required attribute.
     */
    @XmlAttribute(name = "host", required = true)
    protected String host;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the listACLEntries property.
     * 
     */
    public boolean isListACLEntries() {
        return listACLEntries;
    }

    /**
     * Sets the value of the listACLEntries property.
     * 
     */
    public void setListACLEntries(boolean value) {
        // The setters store each flag on its own; this class never sets fullControl from the other
        // flags, nor the other flags from fullControl.
        this.listACLEntries = value;
    }

    /**
     * ACL entry modify permission
     * 
     */
    public boolean isModifyACLEntries() {
        return modifyACLEntries;
    }

    /**
     * Sets the value of the modifyACLEntries property.
     * 
     */
    public void setModifyACLEntries(boolean value) {
        this.modifyACLEntries = value;
    }

    /**
     * Full Entry control permission 
     * 
     */
    public boolean isFullControl() {
        return fullControl;
    }

    /**
     * Sets the value of the fullControl property.
     * 
     */
    public void setFullControl(boolean value) {
        this.fullControl = value;
    }

    /**
     * Purge queue permissions
     * 
     */
    public boolean isPurge() {
        return purge;
    }

    /**
     * Sets the value of the purge property.
     * 
     */
    public void setPurge(boolean value) {
        this.purge = value;
    }

    /**
     * Peek queue permissions
     * 
     */
    public boolean isPeek() {
        return peek;
    }

    /**
     * Sets the value of the peek property.
     * 
     */
    public void setPeek(boolean value) {
        this.peek = value;
    }

    /**
     * Push queue permissions
     * 
     */
    public boolean isPush() {
        return push;
    }

    /**
     * Sets the value of the push property.
     * 
     */
    public void setPush(boolean value) {
        this.push = value;
    }

    /**
     * Pop queue permissions
     * 
     */
    public boolean isPop() {
        return pop;
    }

    /**
     * Sets the value of the pop property.
     * 
     */
    public void setPop(boolean value) {
        this.pop = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
