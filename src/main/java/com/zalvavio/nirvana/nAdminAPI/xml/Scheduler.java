/*
 * Root element describing one scheduler by source and subject attributes plus a cluster-wide flag,
 * bound through JAXB field access.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Scheduler")
public class Scheduler {

    /**
     * The source and subject attributes stay null when absent and are then left out when
     * marshalling.
     */
    @XmlAttribute(name = "source", required = true)
    protected String source;
    @XmlAttribute(name = "subject", required = true)
    protected String subject;
    /**
     * As a primitive boolean, the flag reads as false when the attribute is missing and is always
     * written on output.
     */
    @XmlAttribute(name = "clusterWide", required = true)
    protected boolean clusterWide;

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String value) {
        this.subject = value;
    }

    public boolean isClusterWide() {
        return clusterWide;
    }

    public void setClusterWide(boolean value) {
        this.clusterWide = value;
    }

}
