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
 *         &lt;element ref="{}DataGroupEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dataGroupEntry" })
@XmlRootElement(name = "DataGroupSet")
public class DataGroupSet {

	// The schema requires at least one DataGroupEntry. This is not enforced here, so an empty list
	// still marshals to an empty DataGroupSet element.
	@XmlElement(name = "DataGroupEntry", required = true)
	protected List<DataGroupEntry> dataGroupEntry;

	/**
	 * Gets the value of the dataGroupEntry property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the dataGroupEntry property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDataGroupEntry().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DataGroupEntry }
	 * 
	 * 
	 */
	public List<DataGroupEntry> getDataGroupEntry() {
		// The list is created on demand because JAXB leaves the field null when no DataGroupEntry
		// child was read. Callers always receive the live list, never a copy.
		if (dataGroupEntry == null) {
			dataGroupEntry = new ArrayList<DataGroupEntry>();
		}
		return this.dataGroupEntry;
	}

}
