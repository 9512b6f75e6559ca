package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *       &lt;sequence>
 *         &lt;element ref="{}InterfaceACLEntry" maxOccurs="unbounded"/>
 *         &lt;element ref="{}InterfaceGroupACLEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "interfaceACLEntry", "interfaceGroupACLEntry" })
@XmlRootElement(name = "InterfacePermissionSet")
public class InterfacePermissionSet {

	// Both lists are required by the schema, yet neither is checked here. When marshalling, all
	// InterfaceACLEntry elements are written before any InterfaceGroupACLEntry, following
	// propOrder, no matter what order entries were added in.
	@XmlElement(name = "InterfaceACLEntry", required = true)
	protected List<InterfaceACLEntry> interfaceACLEntry;
	// The list is written after the interfaceACLEntry elements. Changing propOrder changes the
	// element order in the output.
	@XmlElement(name = "InterfaceGroupACLEntry", required = true)
	protected List<InterfaceGroupACLEntry> interfaceGroupACLEntry;

	/**
	 * Gets the value of the interfaceACLEntry property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the interfaceACLEntry property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInterfaceACLEntry().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link InterfaceACLEntry }
	 * 
	 * 
	 */
	public List<InterfaceACLEntry> getInterfaceACLEntry() {
		// Created on demand because JAXB leaves the field null when no InterfaceACLEntry child was
		// read. Returns the live list.
		if (interfaceACLEntry == null) {
			interfaceACLEntry = new ArrayList<InterfaceACLEntry>();
		}
		return this.interfaceACLEntry;
	}

	/**
	 * Gets the value of the interfaceGroupACLEntry property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the interfaceGroupACLEntry property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInterfaceGroupACLEntry().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link InterfaceGroupACLEntry }
	 * 
	 * 
	 */
	public List<InterfaceGroupACLEntry> getInterfaceGroupACLEntry() {
		// Same lazy creation as the ACL entry list. An empty list writes no InterfaceGroupACLEntry
		// elements.
		if (interfaceGroupACLEntry == null) {
			interfaceGroupACLEntry = new ArrayList<InterfaceGroupACLEntry>();
		}
		return this.interfaceGroupACLEntry;
	}

}
