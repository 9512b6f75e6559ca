package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One realm configuration item: its name and value as a string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ConfigItem")
public class ConfigItem {

	/**
	 * Item names are not checked for uniqueness here; a group may hold two items with the same
	 * name.
	 */
	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * Kept as text whatever its kind, so any conversion to a number or flag happens where the item
	 * is applied.
	 */
	@XmlAttribute(name = "value", required = true)
	protected String value;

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

}
