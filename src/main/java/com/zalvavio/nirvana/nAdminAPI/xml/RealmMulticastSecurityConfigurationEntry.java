package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for RealmMulticastSecurityConfigurationEntry complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RealmMulticastSecurityConfigurationEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="CRCtype" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="encryptionlevel" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="RotateEnryptionKeyWait" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="RotateEncryptionKeyTime" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="SessionIDSize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastSecurityConfigurationEntry")
public class RealmMulticastSecurityConfigurationEntry {

    /**
     * Both string attributes are whitespace-collapsed when read and fall back to "NONE" when
     * absent.
     */
    @XmlAttribute(name = "CRCtype")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String crCtype;
    @XmlAttribute(name = "encryptionlevel")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String encryptionlevel;
    /**
     * The XML attribute name keeps the spelling "Enryption", and so do the field and accessors.
     * Renaming the attribute would stop existing documents from binding to it.
     */
    @XmlAttribute(name = "RotateEnryptionKeyWait")
    protected Long rotateEnryptionKeyWait;
    @XmlAttribute(name = "RotateEncryptionKeyTime")
    protected Long rotateEncryptionKeyTime;
    @XmlAttribute(name = "SessionIDSize")
    protected Long sessionIDSize;

    /**
     * Gets the value of the crCtype property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCRCtype() {
        // Only null gets the default; an empty string is returned as it is.
        if (crCtype == null) {
            return "NONE";
        } else {
            return crCtype;
        }
    }

    /**
     * Sets the value of the crCtype property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCRCtype(String value) {
        this.crCtype = value;
    }

    /**
     * Gets the value of the encryptionlevel property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getEncryptionlevel() {
        if (encryptionlevel == null) {
            return "NONE";
        } else {
            return encryptionlevel;
        }
    }

    /**
     * Sets the value of the encryptionlevel property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setEncryptionlevel(String value) {
        this.encryptionlevel = value;
    }

    /**
     * Gets the value of the rotateEnryptionKeyWait property.
     * 
     */
    public long getRotateEnryptionKeyWait() {
        // Absent or set to null gives 5000. The key time below defaults to 600000, which is 120
        // times this wait.
        if (rotateEnryptionKeyWait == null) {
            return 5000L;
        } else {
            return rotateEnryptionKeyWait;
        }
    }

    /**
     * Sets the value of the rotateEnryptionKeyWait property.
     * 
     */
    public void setRotateEnryptionKeyWait(Long value) {
        this.rotateEnryptionKeyWait = value;
    }

    /**
     * Gets the value of the rotateEncryptionKeyTime property.
     * 
     */
    public long getRotateEncryptionKeyTime() {
        if (rotateEncryptionKeyTime == null) {
            return 600000L;
        } else {
            return rotateEncryptionKeyTime;
        }
    }

    /**
     * Sets the value of the rotateEncryptionKeyTime property.
     * 
     */
    public void setRotateEncryptionKeyTime(Long value) {
        this.rotateEncryptionKeyTime = value;
    }

    /**
     * Gets the value of the sessionIDSize property.
     * 
     */
    public long getSessionIDSize() {
        // Absent or set to null gives 10.
        if (sessionIDSize == null) {
            return  10L;
        } else {
            return sessionIDSize;
        }
    }

    /**
     * Sets the value of the sessionIDSize property.
     * 
     */
    public void setSessionIDSize(Long value) {
        this.sessionIDSize = value;
    }

}
