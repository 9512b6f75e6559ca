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
 *       &lt;attribute name="keyDepth" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="keyName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelKeyEntry")
public class ChannelKeyEntry {

    /**
     * keyDepth is a primitive int, so an entry built without calling setKeyDepth is written with
     * keyDepth="0".
     */
    @XmlAttribute(name = "keyName", required = true)
    protected String keyName;
    @XmlAttribute(name = "keyDepth", required = true)
    protected int keyDepth;

    /**
     * Gets the value of the keyName property.
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * Sets the value of the keyName property.
     */
    public void setKeyName(String value) {
        this.keyName = value;
    }

    /**
     * Gets the value of the keyDepth property.
     */
    public int getKeyDepth() {
        return keyDepth;
    }

    /**
     * Sets the value of the keyDepth property.
     */
    public void setKeyDepth(int value) {
        this.keyDepth = value;
    }

}
