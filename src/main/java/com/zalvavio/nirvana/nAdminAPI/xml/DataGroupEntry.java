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
 *         &lt;element ref="{}DataGroupAttributesEntry"/>
 *         &lt;element ref="{}ConflationAttributesEntry" minOccurs="0"/>
 *         &lt;element ref="{}DataGroupPublisherEntry" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}NestedGroupEntry" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dataGroupAttributesEntry", "conflationAttributesEntry", "dataGroupPublisherEntry", "nestedGroupEntry" })
@XmlRootElement(name = "DataGroupEntry")
public class DataGroupEntry {

	// Required by the schema, but JAXB does not reject a missing element while unmarshalling
	// unless a schema is set on the unmarshaller, so this field can still be null after reading.
	@XmlElement(name = "DataGroupAttributesEntry", required = true)
	protected DataGroupAttributesEntry dataGroupAttributesEntry;
	// Optional element. Null here means the element was absent, and a null value is left out when
	// marshalling.
	@XmlElement(name = "ConflationAttributesEntry")
	protected ConflationAttributesEntry conflationAttributesEntry;
	// With field access, JAXB fills this list directly during unmarshalling. It stays null when no
	// DataGroupPublisherEntry elements appear, which is why the getter creates it lazily.
	@XmlElement(name = "DataGroupPublisherEntry")
	protected List<DataGroupPublisherEntry> dataGroupPublisherEntry;
	// The propOrder above fixes the output order: attributes entry, conflation entry, publishers,
	// then nested groups. Renaming this field means updating propOrder as well, or the JAXB
	// context will not build.
	@XmlElement(name = "NestedGroupEntry")
	protected List<NestedGroupEntry> nestedGroupEntry;

	/**
	 * Gets the value of the dataGroupAttributesEntry property.
	 * 
	 * @return possible object is {@link DataGroupAttributesEntry }
	 * 
	 */
	public DataGroupAttributesEntry getDataGroupAttributesEntry() {
		return dataGroupAttributesEntry;
	}

	/**
	 * Sets the value of the dataGroupAttributesEntry property.
	 * 
	 * @param value
	 *            allowed object is {@link DataGroupAttributesEntry }
	 * 
	 */
	public void setDataGroupAttributesEntry(DataGroupAttributesEntry value) {
		this.dataGroupAttributesEntry = value;
	}

	/**
	 * Gets the value of the conflationAttributesEntry property.
	 * 
	 * @return possible object is {@link ConflationAttributesEntry }
	 * 
	 */
	public ConflationAttributesEntry getConflationAttributesEntry() {
		return conflationAttributesEntry;
	}

	/**
	 * Sets the value of the conflationAttributesEntry property.
	 * 
	 * @param value
	 *            allowed object is {@link ConflationAttributesEntry }
	 * 
	 */
	public void setConflationAttributesEntry(ConflationAttributesEntry value) {
		this.conflationAttributesEntry = value;
	}

	/**
	 * Gets the value of the dataGroupPublisherEntry property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the dataGroupPublisherEntry property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDataGroupPublisherEntry().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DataGroupPublisherEntry }
	 * 
	 * 
	 */
	public List<DataGroupPublisherEntry> getDataGroupPublisherEntry() {
		// The list is created on first access so that callers never get null and can add to it
		// directly. If the list is still empty when marshalling, no elements are written.
		if (dataGroupPublisherEntry == null) {
			dataGroupPublisherEntry = new ArrayList<DataGroupPublisherEntry>();
		}
		return this.dataGroupPublisherEntry;
	}

	/**
	 * Gets the value of the nestedGroupEntry property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the nestedGroupEntry property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getNestedGroupEntry().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link NestedGroupEntry }
	 * 
	 * 
	 */
	public List<NestedGroupEntry> getNestedGroupEntry() {
		// Same lazy creation as the publisher list. An absent NestedGroupEntry element and an
		// empty list produce identical XML.
		if (nestedGroupEntry == null) {
			nestedGroupEntry = new ArrayList<NestedGroupEntry>();
		}
		return this.nestedGroupEntry;
	}

}
