package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for JavascriptConfigEntryType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="JavascriptConfigEntryType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CustomHeadersConfig" type="{}CustomHeadersConfigEntryType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="CORSAllowedOrigins" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="EnableJavaScript" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="EnableWebSockets" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="CORSAllowCredentials" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="EnableGZipLP" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="MinimumBytesBeforeGZIP" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="AjaxLPIdleDelay" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="AjaxLPActiveDelay" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="InitialJavascript" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JavascriptConfigEntryType", propOrder = {
    "customHeadersConfig"
})
public class JavascriptConfigEntryType {

    // This is the only child element, and it is optional and repeatable. All the other settings
    // are attributes.
    @XmlElement(name = "CustomHeadersConfig")
    protected List<CustomHeadersConfigEntryType> customHeadersConfig;   
    @XmlAttribute(name = "CORSAllowedOrigins")
    protected String corsAllowedOrigins;
    // The Boolean and Integer wrappers keep an absent attribute as null, so the getters below can
    // supply their own defaults. Note that these defaults are not written back out to XML.
    @XmlAttribute(name = "EnableJavaScript")
    protected Boolean enableJavaScript;
    @XmlAttribute(name = "EnableWebSockets")
    protected Boolean enableWebSockets;
    @XmlAttribute(name = "CORSAllowCredentials")
    protected Boolean corsAllowCredentials;
    @XmlAttribute(name = "EnableGZipLP")
    protected Boolean enableGZipLP;    
    @XmlAttribute(name = "MinimumBytesBeforeGZIP")
    protected Integer minimumBytesBeforeGZIP;
    // The primitive long means an absent attribute reads as 0, and the value is always written
    // when marshalling, even though the schema marks it as required.
    @XmlAttribute(name = "AjaxLPIdleDelay", required = true)
    protected long ajaxLPIdleDelay;
    @XmlAttribute(name = "AjaxLPActiveDelay", required = true)
    protected long ajaxLPActiveDelay;
    // Required, but without schema validation a missing attribute leaves this field null.
    @XmlAttribute(name = "InitialJavascript", required = true)
    protected String initialJavascript;

    /**
     * Gets the value of the customHeadersConfig property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the customHeadersConfig property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getCustomHeadersConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link CustomHeadersConfigEntryType }
     * 
     * 
     */
    public List<CustomHeadersConfigEntryType> getCustomHeadersConfig() {
        if (customHeadersConfig == null) {
            customHeadersConfig = new ArrayList<CustomHeadersConfigEntryType>();
        }
        return this.customHeadersConfig;
    }

    /**
     * Gets the value of the corsAllowedOrigins property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCORSAllowedOrigins() {
        return corsAllowedOrigins;
    }

    /**
     * Sets the value of the corsAllowedOrigins property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCORSAllowedOrigins(String value) {
        this.corsAllowedOrigins = value;
    }

    /**
     * Gets the value of the enableJavaScript property.
     * 
     */
    public boolean isEnableJavaScript() {
    	// An absent EnableJavaScript attribute counts as enabled. The getter returns a primitive,
    	// so callers never see null even though the setter accepts it.
    	if (enableJavaScript == null){
    		return true;
    	} 
        // Auto-unboxing is safe here because null was already handled above.
        return enableJavaScript;
    }

    /**
     * Sets the value of the enableJavaScript property.
     * 
     */
    public void setEnableJavaScript(Boolean value) {
        this.enableJavaScript = value;
    }

    /**
     * Gets the value of the enableWebSockets property.
     * 
     */
    public boolean isEnableWebSockets() {
    	// Default is true 
    	if (enableWebSockets == null){
    		return true;
    	} 
        return enableWebSockets;
    }

    /**
     * Sets the value of the enableWebSockets property.
     * 
     */
    public void setEnableWebSockets(Boolean value) {
        this.enableWebSockets = value;
    }

    /**
     * Gets the value of the corsAllowCredentials property.
     * 
     */
    public boolean isCORSAllowCredentials() {
    	// Default is false 
    	if (corsAllowCredentials == null){
    		// Unlike the JavaScript and WebSocket switches, credentials are off when the attribute
    		// is absent.
    		return false;
    	} 
        return corsAllowCredentials;
    }

    /**
     * Sets the value of the corsAllowCredentials property.
     * 
     */
    public void setCORSAllowCredentials(Boolean value) {
        this.corsAllowCredentials = value;
    }
    /**
     * Gets the value of the enableGZipLP property.
     * 
     */
    public boolean isEnableGZipLP() {
    	// Default is false 
    	if (enableGZipLP == null){
    		return false;
    	} 
        return enableGZipLP;
    }

    /**
     * Sets the value of the enableGZipLP property.
     * 
     */
    public void setEnableGZipLP(Boolean value) {
        this.enableGZipLP = value;
    }
    /**
     * Gets the value of the minimumBytesBeforeGZIP property.
     * 
     */
    public int getMinimumBytesBeforeGZIP() {
    	// Default is 1000 
    	if (minimumBytesBeforeGZIP == null){
    		// When the attribute is missing, the threshold is 1000 bytes. An explicit value,
    		// including 0 or a negative number, is returned as it is, with no range check.
    		return 1000;
    	} 
        return minimumBytesBeforeGZIP;
    }

    /**
     * Sets the value of the minimumBytesBeforeGZIP property.
     * 
     */
    public void setMinimumBytesBeforeGZIP(Integer value) {
        this.minimumBytesBeforeGZIP = value;
    }

    /**
     * Gets the value of the ajaxLPIdleDelay property.
     * 
     */
    public long getAjaxLPIdleDelay() {
        // Returns 0 if the attribute was absent, because the field is a primitive with no default
        // set.
        return ajaxLPIdleDelay;
    }

    /**
     * Sets the value of the ajaxLPIdleDelay property.
     * 
     */
    public void setAjaxLPIdleDelay(long value) {
        this.ajaxLPIdleDelay = value;
    }

    /**
     * Gets the value of the ajaxLPActiveDelay property.
     * 
     */
    public long getAjaxLPActiveDelay() {
        return ajaxLPActiveDelay;
    }

    /**
     * Sets the value of the ajaxLPActiveDelay property.
     * 
     */
    public void setAjaxLPActiveDelay(long value) {
        this.ajaxLPActiveDelay = value;
    }

    /**
     * Gets the value of the initial javascript property
     */
    public String getInitialJavascript(){
    	return initialJavascript;
    }
    /**
     * Sets the value of the initial javascript property
     * 
     */
    public void setInitialJavascript(String value){
    	this.initialJavascript = value;
    }
}
