package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RealmMulticastBasicConfigurationEntry complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RealmMulticastBasicConfigurationEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="MulticastAddress" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="AdapterAddress" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="AdapterBufferSize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="Clientestablishmenttimeout" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="useforClusters" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="useforDatagroups" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="useforChannels" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="useforStatusUpdates" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="allowLoopback" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastBasicConfigurationEntry")
public class RealmMulticastBasicConfigurationEntry {

    /**
     * The three string attributes are required, but nothing here checks them; the getters return
     * null when they are unset.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "MulticastAddress", required = true)
    protected String multicastAddress;
    @XmlAttribute(name = "AdapterAddress", required = true)
    protected String adapterAddress;
    /**
     * The two optional Long attributes have defaults applied in their getters. The required
     * booleans are primitives and read false when absent.
     */
    @XmlAttribute(name = "AdapterBufferSize")
    protected Long adapterBufferSize;
    @XmlAttribute(name = "Clientestablishmenttimeout")
    protected Long clientestablishmenttimeout;
    /**
     * The five use-for and loopback flags default to false on a new instance until they are set,
     * whether or not the attribute is present.
     */
    @XmlAttribute(name = "useforClusters", required = true)
    protected boolean useforClusters;
    @XmlAttribute(name = "useforDatagroups", required = true)
    protected boolean useforDatagroups;
    @XmlAttribute(name = "useforChannels", required = true)
    protected boolean useforChannels;
    @XmlAttribute(name = "useforStatusUpdates", required = true)
    protected boolean useforStatusUpdates;
    @XmlAttribute(name = "allowLoopback", required = true)
    protected boolean allowLoopback;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the multicastAddress property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMulticastAddress() {
        return multicastAddress;
    }

    /**
     * Sets the value of the multicastAddress property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setMulticastAddress(String value) {
        this.multicastAddress = value;
    }

    /**
     * Gets the value of the adapterAddress property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAdapterAddress() {
        return adapterAddress;
    }

    /**
     * Sets the value of the adapterAddress property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setAdapterAddress(String value) {
        this.adapterAddress = value;
    }

    /**
     * Gets the value of the adapterBufferSize property.
     * 
     */
    public long getAdapterBufferSize() {
        // Absent or set to null gives 1450000, which is 1000 times the advanced entry's default
        // packet size of 1450.
        if (adapterBufferSize == null) {
            return 1450000L;
        } else {
            return adapterBufferSize;
        }
    }

    /**
     * Sets the value of the adapterBufferSize property.
     * 
     */
    public void setAdapterBufferSize(Long value) {
        this.adapterBufferSize = value;
    }

    /**
     * Gets the value of the clientestablishmenttimeout property.
     * 
     */
    public long getClientestablishmenttimeout() {
        // Absent or set to null gives 60000.
        if (clientestablishmenttimeout == null) {
            return 60000L;
        } else {
            return clientestablishmenttimeout;
        }
    }

    /**
     * Sets the value of the clientestablishmenttimeout property.
     * 
     */
    public void setClientestablishmenttimeout(Long value) {
        this.clientestablishmenttimeout = value;
    }

    /**
     * Gets the value of the useforClusters property.
     * 
     */
    public boolean isUseforClusters() {
        return useforClusters;
    }

    /**
     * Sets the value of the useforClusters property.
     * 
     */
    public void setUseforClusters(boolean value) {
        this.useforClusters = value;
    }

    /**
     * Gets the value of the useforDatagroups property.
     * 
     */
    public boolean isUseforDatagroups() {
        return useforDatagroups;
    }

    /**
     * Sets the value of the useforDatagroups property.
     * 
     */
    public void setUseforDatagroups(boolean value) {
        this.useforDatagroups = value;
    }

    /**
     * Gets the value of the useforChannels property.
     * 
     */
    public boolean isUseforChannels() {
        return useforChannels;
    }

    /**
     * Sets the value of the useforChannels property.
     * 
     */
    public void setUseforChannels(boolean value) {
        this.useforChannels = value;
    }

    /**
     * Gets the value of the useforStatusUpdates property.
     * 
     */
    public boolean isUseforStatusUpdates() {
        return useforStatusUpdates;
    }

    /**
     * Sets the value of the useforStatusUpdates property.
     * 
     */
    public void setUseforStatusUpdates(boolean value) {
        this.useforStatusUpdates = value;
    }

    /**
     * Gets the value of the allowLoopback property.
     * 
     */
    public boolean isAllowLoopback() {
        return allowLoopback;
    }

    /**
     * Sets the value of the allowLoopback property.
     * 
     */
    public void setAllowLoopback(boolean value) {
        this.allowLoopback = value;
    }

}
