/*
 * Carries a set of channel attributes on a synchronous event and serializes them after the
 * superclass fields. A static table maps the protocol version of the stream's factory, through
 * nEventFactory.getVersionPosition, to a serializer. Versions 9 to 15 each get a Version0Protocol,
 * which writes the attributes with writeExternal and reads them back into a fresh
 * nChannelAttributes. performRead and performWrite call the superclass first, so the attributes
 * always follow the parent's fields in the stream.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;

/**
 * Base class for events that will contain user specific information
 */
public abstract class nBaseUser extends nSynchronous
{
    /**
     * Sized by the factory's supported version count, but only the positions for versions 9 to 15
     * are filled in the static block below.
     */
    private static nBaseUserSerialization[] serialization = new nBaseUserSerialization[nEventFactory.getSupportedVersionCount()];
    static
    {
        // Each version in 9..15 gets its own Version0Protocol instance, so all of them share one
        // wire layout for the attributes.
        for (int i = 9; i <= 15; i++)
        {        
            serialization[nEventFactory.getVersionPosition(i)] = new Version0Protocol();
        }
    }

    protected nChannelAttributes myChannelAttributes;

    public nBaseUser (int id)
    {
        super(id);
    }
    
    public nBaseUser(int id,nChannelAttributes attr)
    {
        // Chaining to the one-argument constructor passes the event id to nSynchronous before the
        // attributes are stored.
        this(id);
        try
        {
            this.myChannelAttributes = attr;
        }catch(Exception e)
        {
            nConstants.logger.error("nBaseUser error :" + e.toString());
        }
    }

    /**
     * Set the clients attributes
     * 
     * @param myChannelAttributes nChannelAttributes
     *        The channel attributes to use for this client 
     */
    public void setChannelAttributes(nChannelAttributes myChannelAttributes)
    {
        try
        {
            this.myChannelAttributes = myChannelAttributes;
        }catch(Exception e)
        {
            nConstants.logger.error("nBaseUser error :" + e.toString());
        }
    }

    /**
     * Returns the <code>nChannelAttributes</code> of this object
     * 
     * @return The user session attributes
     */
    public nChannelAttributes getChannelAttributes()
    {
        try
        {
            return myChannelAttributes;
        }catch(Exception e)
        {
            nConstants.logger.error("nBaseUser error :" + e.toString());
        }
        return null;
    }
 
    @Override
    protected void performRead (fEventInputStream ois) throws IOException
    {
        super.performRead(ois);
        // The version comes from the stream's factory, so the reader must run the same protocol
        // version as the writer to pick the matching serializer.
        serialization[nEventFactory.getVersionPosition(ois.getFactory().getVersion())].performRead(ois,this);
    }
    
    @Override
    protected void performWrite (fEventOutputStream oos) throws IOException
    {
        super.performWrite(oos);
        serialization[nEventFactory.getVersionPosition(oos.getFactory().getVersion())].performWrite(oos,this);
    }
    
    /**
     * Returns an printable string containing the current state of this object.
     * @return The string describing this object.
     */
    @Override
    public String toString()
    {
        // Calls toString on myChannelAttributes, so the attributes must be set before this is
        // used.
        return super.toString()+ " " + myChannelAttributes.toString();
    }

    /* Interface for serialization */
    private interface nBaseUserSerialization extends nEventSerialization<nBaseUser> {};

    /* Serialization for protocol versions 9 to 15 */
    private static class Version0Protocol implements nBaseUserSerialization
    {
        public void performWrite (fEventOutputStream oos, nBaseUser bUser) throws IOException
        {
            // Requires myChannelAttributes to be non-null when the event is written.
            bUser.myChannelAttributes.writeExternal(oos);
        }
        
        public void performRead (fEventInputStream ois, nBaseUser bUser) throws IOException
        {
            // Reading always replaces any attributes held before with a newly built object.
            bUser.myChannelAttributes = new nChannelAttributes();
            bUser.myChannelAttributes.readExternal(ois);
        }
    }
}
