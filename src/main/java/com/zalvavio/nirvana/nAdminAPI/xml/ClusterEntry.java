package com.zalvavio.nirvana.nAdminAPI.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element ref="{}ClusterMember" maxOccurs="unbounded"/>
 *         &lt;element ref="{}ClusterSite" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"clusterMember", "clusterSite"})
@XmlRootElement(name = "ClusterEntry")
public class ClusterEntry {

    // propOrder writes all ClusterMember children before all ClusterSite children, and name is
    // written as an attribute, outside that order.
    @XmlElement(name = "ClusterMember", required = true)
    protected List<ClusterMember> clusterMember;
    @XmlElement(name = "ClusterSite", required = true)
    protected List<ClusterSite> clusterSite;
    // name may be null if it is never set; required=true is not enforced when building objects in
    // code.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the clusterMember property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getClusterMember().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ClusterMember }
     */
    public List<ClusterMember> getClusterMember() {
        // The list is lazily created and live, with no setter; adding to the returned list is the
        // only way to populate it in code.
        if (clusterMember == null) {
            clusterMember = new ArrayList<ClusterMember>();
        }
        return this.clusterMember;
    }

    /**
     * Gets the value of the clusterSite property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list, not a snapshot. </p>
     * <p/>
     * <pre>
     * getClusterSite().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list {@link ClusterSite }
     */
    public List<ClusterSite> getClusterSite() {
        // This works the same way as the member list, and an empty list writes no ClusterSite
        // elements.
        if (clusterSite == null) {
            clusterSite = new ArrayList<ClusterSite>();
        }
        return this.clusterSite;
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

}
