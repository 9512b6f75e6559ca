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
 *       &lt;attribute name="groupname" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "InterfaceGroupACLEntry")
public class InterfaceGroupACLEntry {

	/**
	 * Maps the required groupname attribute. Without schema validation, a missing attribute leaves
	 * this field null instead of raising an error.
	 */
	@XmlAttribute(name = "groupname", required = true)
	protected String groupname;

	/**
	 * Gets the value of the groupname property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGroupname() {
		return groupname;
	}

	/**
	 * Sets the value of the groupname property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGroupname(String value) {
		this.groupname = value;
	}

}
