/*
 * Carries a plugin's name, description and string configuration map. It serialises them as name,
 * description and entry count, followed by key and value string pairs. readExternal always builds
 * a new Hashtable, while the three-argument constructor keeps the caller's table by reference and
 * getConfig returns that same table.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class nPluginDetails implements fExternalable
{
    private String myName;
    private String myDescription;
    private Hashtable<String, String> myConfig;

    public nPluginDetails()
    {
    }
    
    public nPluginDetails(String aName, String aDesc, Hashtable<String, String> aConfig)
    {
        myName = aName;
        myDescription = aDesc;
        myConfig = aConfig;
    }
    
    public String getName()
    {
        return myName;
    }   
    
    public String getDescription()
    {
        return myDescription;
    }
    
    public Hashtable<String, String> getConfig()
    {
        return myConfig;
    }

    @Override
    public void readExternal(fEventInputStream aIn) throws IOException
    {
        myName = aIn.readString();
        myDescription = aIn.readString();
        
        // The pair count comes before the pairs; a count of 0 leaves an empty table.
        int size = aIn.readInt();
        myConfig = new Hashtable<String, String>();
        for (int i=0;i<size;i++)
        {
            String key = aIn.readString();
            String val = aIn.readString();
            myConfig.put(key, val);
        }
    }

    @Override
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
       aOut.writeString(myName);
       aOut.writeString(myDescription);
       aOut.writeInt(myConfig.size());
       // Pairs are written in Hashtable enumeration order, which is unspecified, so readers must
       // not depend on order. readExternal simply puts each pair into a fresh table. A null config
       // throws here.
       Enumeration keys = myConfig.keys();
       while (keys.hasMoreElements())
       {
           String key = keys.nextElement().toString();
           String val = myConfig.get(key);
           aOut.writeString(key);
           aOut.writeString(val);
       }
    }
    
}
