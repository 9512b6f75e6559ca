/*
 * Holds one join's realm name, channel name, current event id and selector, and moves them to and
 * from an event stream through the fExternalable pair. readExternal must read the fields in
 * exactly the order writeExternal writes them: realm, channel, selector, then the long event id.
 * This order differs from the constructor's argument order. getSize estimates the encoded length
 * by adding fixed widths to string lengths, and nJoinInfo sums it for each of its entries.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nJoinDetails implements fExternalable
{
    private String myRealmName;
    private String myChannelName;
    private long myCurrentEid;
    private String mySelector;

    public nJoinDetails()
    {
    }
    
    public nJoinDetails(String aRealmName, String aChannelName, long anEid, String aSelector)
    {
        myRealmName = aRealmName;
        myChannelName = aChannelName;
        myCurrentEid = anEid;
        mySelector = aSelector;
    }
    
    public String getRealmName()
    {
        return myRealmName;
    }   
    
    public String getChannelName()
    {
        return myChannelName;
    }
    
    public long getCurrentEid()
    {
        return myCurrentEid;
    }         
    
    public String getSelector()
    {
        return mySelector;
    }    
    public String toString()
    {
        // The selector is left out of this text.
        return "Realm: "+myRealmName+", Channel: "+myChannelName+", Eid: "+myCurrentEid;
    }

    @Override
    public void readExternal(fEventInputStream aIn) throws IOException
    {
       myRealmName = aIn.readString();
       myChannelName = aIn.readString();
       mySelector = aIn.readString();
       myCurrentEid = aIn.readLong();
    }

    @Override
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        aOut.writeString(myRealmName);
        aOut.writeString(myChannelName);
        aOut.writeString(mySelector);
        aOut.writeLong(myCurrentEid);
    }

    /**
     * For example, realm "r1" and channel "ch" with a null selector give 4 + (4+2) + (4+2) + 8 =
     * 24. A null realm or channel name throws NullPointerException here, while a null selector is
     * skipped and adds nothing. Lengths are String.length character counts.
     */
    public int getSize()
    {
        int size = 4;//int for channel
        size = size+(4+myRealmName.length());//int for length + string length
        size = size+(4+myChannelName.length());//int for length + string length
        if (mySelector!=null)
        {
            size = size+mySelector.length();//string length
        }
        size = size+8;//long for Eid
        return size;
    }
}
