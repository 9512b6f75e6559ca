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
 *         &lt;element ref="{}EventAttrib" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "eventAttrib" })
@XmlRootElement(name = "EventAttribSet")
public class EventAttribSet {

	// The schema requires at least one EventAttrib. That is not checked here, and an empty list
	// marshals to an empty EventAttribSet.
	@XmlElement(name = "EventAttrib", required = true)
	protected List<EventAttrib> eventAttrib;

	/**
	 * Gets the value of the eventAttrib property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the eventAttrib property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getEventAttrib().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link EventAttrib }
	 * 
	 * 
	 */
	public List<EventAttrib> getEventAttrib() {
		// Created on demand because JAXB leaves the field null when no EventAttrib child was read.
		// Returns the live list.
		if (eventAttrib == null) {
			eventAttrib = new ArrayList<EventAttrib>();
		}
		return this.eventAttrib;
	}

}
