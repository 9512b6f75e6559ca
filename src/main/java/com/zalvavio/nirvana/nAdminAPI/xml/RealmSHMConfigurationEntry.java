/*
 * Binds a configuration entry with name, directory, buffer size and timeout attributes to XML
 * through JAXB field access.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmSHMConfigurationEntry")
public class RealmSHMConfigurationEntry {

    /**
     * The string attributes stay null when missing on unmarshal and are then omitted on output.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "directory", required = true)
    protected String directory;
    /**
     * Primitive longs read as 0 when the attribute is missing and are always written on marshal,
     * so a 0 cannot be told apart from an absent value.
     */
    @XmlAttribute(name = "buffersize", required = true)
    protected long buffersize;
    @XmlAttribute(name = "timeout", required = true)
    protected long timeout;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String value) {
        this.directory = value;
    }

    public long getBuffersize() {
        return buffersize;
    }

    public void setBuffersize(long value) {
        this.buffersize = value;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long value) {
        this.timeout = value;
    }

}
