/*
 * Binds one plugin entry as a named XML type with mountPoint and name attributes, plus seven
 * optional child elements, one for each plugin entry type. propOrder fixes the order in which the
 * children are written, and a child left null is omitted from the output. The class puts no limit
 * on how many of the seven children are set at once, so it does not by itself pick a single
 * plugin.
 */
package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmInterfacePluginEntry", propOrder = {
    "nirvanaXMLPlugin",
    "nirvanaFilePlugin",
    "nirvanaProxyPassThroughPlugin",
    "nirvanaStatusPlugin",
    "nirvanaPasswordPlugin",
    "nirvanaServletPlugin",
    "nirvanaRESTPlugin"
})
public class RealmInterfacePluginEntry {

    // None of the child elements carries a required flag, so each one is optional. When a child is
    // absent, its field stays null and its getter returns null.
    @XmlElement(name = "NirvanaXMLPlugin")
    protected NirvanaXMLPluginEntry nirvanaXMLPlugin;
    @XmlElement(name = "NirvanaFilePlugin")
    protected NirvanaFilePluginEntry nirvanaFilePlugin;
    @XmlElement(name = "NirvanaProxyPassThroughPlugin")
    protected NirvanaProxyPassThroughPluginEntry nirvanaProxyPassThroughPlugin;
    @XmlElement(name = "NirvanaStatusPlugin")
    protected NirvanaStatusPluginEntry nirvanaStatusPlugin;
    @XmlElement(name = "NirvanaPasswordPlugin")
    protected NirvanaPasswordPluginEntry nirvanaPasswordPlugin;
    @XmlElement(name = "NirvanaServletPlugin")
    protected NirvanaServletPluginEntry nirvanaServletPlugin;
    @XmlElement(name = "NirvanaRESTPlugin")
    protected NirvanaRESTPluginEntry nirvanaRESTPlugin;
    // mountPoint and name are required attributes, but as strings they default to null, not an
    // empty value, when missing from unmarshalled input.
    @XmlAttribute(name = "mountPoint", required = true)
    protected String mountPoint;
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public NirvanaXMLPluginEntry getNirvanaXMLPlugin() {
        return nirvanaXMLPlugin;
    }

    public void setNirvanaXMLPlugin(NirvanaXMLPluginEntry value) {
        this.nirvanaXMLPlugin = value;
    }

    public NirvanaFilePluginEntry getNirvanaFilePlugin() {
        return nirvanaFilePlugin;
    }

    public void setNirvanaFilePlugin(NirvanaFilePluginEntry value) {
        this.nirvanaFilePlugin = value;
    }

    public NirvanaProxyPassThroughPluginEntry getNirvanaProxyPassThroughPlugin() {
        return nirvanaProxyPassThroughPlugin;
    }

    public void setNirvanaProxyPassThroughPlugin(NirvanaProxyPassThroughPluginEntry value) {
        this.nirvanaProxyPassThroughPlugin = value;
    }

    public NirvanaStatusPluginEntry getNirvanaStatusPlugin() {
        return nirvanaStatusPlugin;
    }

    public void setNirvanaStatusPlugin(NirvanaStatusPluginEntry value) {
        this.nirvanaStatusPlugin = value;
    }

    public NirvanaPasswordPluginEntry getNirvanaPasswordPlugin() {
        return nirvanaPasswordPlugin;
    }

    public void setNirvanaPasswordPlugin(NirvanaPasswordPluginEntry value) {
        this.nirvanaPasswordPlugin = value;
    }

    public NirvanaServletPluginEntry getNirvanaServletPlugin() {
        return nirvanaServletPlugin;
    }

    // Like every setter here, it stores the reference as given. Setting null removes the
    // NirvanaServletPlugin element from the next marshalled output.
    public void setNirvanaServletPlugin(NirvanaServletPluginEntry nirvanaServletPlugin) {
        this.nirvanaServletPlugin = nirvanaServletPlugin;
    }

    public NirvanaRESTPluginEntry getNirvanaRESTPlugin() {
        return nirvanaRESTPlugin;
    }

    public void setNirvanaRESTPlugin(NirvanaRESTPluginEntry nirvanaRESTPlugin) {
        this.nirvanaRESTPlugin = nirvanaRESTPlugin;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String value) {
        this.mountPoint = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
