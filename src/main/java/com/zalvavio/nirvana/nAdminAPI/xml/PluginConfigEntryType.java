package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One configuration entry of an interface plugin: name, value and description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PluginConfigEntryType")
public class PluginConfigEntryType {

	/**
	 * These are attributes of the element using this named type, which has no root element of its
	 * own.
	 */
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "value", required = true)
	protected String value;
	/**
	 * Optional: null when the attribute is absent.
	 */
	@XmlAttribute(name = "description")
	protected String description;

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
	 * Gets the value of the description property.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 */
	public void setDescription(String value) {
		this.description = value;
	}

}
