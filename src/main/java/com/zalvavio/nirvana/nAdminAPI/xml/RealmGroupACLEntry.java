/*
 * Represents one group's realm-level permissions as a RealmGroupACLEntry element. It carries the
 * same thirteen boolean attributes as RealmACLEntry but names the holder with a single groupname
 * attribute instead of host and name. JAXB binds the fields directly, so the accessor pairs sit
 * outside the XML mapping, and each getter returns its stored value with no logic across flags.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RealmGroupACLEntry")
public class RealmGroupACLEntry {

    /**
     * required = true only affects the schema. When no schema is set, an omitted attribute is
     * accepted and the field keeps its default false, which cannot be told apart from an explicit
     * false.
     */
    @XmlAttribute(name = "listACLEntries", required = true)
    protected boolean listACLEntries;
    @XmlAttribute(name = "modifyACLEntries", required = true)
    protected boolean modifyACLEntries;
    @XmlAttribute(name = "fullControl", required = true)
    protected boolean fullControl;
    @XmlAttribute(name = "connectToRealm", required = true)
    protected boolean connectToRealm;
    @XmlAttribute(name = "changeRealmConfig", required = true)
    protected boolean changeRealmConfig;
    @XmlAttribute(name = "addremoveChannels", required = true)
    protected boolean addremoveChannels;
    @XmlAttribute(name = "addremoveJoins", required = true)
    protected boolean addremoveJoins;
    @XmlAttribute(name = "addremoveRealms", required = true)
    protected boolean addremoveRealms;
    @XmlAttribute(name = "overrideConnectionCount", required = true)
    protected boolean overrideConnectionCount;
    @XmlAttribute(name = "useAdminAPI", required = true)
    protected boolean useAdminAPI;
    @XmlAttribute(name = "manageDatagroups", required = true)
    protected boolean manageDatagroups;
    @XmlAttribute(name = "publishDatagroups", required = true)
    protected boolean publishDatagroups;
    @XmlAttribute(name = "ownDatagroups", required = true)
    protected boolean ownDatagroups;
    /**
     * The group name is null until it is set or read from XML. A null name is left out of the
     * marshalled element rather than written as an empty attribute.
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

    /**
     * Stores only this flag, and the other twelve keep their values. An entry with fullControl set
     * to true can still report false from every other getter.
     */
    public void setFullControl(boolean value) {
        this.fullControl = value;
    }

    public boolean isConnectToRealm() {
        return connectToRealm;
    }

    public void setConnectToRealm(boolean value) {
        this.connectToRealm = value;
    }

    public boolean isChangeRealmConfig() {
        return changeRealmConfig;
    }

    public void setChangeRealmConfig(boolean value) {
        this.changeRealmConfig = value;
    }

    public boolean isAddremoveChannels() {
        return addremoveChannels;
    }

    public void setAddremoveChannels(boolean value) {
        this.addremoveChannels = value;
    }

    public boolean isAddremoveJoins() {
        return addremoveJoins;
    }

    public void setAddremoveJoins(boolean value) {
        this.addremoveJoins = value;
    }

    /**
     * No field sits behind this accessor pair, so field-access binding ignores it. Reading always
     * yields false, and writing has no effect.
     */
    public boolean isCreateP2PService() {
        return false;
    }

    public void setCreateP2PService(boolean createP2PService) {
    }

    public boolean isAddremoveRealms() {
        return addremoveRealms;
    }

    public void setAddremoveRealms(boolean value) {
        this.addremoveRealms = value;
    }

    public boolean isOverrideConnectionCount() {
        return overrideConnectionCount;
    }

    public void setOverrideConnectionCount(boolean value) {
        this.overrideConnectionCount = value;
    }

    public boolean isUseAdminAPI() {
        return useAdminAPI;
    }

    public void setUseAdminAPI(boolean value) {
        this.useAdminAPI = value;
    }

    public boolean isManageDatagroups() {
        return manageDatagroups;
    }

    public void setManageDatagroups(boolean value) {
        this.manageDatagroups = value;
    }

    public boolean isPublishDatagroups() {
        return publishDatagroups;
    }

    public void setPublishDatagroups(boolean value) {
        this.publishDatagroups = value;
    }

    public boolean isOwnDatagroups() {
        return ownDatagroups;
    }

    public void setOwnDatagroups(boolean value) {
        this.ownDatagroups = value;
    }

    public String getGroupname() {
        return groupname;
    }

    /**
     * Stores the reference as given, with no null or blank check.
     */
    public void setGroupname(String value) {
        this.groupname = value;
    }

}
