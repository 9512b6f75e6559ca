/*
 * Holds one interface entry's settings as a named XML type, with every value as an attribute:
 * name, port, adapter, several flags, authtime, backlog, accept thread count and buffer sizes. It
 * carries no root element annotation, so it is marshalled as a child of another element rather
 * than on its own. Optional attributes use boxed Boolean or String fields so that an absent value
 * stays null, while required ones use primitives that default to zero or false.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmInterfaceEntry")
public class RealmInterfaceEntry {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * The port is a primitive int, so a missing port unmarshals as 0. Nothing here checks its
     * range.
     */
    @XmlAttribute(name = "port", required = true)
    protected int port;
    @XmlAttribute(name = "adapter", required = true)
    protected String adapter;
    @XmlAttribute(name = "autostart", required = true)
    protected boolean autostart;
    @XmlAttribute(name = "advertise", required = true)
    protected boolean advertise;
    @XmlAttribute(name = "authtime", required = true)
    protected long authtime;
    @XmlAttribute(name = "backlog", required = true)
    protected int backlog;
    @XmlAttribute(name = "acceptThreads", required = true)
    protected int acceptThreads;
    /**
     * The alias is optional and has no default. It stays null when absent and is then omitted on
     * marshalling.
     */
    @XmlAttribute(name = "alias")
    protected String alias;
    @XmlAttribute(name = "sendbuffersize", required = true)
    protected long sendbuffersize;
    @XmlAttribute(name = "receivebuffersize", required = true)
    protected long receivebuffersize;
    @XmlAttribute(name = "allowforinterrealm", required = true)
    protected boolean allowforinterrealm;
    /**
     * Boxed, so an absent attribute reads as null. isAllowclientconnections passes that null
     * through unchanged rather than choosing a default.
     */
    @XmlAttribute(name = "allowclientconnections")
    protected Boolean allowclientconnections;
    @XmlAttribute(name = "randomprovider")
    protected String randomprovider;
    @XmlAttribute(name = "randomalgorithm")
    protected String randomalgorithm;
    /**
     * The XML attribute name is EnableNIO with capitals, unlike the lower-case Java field. Input
     * spelled enableNIO would not bind to this field.
     */
    @XmlAttribute(name = "EnableNIO")
    protected Boolean enableNIO;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public String getAdapter() {
        return adapter;
    }

    public void setAdapter(String value) {
        this.adapter = value;
    }

    public boolean isAutostart() {
        return autostart;
    }

    public void setAutostart(boolean value) {
        this.autostart = value;
    }

    public boolean isAdvertise() {
        return advertise;
    }

    public void setAdvertise(boolean value) {
        this.advertise = value;
    }

    public long getAuthtime() {
        return authtime;
    }

    public void setAuthtime(long value) {
        this.authtime = value;
    }

    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int value) {
        this.backlog = value;
    }

    public int getAcceptThreads() {
        return acceptThreads;
    }

    public void setAcceptThreads(int value) {
        this.acceptThreads = value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        this.alias = value;
    }

    public long getSendbuffersize() {
        return sendbuffersize;
    }

    public void setSendbuffersize(long value) {
        this.sendbuffersize = value;
    }

    public long getReceivebuffersize() {
        return receivebuffersize;
    }

    public void setReceivebuffersize(long value) {
        this.receivebuffersize = value;
    }

    public boolean isAllowforinterrealm() {
        return allowforinterrealm;
    }

    public void setAllowforinterrealm(boolean value) {
        this.allowforinterrealm = value;
    }

    public Boolean isAllowclientconnections() {
        return allowclientconnections;
    }

    public void setAllowclientconnections(Boolean value) {
        this.allowclientconnections = value;
    }

    public String getRandomprovider() {
        return randomprovider;
    }

    public void setRandomprovider(String randomprovider) {
        this.randomprovider = randomprovider;
    }

    public String getRandomalgorithm() {
        return randomalgorithm;
    }

    public void setRandomalgorithm(String randomalgorithm) {
        this.randomalgorithm = randomalgorithm;
    }

    /**
     * Treats a missing attribute as true: null gives true, while EnableNIO="false" unmarshals to
     * Boolean.FALSE and gives false. The field itself keeps null, so the default is applied only
     * on read and nothing is written back to the XML.
     */
    public boolean isEnableNIO() {
        if(enableNIO == null){
            return true;
        }
        return enableNIO;
    }

    /**
     * Passing null restores the default-true reading and drops the attribute from marshalled
     * output.
     */
    public void setEnableNIO(Boolean enableNIO) {
        this.enableNIO = enableNIO;
    }

}
