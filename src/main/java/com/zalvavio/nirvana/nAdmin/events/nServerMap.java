/*
 * Carries a host name and realm name as admin event 55 and serializes both, after the superclass
 * data, as two strings with no presence flags.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Used to configure the supported local hostnames and realm for which this
 * Nirvana instance serves events.
 */
public class nServerMap extends nSynchronousAdmin
{
    private String myHostName = null;
    private String myRealmName = null;

    public nServerMap()
    {
        super(55);
    }

    /**
     * Joins the two names with a colon, so host "h1" and realm "r1" give "h1:r1"; an unset name
     * appears as the text null through string concatenation.
     */
    public String getFQRI()
    {
        return myHostName + ":" + myRealmName;
    }

    public void setHostName(String aName)
    {
        myHostName = aName;
    }

    public String getHostName()
    {
        return myHostName;
    }

    public void setRealmName(String aName)
    {
        myRealmName = aName;
    }

    public String getRealmName()
    {
        return myRealmName;
    }

    /**
     * Must read in the order writeExternal writes: host first, then realm.
     */
    public void readExternal(fEventInputStream aStream) throws IOException
    {
        super.readExternal(aStream);
        myHostName = aStream.readString();
        myRealmName = aStream.readString();
    }

    public void writeExternal(fEventOutputStream aStream) throws IOException
    {
        super.writeExternal(aStream);
        aStream.writeString(myHostName);
        aStream.writeString(myRealmName);
    }

    
    public String getEventName()
    {
        return "Server Name";
    }
}
