package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;

import java.io.IOException;
import java.util.Vector;

/**
 * Get a list of the current adapters
 * @see com.zalvavio.nirvana.nAdmin.nDriverStatus
 * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin
 */

public class nGetAdapters extends nSynchronousAdmin
{
    private Vector myData;

    /**
     * Get a list of the current adapters
     */
    public nGetAdapters()
    {
        // Event id 82. The list starts empty so writeExternal can send a zero count when no
        // adapters are set.
        super(82);
        myData = new Vector();
    }

    /**
     * Returns the result of the query
     * @return the result of the query
     */
    public Vector getAdapters()
    {
        return myData;
    }

    /**
     * @exclude
     */
    public void setAdapters(Vector input)
    {
        myData = input;
    }

    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     */
    public void readExternal(fEventInputStream input) throws IOException
    {
        // The base fields come first, then a count followed by that many nDriverStatus records.
        // Entries are appended to the current list rather than replacing it.
        super.readExternal(input);
    	int count = input.readInt();
    	for (int i=0;i<count;i++)
    	{
    	    nDriverStatus status = new nDriverStatus();
    	    status.readExternal(input);
    	    myData.addElement(status);
    	}
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     */    
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        // Every element must be an nDriverStatus, or the cast throws ClassCastException partway
        // through the write.
        super.writeExternal(output);
        output.writeInt(myData.size());
        for (int i=0;i<myData.size();i++)
        {
            nDriverStatus st = (nDriverStatus)myData.elementAt(i);
            st.writeExternal(output);
        }
    }

    /**
     * Get event name
     * @return the name of the event
     * @exclude
     */
    public String getEventName()
    {
        return "Get Adapters";
    }
}
