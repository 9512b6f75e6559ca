/*
 * Holds one plugin setting: a name, a description and a changeable string value, with toString
 * giving the name so lists show entries by name.
 */
package com.zalvavio.nirvana.nAdminAPI;

public class nPluginConfigEntry
{
    protected String myName;
    protected String myDescription;
    protected String myValue;
    
    /**
     * Only the value can change after construction, through setValue.
     */
    protected nPluginConfigEntry(final String name, final String description, final String value) {
        this.myName = name;
        this.myDescription = description;
        this.myValue = value;
    }
    
    public String getName() {
        return this.myName;
    }
    
    public String getDescription() {
        return this.myDescription;
    }
    
    public String getValue() {
        return this.myValue;
    }
    
    public void setValue(final String val) {
        this.myValue = val;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
}
