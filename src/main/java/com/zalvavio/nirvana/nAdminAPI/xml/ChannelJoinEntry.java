package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A join from one channel to another: the channel names, the join's selector, hop count, purge and archival flags.
 * An absent archival attribute reads as null, which the importer treats as a normal join.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ChannelJoinEntry")
public class ChannelJoinEntry {

	/**
	 * Attribute names are fixed by the name values, so renaming a field leaves the XML unchanged.
	 * JAXB checks required only when the unmarshaller validates against a schema; otherwise a
	 * missing attribute leaves the field null.
	 */
	@XmlAttribute(name = "to", required = true)
	protected String to;
	@XmlAttribute(name = "from", required = true)
	protected String from;
	@XmlAttribute(name = "filter")
	protected String filter;
	/**
	 * A primitive, so an absent attribute reads as 0 rather than null.
	 */
	@XmlAttribute(name = "hopcount", required = true)
	protected int hopcount;
	/**
	 * An absent attribute reads as false.
	 */
	@XmlAttribute(name = "allowPurge")
	protected boolean allowPurge;
	/**
	 * A Boolean rather than a boolean, so an absent attribute stays distinguishable from false.
	 */
	@XmlAttribute(name = "archival")
	protected Boolean archival;

	/**
	 * Gets the value of the to property.
	 */
	public String getTo() {
		return to;
	}

	/**
	 * Sets the value of the to property.
	 */
	public void setTo(String value) {
		this.to = value;
	}

	/**
	 * Gets the value of the from property.
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Sets the value of the from property.
	 */
	public void setFrom(String value) {
		this.from = value;
	}

	/**
	 * Gets the value of the filter property.
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Sets the value of the filter property.
	 */
	public void setFilter(String value) {
		this.filter = value;
	}

	/**
	 * Gets the value of the hopcount property.
	 */
	public int getHopcount() {
		return hopcount;
	}

	/**
	 * Sets the value of the hopcount property.
	 */
	public void setHopcount(int value) {
		this.hopcount = value;
	}

	/**
	 * Gets the value of the allowPurge property.
	 */
	public boolean isAllowPurge() {
		return allowPurge;
	}

	/**
	 * Sets the value of the allowPurge property.
	 */
	public void setAllowPurge(boolean value) {
		this.allowPurge = value;
	}

	/**
	 * Gets the value of the archival property.
	 */
	public Boolean isArchival() {
		return archival;
	}

	/**
	 * Sets the value of the archival property.
	 */
	public void setArchival(Boolean value) {
		this.archival = value;
	}

}
