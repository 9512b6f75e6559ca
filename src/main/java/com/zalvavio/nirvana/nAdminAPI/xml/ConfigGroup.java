package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named group of realm configuration items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configItem"})
@XmlRootElement(name = "ConfigGroup")
public class ConfigGroup {

	// Each ConfigItem child element becomes one entry, in document order.
	@XmlElement(name = "ConfigItem", required = true)
	protected List<ConfigItem> configItem;
	@XmlAttribute(name = "name", required = true)
	protected String name;

	/**
	 * Gets the live list of ConfigItem entries (created on first use).
	 */
	public List<ConfigItem> getConfigItem() {
		// There is no setter: callers add to the returned list, and JAXB fills the field directly
		// through field access.
		if (configItem == null) {
			configItem = new ArrayList<ConfigItem>();
		}
		return this.configItem;
	}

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

}
