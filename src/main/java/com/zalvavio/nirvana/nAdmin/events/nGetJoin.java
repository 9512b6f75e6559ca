package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nJoinInfo;

import java.io.IOException;
import java.util.Vector;

/**
 *  Find Join information
 * @see com.zalvavio.nirvana.nAdmin.nJoinInfo
 * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin
 */
public class nGetJoin extends nSynchronousAdmin
{
    private Vector myJoinInfo;

    /**
     * Constructor
     */
    public nGetJoin()
    {
        // Event id 28. Starts with an empty list so a fresh request writes a zero count.
        super(28);
        myJoinInfo = new Vector();
    }

    /**
     * Set the join information
     * @param data the join information
     * @exclude
     */
    public void setJoinInfo(Vector data)
    {
    	myJoinInfo = data;
    }

    /**
     * Returns the join information
     * @return the join information
     */
    public Vector getJoinInfo()
    {
    	return myJoinInfo;
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     */
    public void readExternal(fEventInputStream input) throws IOException
    {
        // Same layout as writeExternal: base fields, a count, then nJoinInfo records. Records are
        // appended to whatever the list already holds.
        super.readExternal(input);
    	int count = input.readInt();
    	nJoinInfo inf;
    	for (int i=0;i<count;i++)
    	{
    	    inf = new nJoinInfo();
    	    inf.readExternal(input);
    	    myJoinInfo.addElement(inf);
    	}
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     */    
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        // The list must hold only nJoinInfo objects, because each element is cast before it is
        // written.
        super.writeExternal(output);
        output.writeInt(myJoinInfo.size());
        for (int i=0;i<myJoinInfo.size();i++)
        {
            nJoinInfo inf = (nJoinInfo)myJoinInfo.elementAt(i);
            inf.writeExternal(output);
        }
    }

    /**
     * Get event name.  
     * @return the name of the event
     */        
    public String getEventName()
    {
        return "Join Info";
    }
}
