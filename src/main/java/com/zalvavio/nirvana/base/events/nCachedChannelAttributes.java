/*
 * Base for synchronous events that refer to channel attributes only by a long id instead of
 * carrying the attributes themselves. It uses the same version-indexed serializer table as the
 * other event bases. Versions 9 to 15 map to Version0Protocol, which writes or reads that single
 * long after the superclass fields.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Base class for events that use Channel Attributes
 */
public abstract class nCachedChannelAttributes extends nSynchronous
{
    
    /* Initialize Serialization Statics */
    private static nCachedChannelAttributesSerialization[] serialization = new nCachedChannelAttributesSerialization[nEventFactory.getSupportedVersionCount()];
    static
    {
        for (int i = 9; i <= 15; i++)
        {        
            serialization[nEventFactory.getVersionPosition(i)] = new Version0Protocol();
        }
    }
    /**
     * Stays 0 when the event is built with the id-only constructor, until performRead fills it in.
     */
    protected long myChannelAttributeId;
    
    public nCachedChannelAttributes (int id)
    {
        super(id);
    }
    
    public nCachedChannelAttributes (int id, long cacheId)
    {
        this(id);
        myChannelAttributeId = cacheId;
    }
    
    /**
     * Get the channel attributes ID.
     * @return The channel attributes ID.
     */
    public long getChannelAttributesId()
    {
        return myChannelAttributeId;
    }
    
    @Override
    protected void performRead (fEventInputStream ois) throws IOException
    {
        super.performRead(ois);
        // The id is read after the superclass fields, which matches the write order in
        // performWrite.
        serialization[nEventFactory.getVersionPosition(ois.getFactory().getVersion())].performRead(ois,this);
    }
    
    @Override
    protected void performWrite (fEventOutputStream oos) throws IOException
    {
        super.performWrite(oos);
        serialization[nEventFactory.getVersionPosition(oos.getFactory().getVersion())].performWrite(oos,this);
    }
    
    /* Interface for serialization */
    private interface nCachedChannelAttributesSerialization extends nEventSerialization<nCachedChannelAttributes> {};

    /* Serialization for protocol versions 9 to 15 */
    private static class Version0Protocol implements nCachedChannelAttributesSerialization
    {
        public void performWrite (fEventOutputStream oos, nCachedChannelAttributes cBase) throws IOException
        {
            // The whole payload for this protocol version is one 8-byte long.
            oos.writeLong(cBase.myChannelAttributeId);
        }
        
        public void performRead (fEventInputStream ois, nCachedChannelAttributes cBase) throws IOException
        {
            cBase.myChannelAttributeId = ois.readLong();
        }
    }
}
