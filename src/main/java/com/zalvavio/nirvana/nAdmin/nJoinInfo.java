/*
 * Groups the inbound and outbound join details of one channel and serialises them as the channel
 * name followed by two counted lists of nJoinDetails. writeExternal and readExternal both handle
 * the outbound list before the inbound one, so the two must change together. Entries come in
 * through addInbound and addOutbound. getSize adds each entry's own size to fixed widths for the
 * name and the two counts.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Vector;

public class nJoinInfo implements fExternalable
{
    private String myChannelName;
    /**
     * Both vectors are created by the no-arg constructor and never replaced, so the getters hand
     * out the live lists and any change made through them is serialised later.
     */
    private final Vector<nJoinDetails> myInboundInfo;
    private final Vector<nJoinDetails> myOutboundInfo;

    public nJoinInfo()
    {
        myInboundInfo = new Vector<nJoinDetails>();
        myOutboundInfo = new Vector<nJoinDetails>();
    }
    
    public nJoinInfo(String aChannelName)
    {
        this();
        myChannelName = aChannelName;
    }    
    
    /**
     * Returns a raw Vector, so callers must cast each element to nJoinDetails.
     */
    public Vector getInboundInfo()
    {
        return myInboundInfo;
    }
    
    public Vector getOutboundInfo()
    {
        return myOutboundInfo;
    }    
    
    public void addInbound(nJoinDetails aDetails)
    {
        myInboundInfo.addElement(aDetails);
    }
    
    public String getChannelName()
    {
        return myChannelName;
    }
    
    public String toString()
    {
        // On an instance built with the no-arg constructor this is null until readExternal runs.
        return getChannelName();
    }

    public void addOutbound(nJoinDetails aDetails)
    {
        myOutboundInfo.addElement(aDetails);
    }

    @Override
    public void readExternal(fEventInputStream aIn) throws IOException
    {
        // Read entries are appended to the existing vectors, which are not cleared first, so
        // reading into an object that already holds entries keeps the old ones as well.
        myChannelName = aIn.readString();
        
        // The outbound count comes first, matching writeExternal.
        int len = aIn.readInt();
        for (int i=0;i<len;i++)
        {
            nJoinDetails details = new nJoinDetails();
            details.readExternal(aIn);
            myOutboundInfo.addElement(details);
        }
        
        len = aIn.readInt();
        for (int i=0;i<len;i++)
        {
            nJoinDetails details = new nJoinDetails();
            details.readExternal(aIn);
            myInboundInfo.addElement(details);
        }        
        
    }

    @Override
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        aOut.writeString(myChannelName);
        
        aOut.writeInt(myOutboundInfo.size());
        for (int i=0;i<myOutboundInfo.size();i++)
        {
            myOutboundInfo.elementAt(i).writeExternal(aOut);
        }
        aOut.writeInt(myInboundInfo.size());
        for (int i=0;i<myInboundInfo.size();i++)
        {
            myInboundInfo.elementAt(i).writeExternal(aOut);
        }        
    }

    /**
     * For example, channel "ch" with one outbound entry of size 24 and no inbound entries gives 4
     * + 2 + 4 + 24 + 4 = 38. A null channel name throws here.
     */
    public int getSize()
    {
        int size = 4;//int for channel
        size = size+(myChannelName.length());//string length
        size = size+4;//int for outbound length
        for (int i=0;i<myOutboundInfo.size();i++)
        {
            size = size+myOutboundInfo.elementAt(i).getSize();
        }
        size = size+4;//int for inbound length
        for (int i=0;i<myInboundInfo.size();i++)
        {
            size = size+myInboundInfo.elementAt(i).getSize();
        }
        return size;
    }
}
