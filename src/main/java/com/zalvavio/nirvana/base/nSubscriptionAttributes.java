/*
 * Holds a subscription's channel name, selector, event ID and named-subscriber name, and
 * serialises them through fExternalable. writeExternal and readExternal look up a protocol
 * strategy in a static table, indexed by nEventFactory.getVersionPosition of the stream factory's
 * version. Each strategy handles the channel name, selector and event ID in that order. The
 * Version8 format adds a trailing long, written as -1 and discarded on read. The named-subscriber
 * name is never serialised.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

public class nSubscriptionAttributes implements fExternalable
{
    private interface nSubscriptionAttributesSerialization extends fExternalableSerialization<nSubscriptionAttributes>
    {
    }
    /**
     * Holds one strategy per supported protocol version, indexed by the version's position rather
     * than its number.
     */
    private static nSubscriptionAttributesSerialization[] serialization = new nSubscriptionAttributesSerialization[nEventFactory.getSupportedVersionCount()];
    static
    {
        // Every i from 9 through 15 is at least 8, so each of these seven positions gets a
        // Version8Protocol.
        for (int i=9; i<=15; i++)
        {
            if (i < 8)
                serialization[nEventFactory.getVersionPosition(i)] = new Version6Protocol();
            else
                serialization[nEventFactory.getVersionPosition(i)] = new Version8Protocol();
        }
    }

    
    protected String myChannelName;
    protected String mySelector;
    protected long myEID;
    /**
     * Final and set only by the constructors, so readExternal leaves it as the constructor set it.
     */
    private final String myNamedSubscriber;

    public nSubscriptionAttributes()
    {
        super();
        myNamedSubscriber = "";
    }

    public nSubscriptionAttributes(String aChannelName, String aSelector, long anEID)
    {
        myEID = anEID;
        mySelector = aSelector;
        myChannelName = aChannelName;
        myNamedSubscriber = "";
    }
    public nSubscriptionAttributes(String aChannelName, String aSelector, long anEID, String name)
    {
        myEID = anEID;
        mySelector = aSelector;
        myChannelName = aChannelName;
        myNamedSubscriber = name;
    }

    public String getChannelName()
    {
        return myChannelName;
    }

    public String getSelector()
    {
        return mySelector;
    }

    public long getEID()
    {
        return myEID;
    }

    public String getNamedSubscriberName()
    {
        return myNamedSubscriber;
    }
    
    @Override
    public void writeExternal(fEventOutputStream anEventOutputStream) throws IOException
    {
        // The stream factory's version selects the strategy. For example, a factory reporting
        // version 9 uses the entry at getVersionPosition(9), which is a Version8Protocol.
        serialization[nEventFactory.getVersionPosition(anEventOutputStream.getFactory().getVersion())].writeExternal(anEventOutputStream,this);
    }

    @Override
    public void readExternal(fEventInputStream eventinputstream) throws IOException
    {
        serialization[nEventFactory.getVersionPosition(eventinputstream.getFactory().getVersion())].readExternal(eventinputstream,this);
    }
    
    private static class Version6Protocol implements nSubscriptionAttributesSerialization
    {
        @Override
        public void readExternal(fEventInputStream anEventInputStream, nSubscriptionAttributes target) throws IOException
        {
            try
            {
                // nConstants.validate checks the channel name. Any exception from reading or
                // validating it is rethrown as an IOException that carries only the original
                // message.
                target.myChannelName = nConstants.validate(anEventInputStream.readString());
            }
            catch (Exception e)
            {
                throw new IOException(e.getMessage());
            }
            // Read unvalidated, and in the same order that writeExternal writes them.
            target.mySelector = anEventInputStream.readString();
            target.myEID = anEventInputStream.readLong();
        }

        @Override
        public void writeExternal(fEventOutputStream anEventOutputStream, nSubscriptionAttributes target) throws IOException
        {
            anEventOutputStream.writeString(target.myChannelName);
            anEventOutputStream.writeString(target.mySelector);
            anEventOutputStream.writeLong(target.myEID);
        }
    }
    private static class Version8Protocol implements nSubscriptionAttributesSerialization
    {
    
        @Override
        public void readExternal(fEventInputStream anEventInputStream, nSubscriptionAttributes target) throws IOException
        {
            try
            {
                target.myChannelName = nConstants.validate(anEventInputStream.readString());
            }
            catch (Exception e)
            {
                throw new IOException(e.getMessage());
            }
            target.mySelector = anEventInputStream.readString();
            target.myEID = anEventInputStream.readLong();
            // Consumes the extra long that writeExternal writes, so the stream ends up past this
            // object; the value itself is discarded.
            anEventInputStream.readLong();
        }
        @Override
        public void writeExternal(fEventOutputStream anEventOutputStream, nSubscriptionAttributes target) throws IOException
        {
            anEventOutputStream.writeString(target.myChannelName);
            anEventOutputStream.writeString(target.mySelector);
            anEventOutputStream.writeLong(target.myEID);
            // Always written as -1 in this format, and the reader skips it, so it never affects
            // the decoded attributes.
            anEventOutputStream.writeLong(-1);
        }
    }
}
