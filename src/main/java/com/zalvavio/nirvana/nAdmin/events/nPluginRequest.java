package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.io.IOException;
import java.util.Vector;

/**
 * Class used to retrieve plugin configurations
 * @see com.zalvavio.nirvana.nAdmin.nPluginDetails
 */
public class nPluginRequest extends nSynchronousAdmin
{

    private Vector myConfigurations;

    /**
     * Constructor
     */
    public nPluginRequest()
    {
        // Event id 83. The empty default lets a plain request serialise a zero count.
        super(83);
        myConfigurations = new Vector();
    }

    /**
     * Constructor
     * @param input a predefined list of plugin configurations
     */
    public nPluginRequest(Vector input)
    {
        // The default Vector created by this() is replaced by the caller's list. A null input
        // would make writeExternal throw.
        this();
    	myConfigurations = input;
    }

    /**
     * Get the plugin configurations
     * @return the plugin configurations
     */
    public Vector getConfiguration()
    {
        return myConfigurations;
    }

    /**
     * Set the plugin configurations
     * @param input the plugin configurations
     */
    public void setConfiguration(Vector input)
    {
        myConfigurations = input;
    }

    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     */
    public void readExternal(fEventInputStream input) throws IOException
    {
        super.readExternal(input);
    	// Unlike the other list events, reading starts from a new Vector, so earlier contents are
    	// discarded instead of appended to.
    	myConfigurations = new Vector();
    	int count = input.readInt();
        for(int i=0;i<count;i++)
        {
        	nPluginDetails c = new nPluginDetails();
        	c.readExternal(input);
        	myConfigurations.addElement(c);
        }
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     * @exclude
     */    
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        super.writeExternal(output);
    	output.writeInt(myConfigurations.size());
        for (int i=0;i<myConfigurations.size();i++)
        {
        	// Elements must be nPluginDetails, or the cast throws ClassCastException.
        	nPluginDetails c =  (nPluginDetails)myConfigurations.elementAt(i);
        	c.writeExternal(output);
        }
    }

    /**
     * Get event name.
     * @return the event name
     * @exclude
     */
    public String getEventName()
    {
        return "Get Plugin Configuration";
    }
}
