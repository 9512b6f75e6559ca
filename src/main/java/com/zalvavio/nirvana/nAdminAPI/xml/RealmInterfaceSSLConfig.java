package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so getters and setters play no part in JAXB reading or writing; a
 * setter added later with side effects would be skipped during unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmInterfaceSSLConfig")
public class RealmInterfaceSSLConfig {

    /**
     * Being a primitive, this reads false when absent or never set, so "off" cannot be told apart
     * from "not given".
     */
    @XmlAttribute(name = "enableClientValidation", required = true)
    protected boolean enableClientValidation;
    @XmlAttribute(name = "keyStorePath", required = true)
    protected String keyStorePath;
    @XmlAttribute(name = "trustStorePath", required = true)
    protected String trustStorePath;
    @XmlAttribute(name = "certificateAlias", required = true)
    protected String certificateAlias;
    /**
     * The only optional attribute here; it stays null when the CRL file attribute is missing, and
     * the getter does not fill in a default.
     */
    @XmlAttribute(name = "CRLFile")
    protected String crlFile;

    /**
     * Gets the value of the enableClientValidation property.
     * 
     */
    public boolean isEnableClientValidation() {
        return enableClientValidation;
    }

    /**
     * Sets the value of the enableClientValidation property.
     * 
     */
    public void setEnableClientValidation(boolean value) {
        this.enableClientValidation = value;
    }

    /**
     * Gets the value of the keyStorePath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getKeyStorePath() {
        return keyStorePath;
    }

    /**
     * Sets the value of the keyStorePath property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setKeyStorePath(String value) {
        this.keyStorePath = value;
    }

    /**
     * Gets the value of the trustStorePath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTrustStorePath() {
        return trustStorePath;
    }

    /**
     * Sets the value of the trustStorePath property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setTrustStorePath(String value) {
        this.trustStorePath = value;
    }

    /**
     * Gets the value of the certificateAlias property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCertificateAlias() {
        return certificateAlias;
    }

    /**
     * Sets the value of the certificateAlias property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCertificateAlias(String value) {
        this.certificateAlias = value;
    }

    /**
     * Gets the value of the crlFile property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCRLFile() {
        return crlFile;
    }

    /**
     * Sets the value of the crlFile property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setCRLFile(String value) {
        this.crlFile = value;
    }

}
