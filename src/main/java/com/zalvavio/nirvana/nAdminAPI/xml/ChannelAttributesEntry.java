package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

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
 *       &lt;attribute name="TTL" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="capacity" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="EID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="clusterWide" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="jmsEngine" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="mergeEngine" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}NMTOKENS" />
 *       &lt;attribute name="deadEventStore" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelAttributesEntry")
public class ChannelAttributesEntry {

    /**
     * name is the only required attribute of this element. The other attributes are wrapper types,
     * so an attribute absent from the XML stays null instead of taking 0 or false.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * The Java field is ttl, but the accessors are getTTL and setTTL and the XML attribute is TTL;
     * the annotation name is what binds, not the field name.
     */
    @XmlAttribute(name = "TTL")
    protected Long ttl;
    @XmlAttribute(name = "capacity")
    protected Integer capacity;
    /**
     * Absent EID leaves this null, and callers that unbox it with a long will throw
     * NullPointerException.
     */
    @XmlAttribute(name = "EID")
    protected Long eid;
    @XmlAttribute(name = "clusterWide")
    protected Boolean clusterWide;
    @XmlAttribute(name = "jmsEngine")
    protected Boolean jmsEngine;
    @XmlAttribute(name = "mergeEngine")
    protected Boolean mergeEngine;
    /**
     * CollapsedStringAdapter trims leading and trailing whitespace and collapses inner runs to one
     * space when reading. For example, "  a   b " becomes "a b", so the NMTOKENS list keeps
     * single-space separators.
     */
    @XmlAttribute(name = "type")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String type;
    @XmlAttribute(name = "deadEventStore")
    protected String deadEventStore;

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

    /**
     * Gets the value of the TTL property.
     */
    public Long getTTL() {
        return ttl;
    }

    /**
     * Sets the value of the TTL property.
     */
    public void setTTL(Long value) {
        this.ttl = value;
    }

    /**
     * Gets the value of the capacity property.
     */
    public Integer getCapacity() {
        return capacity;
    }

    /**
     * Sets the value of the capacity property.
     */
    public void setCapacity(Integer value) {
        this.capacity = value;
    }

    /**
     * Gets the value of the EID property.
     */
    public Long getEID() {
        return eid;
    }

    /**
     * Sets the value of the EID property.
     */
    public void setEID(Long value) {
        this.eid = value;
    }

    /**
     * Gets the value of the clusterWide property.
     */
    public Boolean isClusterWide() {
        // This returns a Boolean that may be null, so using it directly in an if condition throws
        // NullPointerException when the attribute was absent.
        return clusterWide;
    }

    /**
     * Sets the value of the clusterWide property.
     */
    public void setClusterWide(Boolean value) {
        this.clusterWide = value;
    }

    /**
     * Gets the value of the jmsEngine property.
     */
    public Boolean isJmsEngine() {
        return jmsEngine;
    }

    /**
     * Sets the value of the jmsEngine property.
     */
    public void setJmsEngine(Boolean value) {
        this.jmsEngine = value;
    }

    /**
     * Gets the value of the mergeEngine property.
     */
    public Boolean isMergeEngine() {
        return mergeEngine;
    }

    /**
     * Sets the value of the mergeEngine property.
     */
    public void setMergeEngine(Boolean value) {
        this.mergeEngine = value;
    }

    /**
     * Gets the value of the type property.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the deadEventStore property.
     */
    public String getDeadEventStore() {
        return deadEventStore;
    }

    /**
     * Sets the value of the deadEventStore property.
     */
    public void setDeadEventStore(String value) {
        this.deadEventStore = value;
    }

}
