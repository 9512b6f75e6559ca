package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A custom HTTP header an interface sends: its key, value and the user agents it applies to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomHeadersConfigEntryType")
public class CustomHeadersConfigEntryType {

	/**
	 * These are attributes of whatever element uses this named type. The type has no root element
	 * of its own, so it is never read as a document alone.
	 */
	@XmlAttribute(name = "key", required = true)
	protected String key;
	@XmlAttribute(name = "value", required = true)
	protected String value;
	/**
	 * Optional: null when the attribute is absent.
	 */
	@XmlAttribute(name = "userAgents")
	protected String userAgents;

	/**
	 * Gets the value of the key property.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the value of the key property.
	 */
	public void setKey(String value) {
		this.key = value;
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
	 * Gets the value of the userAgents property.
	 */
	public String getUserAgents() {
		return userAgents;
	}

	/**
	 * Sets the value of the userAgents property.
	 */
	public void setUserAgents(String value) {
		this.userAgents = value;
	}

}
