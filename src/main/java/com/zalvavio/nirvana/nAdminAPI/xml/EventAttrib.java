package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One stored event attribute: name, value as a string, and the simple name of the value's class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EventAttrib")
public class EventAttrib {

	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * Stored as text; the type attribute names the class it came from.
	 */
	@XmlAttribute(name = "value", required = true)
	protected String value;
	/**
	 * Optional, unlike name and value: null when absent. It holds a simple class name, so two
	 * classes of that name in different packages read the same.
	 */
	@XmlAttribute(name = "type")
	protected String type;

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
	 * Gets the value of the value property.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 */
	public void setValue(String value) {
		this.value = value;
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

}
