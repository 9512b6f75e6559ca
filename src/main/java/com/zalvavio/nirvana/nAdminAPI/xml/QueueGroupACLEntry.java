/*
 * Holds one group's queue permissions as a JAXB-bound QueueGroupACLEntry element, with seven
 * boolean flags and a group name, all written as attributes. Field access binds the fields
 * directly, so unmarshalling fills them without calling the setters and marshalling reads them
 * without the getters. The accessor pairs exist only for Java callers, and each getter returns its
 * stored value with no link between flags.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "QueueGroupACLEntry")
public class QueueGroupACLEntry {

    /**
     * required = true marks the attribute as mandatory in a generated schema. Without schema
     * validation, a missing attribute is not rejected: the primitive stays false, which reads the
     * same as an explicit "false".
     */
    @XmlAttribute(name = "listACLEntries", required = true)
    protected boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries", required = true)
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl", required = true)
    protected boolean fullControl;
    @XmlAttribute(name = "purge", required = true)
    protected boolean purge;
    @XmlAttribute(name = "peek", required = true)
    protected boolean peek;
    @XmlAttribute(name = "push", required = true)
    protected boolean push;
    @XmlAttribute(name = "pop", required = true)
    protected boolean pop;
    /**
     * The group name is the only non-boolean attribute. It is null until set or unmarshalled, and
     * a null value is left out when marshalling.
     */
    @XmlAttribute(name = "groupname", required = true)
    protected String groupname;

    public boolean isListACLEntries() {
        return listACLEntries;
    }

    public void setListACLEntries(boolean value) {
        this.listACLEntries = value;
    }

    public boolean isModifyACLEntries() {
        return modifyACLEntries;
    }

    public void setModifyACLEntries(boolean value) {
        this.modifyACLEntries = value;
    }

    public boolean isFullControl() {
        return fullControl;
    }

    public void setFullControl(boolean value) {
        this.fullControl = value;
    }

    public boolean isPurge() {
        return purge;
    }

    public void setPurge(boolean value) {
        this.purge = value;
    }

    public boolean isPeek() {
        return peek;
    }

    public void setPeek(boolean value) {
        this.peek = value;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean value) {
        this.push = value;
    }

    public boolean isPop() {
        return pop;
    }

    public void setPop(boolean value) {
        this.pop = value;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String value) {
        this.groupname = value;
    }

}
