/*
 * Holds a named plugin's settings at a mount point as entries sorted by name. The public
 * constructor reads each key and its description from the plugin's interface configuration and
 * adds an entry for it with an empty value. Callers read entries by position with size and
 * elementAt.
 */
package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;
import java.util.Vector;

public class nPluginConfiguration
{
    private String myName;
    private String myMount;
    private Vector myConfiguration;
    
    public nPluginConfiguration(final nInterfacePluginConfiguration cfg, final String mountPt) {
        this.myName = cfg.getName();
        this.myMount = mountPt;
        this.myConfiguration = new Vector();
        final Enumeration enumeration = cfg.getKeys();
        while (enumeration.hasMoreElements()) {
            final String nextEl = enumeration.nextElement().toString();
            final String desc = cfg.getDescription(nextEl);
            // Each entry starts with an empty value.
            this.add(new nPluginConfigEntry(nextEl, desc, ""));
        }
    }
    
    public String getName() {
        return this.myName;
    }
    
    public String getMountPoint() {
        return this.myMount;
    }
    
    public int size() {
        return this.myConfiguration.size();
    }
    
    public nPluginConfigEntry elementAt(final int entryNumber) {
        final nPluginConfigEntry entry = (nPluginConfigEntry)this.myConfiguration.elementAt(entryNumber);
        return entry;
    }
    
    @Override
    public String toString() {
        return this.myName;
    }
    
    // keeps the entries sorted by name
    protected void add(final nPluginConfigEntry val) {
        // Inserts before the first entry whose name compares greater, so equal names go after
        // existing ones; adding "b" to [a, c] lands at index 1. compareTo is case-sensitive, so
        // "Z" sorts before "a".
        for (int i = 0; i < this.myConfiguration.size(); ++i) {
            final nPluginConfigEntry compare = (nPluginConfigEntry)this.myConfiguration.elementAt(i);
            if (val.getName().compareTo(compare.getName()) < 0) {
                this.myConfiguration.insertElementAt(val, i);
                return;
            }
        }
        this.myConfiguration.addElement(val);
    }
    
    /**
     * Starts with no entries; they come only through add.
     */
    protected nPluginConfiguration(final String name, final String mountPt) {
        this.myName = name;
        this.myMount = mountPt;
        this.myConfiguration = new Vector();
    }
}
