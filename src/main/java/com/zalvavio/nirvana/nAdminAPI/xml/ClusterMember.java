package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="rname" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="canBeMaster" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ClusterMember")
public class ClusterMember {

    /**
     * name and rname are both required strings but can still be null when built in code.
     * canBeMaster is primitive, so it defaults to false.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "rname", required = true)
    protected String rname;
    @XmlAttribute(name = "canBeMaster", required = true)
    protected boolean canBeMaster;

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
     * Gets the value of the canBeMaster property.
     */
    public boolean isCanBeMaster() {
        return canBeMaster;
    }

    /**
     * Sets the value of the canBeMaster property.
     */
    public void setCanBeMaster(boolean value) {
        this.canBeMaster = value;
    }

}
