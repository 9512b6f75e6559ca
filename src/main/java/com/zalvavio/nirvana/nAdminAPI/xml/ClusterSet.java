package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p/>
 * Java class for anonymous complex type.
 * <p/>
 * <p/>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}ClusterEntry" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"clusterEntry"})
@XmlRootElement(name = "ClusterSet")
public class ClusterSet {

    // The list has no setter and is reached only through the lazily created live list from the
    // getter.
    @XmlElement(name = "ClusterEntry", required = true)
    protected List<ClusterEntry> clusterEntry;

    /**
     * Gets the value of the clusterEntry property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getClusterEntry().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ClusterEntry }
     */
    public List<ClusterEntry> getClusterEntry() {
        // Once created, the same list instance is returned on every call, so the getter never
        // yields null.
        if (clusterEntry == null) {
            clusterEntry = new ArrayList<ClusterEntry>();
        }
        return this.clusterEntry;
    }

}
