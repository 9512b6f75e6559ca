package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Root element of an exported realm. Field access means JAXB reads and writes the fields directly,
 * so the getters and setters are bypassed during marshalling and any logic added to them will not
 * run then.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "realmConfiguration",
    "realmPermissionSet",
    "clusterSet",
    "realmSet",
    "channelSet",
    "queueSet",
    "dataGroupSet",
    "realmInterfaces",
    "realmSecurityGroupSet",
    "realmSchedulerSet"
})
@XmlRootElement(name = "NirvanaRealm")
public class NirvanaRealm {

    // Every child element is optional, so each of these references stays null when the element is
    // absent from the input, and callers must check for null before use.
    @XmlElement(name = "RealmConfiguration")
    protected RealmConfiguration realmConfiguration;
    @XmlElement(name = "RealmPermissionSet")
    protected RealmPermissionSet realmPermissionSet;
    @XmlElement(name = "ClusterSet")
    protected ClusterSet clusterSet;
    @XmlElement(name = "RealmSet")
    protected RealmSet realmSet;
    @XmlElement(name = "ChannelSet")
    protected ChannelSet channelSet;
    @XmlElement(name = "QueueSet")
    protected QueueSet queueSet;
    @XmlElement(name = "DataGroupSet")
    protected DataGroupSet dataGroupSet;
    @XmlElement(name = "RealmInterfaces")
    protected RealmInterfaceSet realmInterfaces;
    @XmlElement(name = "RealmSecurityGroupSet")
    protected RealmSecurityGroupSet realmSecurityGroupSet;
    @XmlElement(name = "RealmSchedulerSet")
    protected RealmSchedulerSet realmSchedulerSet;
    // Required attributes: a null name or exportDate is still written out as a missing attribute,
    // so schema validation of the output would then fail.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Bound to xs:date, so only the year, month, day and optional timezone are written; any time
    // of day held in the calendar is not part of the output.
    @XmlAttribute(name = "exportDate", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar exportDate;
    // Optional attributes; a null value is simply left out of the written element.
    @XmlAttribute(name = "comment")
    protected String comment;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "buildInfo")
    protected String buildInfo;

    /**
     * Realm configuration object
     * 
     * @return
     *     possible object is
     *     {@link RealmConfiguration }
     *     
     */
    public RealmConfiguration getRealmConfiguration() {
        // Returns the held object itself, so changes made through it show up in this realm.
        return realmConfiguration;
    }

    /**
     * Sets the value of the realmConfiguration property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmConfiguration }
     *     
     */
    public void setRealmConfiguration(RealmConfiguration value) {
        this.realmConfiguration = value;
    }

    /**
     * A set of ACL definitions 
     * 
     * @return
     *     possible object is
     *     {@link RealmPermissionSet }
     *     
     */
    public RealmPermissionSet getRealmPermissionSet() {
        return realmPermissionSet;
    }

    /**
     * Sets the value of the realmPermissionSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmPermissionSet }
     *     
     */
    public void setRealmPermissionSet(RealmPermissionSet value) {
        this.realmPermissionSet = value;
    }

    /**
     * A set of cluster definitions 
     * 
     * @return
     *     possible object is
     *     {@link ClusterSet }
     *     
     */
    public ClusterSet getClusterSet() {
        return clusterSet;
    }

    /**
     * Sets the value of the clusterSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClusterSet }
     *     
     */
    public void setClusterSet(ClusterSet value) {
        this.clusterSet = value;
    }

    /**
     * Gets the value of the realmSet property.
     * 
     * @return
     *     possible object is
     *     {@link RealmSet }
     *     
     */
    public RealmSet getRealmSet() {
        return realmSet;
    }

    /**
     * Sets the value of the realmSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmSet }
     *     
     */
    public void setRealmSet(RealmSet value) {
        this.realmSet = value;
    }

    /**
     * A set of channels 
     * 
     * @return
     *     possible object is
     *     {@link ChannelSet }
     *     
     */
    public ChannelSet getChannelSet() {
        return channelSet;
    }

    /**
     * Sets the value of the channelSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelSet }
     *     
     */
    public void setChannelSet(ChannelSet value) {
        this.channelSet = value;
    }

    /**
     * A set of queues 
     * 
     * @return
     *     possible object is
     *     {@link QueueSet }
     *     
     */
    public QueueSet getQueueSet() {
        return queueSet;
    }

    /**
     * Sets the value of the queueSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link QueueSet }
     *     
     */
    public void setQueueSet(QueueSet value) {
        this.queueSet = value;
    }

    /**
     * The DataGroupSet container is used to store all created data group definitions.
     * 
     * @return
     *     possible object is
     *     {@link DataGroupSet }
     *     
     */
    public DataGroupSet getDataGroupSet() {
        return dataGroupSet;
    }

    /**
     * Sets the value of the dataGroupSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataGroupSet }
     *     
     */
    public void setDataGroupSet(DataGroupSet value) {
        this.dataGroupSet = value;
    }

    /**
     * A set of interface definitions 
     * 
     * @return
     *     possible object is
     *     {@link RealmInterfaceSet }
     *     
     */
    public RealmInterfaceSet getRealmInterfaces() {
        return realmInterfaces;
    }

    /**
     * Sets the value of the realmInterfaces property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmInterfaceSet }
     *     
     */
    public void setRealmInterfaces(RealmInterfaceSet value) {
        this.realmInterfaces = value;
    }

    /**
     * A set of security group definitions 
     * 
     * @return
     *     possible object is
     *     {@link RealmSecurityGroupSet }
     *     
     */
    public RealmSecurityGroupSet getRealmSecurityGroupSet() {
        return realmSecurityGroupSet;
    }

    /**
     * Sets the value of the realmSecurityGroupSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmSecurityGroupSet }
     *     
     */
    public void setRealmSecurityGroupSet(RealmSecurityGroupSet value) {
        this.realmSecurityGroupSet = value;
    }

    /**
     * A set of scheduler definitions 
     * 
     * @return
     *     possible object is
     *     {@link RealmSchedulerSet }
     *     
     */
    public RealmSchedulerSet getRealmSchedulerSet() {
        return realmSchedulerSet;
    }

    /**
     * Sets the value of the realmSchedulerSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link RealmSchedulerSet }
     *     
     */
    public void setRealmSchedulerSet(RealmSchedulerSet value) {
        this.realmSchedulerSet = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * The date this xml file was exported on the server
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getExportDate() {
        // The calendar is mutable and is returned as held, so changing the returned value also
        // changes this realm's export date.
        return exportDate;
    }

    /**
     * Sets the value of the exportDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setExportDate(XMLGregorianCalendar value) {
        this.exportDate = value;
    }

    /**
     * Gets the value of the comment property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setComment(String value) {
        this.comment = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the buildInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildInfo() {
        return buildInfo;
    }

    /**
     * Sets the value of the buildInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildInfo(String value) {
        this.buildInfo = value;
    }

}
