package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The attributes of a data group: its id, name, multicast flag and priority.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DataGroupAttributesEntry")
public class DataGroupAttributesEntry {

	/**
	 * A primitive, so an absent id reads as 0 rather than failing, unless a schema is validated.
	 */
	@XmlAttribute(name = "id", required = true)
	protected long id;
	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * The attribute name is all lower case. Changing it in the name value breaks reading earlier
	 * exports, while renaming the field does not.
	 */
	@XmlAttribute(name = "multicastenabled", required = true)
	protected boolean multicastenabled;
	/**
	 * Also a primitive: an absent priority reads as 0.
	 */
	@XmlAttribute(name = "priority", required = true)
	protected int priority;

	/**
	 * Gets the value of the id property.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 */
	public void setId(long value) {
		this.id = value;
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

	/**
	 * Gets the value of the multicastenabled property.
	 */
	public boolean isMulticastenabled() {
		return multicastenabled;
	}

	/**
	 * Sets the value of the multicastenabled property.
	 */
	public void setMulticastenabled(boolean value) {
		this.multicastenabled = value;
	}

	/**
	 * Gets the value of the priority property.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Sets the value of the priority property.
	 */
	public void setPriority(int value) {
		this.priority = value;
	}

}
