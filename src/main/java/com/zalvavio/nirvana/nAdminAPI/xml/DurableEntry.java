package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="selector" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="EID" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="outstandingEvents" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="clusterWide" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="persistent" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="priorityEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="queued" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="shared" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="serial" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "durableEntry")
public class DurableEntry {

	/**
	 * Maps the required name attribute. JAXB does not enforce this without schema validation, so
	 * the field can be null.
	 */
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "selector")
	protected String selector;
	/**
	 * The XML attribute is "ID" but the field is id. The getter and setter use the upper-case ID,
	 * which is why they do not follow the field name.
	 */
	@XmlAttribute(name = "ID")
	protected Long id;
	@XmlAttribute(name = "EID")
	protected Long eid;
	@XmlAttribute(name = "outstandingEvents")
	protected Long outstandingEvents;
	/**
	 * Boolean wrappers let null represent an attribute that was absent. The constructor sets every
	 * flag to false first, so a missing attribute reads back as false rather than null.
	 */
	@XmlAttribute(name = "clusterWide")
	protected Boolean clusterWide;
	@XmlAttribute(name = "persistent")
	protected Boolean persistent;
	@XmlAttribute(name = "priorityEnabled")
	protected Boolean priorityEnabled;
	@XmlAttribute(name = "queued")
	protected Boolean queued;
	@XmlAttribute(name = "shared")
	protected Boolean shared;
	@XmlAttribute(name = "serial")
	protected Boolean serial;

	/**
	 * The schema gives each boolean attribute a default of false. Because JAXB creates the object
	 * through this constructor and only overwrites fields for attributes that are present, omitted
	 * flags keep false. As a side effect, these flags are always written out as explicit false
	 * when marshalling.
	 */
	public DurableEntry() {
		clusterWide = new Boolean(false);
		persistent = new Boolean(false);
		priorityEnabled = new Boolean(false);
		queued = new Boolean(false);
		shared = new Boolean(false);
		serial = new Boolean(false);
	}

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
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the selector property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSelector() {
		return selector;
	}

	/**
	 * Sets the value of the selector property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSelector(String value) {
		this.selector = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getID() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setID(Long value) {
		this.id = value;
	}

	/**
	 * Gets the value of the eid property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getEID() {
		return eid;
	}

	/**
	 * Sets the value of the eid property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setEID(Long value) {
		this.eid = value;
	}

	/**
	 * Gets the value of the outstandingEvents property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getOutstandingEvents() {
		return outstandingEvents;
	}

	/**
	 * Sets the value of the outstandingEvents property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setOutstandingEvents(Long value) {
		this.outstandingEvents = value;
	}

	/**
	 * Gets the value of the clusterWide property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isClusterWide() {
		// This can still return null if setClusterWide(null) was called. The same applies to the
		// other boolean getters.
		return clusterWide;
	}

	/**
	 * Sets the value of the clusterWide property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setClusterWide(Boolean value) {
		this.clusterWide = value;
	}

	/**
	 * Gets the value of the persistent property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isPersistent() {
		return persistent;
	}

	/**
	 * Sets the value of the persistent property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setPersistent(Boolean value) {
		this.persistent = value;
	}

	/**
	 * Gets the value of the priorityEnabled property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isPriorityEnabled() {
		return priorityEnabled;
	}

	/**
	 * Sets the value of the priorityEnabled property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setPriorityEnabled(Boolean value) {
		this.priorityEnabled = value;
	}

	/**
	 * Gets the value of the queued property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isQueued() {
		return queued;
	}

	/**
	 * Sets the value of the queued property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setQueued(Boolean value) {
		this.queued = value;
	}

	/**
	 * Gets the value of the shared property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isShared() {
		return shared;
	}

	/**
	 * Sets the value of the shared property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setShared(Boolean value) {
		this.shared = value;
	}

	/**
	 * Gets the value of the serial property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isSerial() {
		return serial;
	}

	/**
	 * Sets the value of the serial property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setSerial(Boolean value) {
		this.serial = value;
	}

}
