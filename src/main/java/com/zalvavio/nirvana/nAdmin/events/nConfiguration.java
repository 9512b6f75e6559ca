package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * This class is used to get or update the Datamember configuration
 */
public class nConfiguration extends nSynchronousAdmin
{
    private Vector<fConfigObject> myConfigObjects;

    /**
     * Conversation Id
     */
    public nConfiguration(int aConversationID)
    {
        super(aConversationID);
    }

    /**
     * Creates a configuration event holding the specified configuration objects.
     * 
     * @param aConversationID the conversation ID
     * @param configObjects the configuration objects to send
     */
    public nConfiguration(int aConversationID, Vector<fConfigObject> configObjects)
    {
        super(aConversationID);
        this.myConfigObjects = configObjects;
    }

    /**
     * Returns the configuration holder for this event
     */
    public Vector getConfigObjects()
    {
        return myConfigObjects;
    }

    /**
     * Set the configuration holder for this event
     * 
     * @param configObjects the config to set
     */
    public void setConfigObjects(Vector<fConfigObject> configObjects)
    {
        this.myConfigObjects = configObjects;
    }

    public void readExternal(fEventInputStream aStream) throws IOException
    {
        super.readExternal(aStream);
        fConfigObject myConfig;
        int currentIndex = 0;
        // A count of zero or less leaves an empty vector, because the loop never runs.
        int eventCount = aStream.readInt();
        myConfigObjects = new Vector<fConfigObject>();
        while (currentIndex < eventCount)
        {
            myConfig = new fConfigObject();
            myConfig.readExternal(aStream);
            myConfigObjects.addElement(myConfig);
            currentIndex++;
        }
    }

    public void writeExternal(fEventOutputStream aStream) throws IOException
    {
        super.writeExternal(aStream);
        // A null list is sent as zero objects. As a side effect, the field is left holding a new
        // empty vector.
        if (myConfigObjects == null)
            myConfigObjects = new Vector<fConfigObject>();
        aStream.writeInt(myConfigObjects.size());
        for (int i = 0; i < myConfigObjects.size(); i++)
        {
            try
            {
                myConfigObjects.elementAt(i).writeExternal(aStream);
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
        }
    }

    public String getEventName()
    {
        return "Configuration";
    }
}
