package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A realm known to the exported realm: its name, its connection url (rname) and its mount point.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmEntry")
public class RealmEntry {

	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * The connection url, distinct from the display name above; both are required.
	 */
	@XmlAttribute(name = "rname", required = true)
	protected String rname;
	/**
	 * Optional: null when the attribute is absent.
	 */
	@XmlAttribute(name = "mountpoint")
	protected String mountpoint;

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
	 * Gets the value of the rname property.
	 */
	public String getRname() {
		return rname;
	}

	/**
	 * Sets the value of the rname property.
	 */
	public void setRname(String value) {
		this.rname = value;
	}

	/**
	 * Gets the value of the mountpoint property.
	 */
	public String getMountpoint() {
		return mountpoint;
	}

	/**
	 * Sets the value of the mountpoint property.
	 */
	public void setMountpoint(String value) {
		this.mountpoint = value;
	}

}
