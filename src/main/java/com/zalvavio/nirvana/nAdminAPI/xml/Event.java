package com.zalvavio.nirvana.nAdminAPI.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *       &lt;sequence>
 *         &lt;element ref="{}EventAttribSet"/>
 *         &lt;element ref="{}EventPropSet"/>
 *         &lt;element ref="{}EventData" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="tag" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "eventAttribSet", "eventPropSet", "eventData" })
@XmlRootElement(name = "Event")
public class Event {

	// Required by the schema, but it can be null if the input XML omits it and no schema
	// validation is applied.
	@XmlElement(name = "EventAttribSet", required = true)
	protected EventAttribSet eventAttribSet;
	@XmlElement(name = "EventPropSet", required = true)
	protected EventPropSet eventPropSet;
	// A byte array maps to xs:base64Binary. The bytes are base64-encoded when marshalling and
	// decoded when unmarshalling. Null means the optional EventData element is omitted.
	@XmlElement(name = "EventData")
	protected byte[] eventData;
	// BigInteger matches xs:integer, which has no size limit, so an id longer than 64 bits still
	// parses without overflow.
	@XmlAttribute(name = "id")
	protected BigInteger id;
	// The schema types this as anySimpleType, so any text value is accepted and kept as a String
	// without conversion.
	@XmlAttribute(name = "tag", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String tag;

	/**
	 * Gets the value of the eventAttribSet property.
	 * 
	 * @return possible object is {@link EventAttribSet }
	 * 
	 */
	public EventAttribSet getEventAttribSet() {
		return eventAttribSet;
	}

	/**
	 * Sets the value of the eventAttribSet property.
	 * 
	 * @param value
	 *            allowed object is {@link EventAttribSet }
	 * 
	 */
	public void setEventAttribSet(EventAttribSet value) {
		this.eventAttribSet = value;
	}

	/**
	 * Gets the value of the eventPropSet property.
	 * 
	 * @return possible object is {@link EventPropSet }
	 * 
	 */
	public EventPropSet getEventPropSet() {
		return eventPropSet;
	}

	/**
	 * Sets the value of the eventPropSet property.
	 * 
	 * @param value
	 *            allowed object is {@link EventPropSet }
	 * 
	 */
	public void setEventPropSet(EventPropSet value) {
		this.eventPropSet = value;
	}

	/**
	 * Gets the value of the eventData property.
	 * 
	 * @return possible object is byte[]
	 */
	public byte[] getEventData() {
		// Returns the stored array itself, not a copy, so changes to it affect this Event.
		return eventData;
	}

	/**
	 * Sets the value of the eventData property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 */
	public void setEventData(byte[] value) {
		this.eventData = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setId(BigInteger value) {
		this.id = value;
	}

	/**
	 * Gets the value of the tag property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Sets the value of the tag property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTag(String value) {
		this.tag = value;
	}

}
