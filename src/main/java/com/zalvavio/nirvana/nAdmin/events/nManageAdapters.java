package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Class for adding, modifying or deleting an adapter
 * @see com.zalvavio.foundation.drivers.configuration.fDriverConfig
 */

public class nManageAdapters extends nSynchronousAdmin
{
    /** Adapter command type add */
    public static final int ADD = 0;
    /** Adapter command type delete */
    public static final int DEL = 1;
    /** Adapter command type modify */
    public static final int MOD = 2;

    /** Storage for the driver configuration */
    private fDriverConfig myConfig;
    /** The command to execute */
    private int myCommand;
    /** The status of the adapters */
    private int myStatus;

    /**
     * Constructor
     */
    public nManageAdapters()
    {
        // Event id 80. The no-argument form leaves config null and command 0, which equals ADD.
        super(80);
    }
    
    /**
     * Constructor
     * @param c the adapters configuration
     * @param command the command to execute
     * @param status the adapters status
     */
    public nManageAdapters(fDriverConfig c, int command, int status)
    {
        super(80);
        myConfig = c;
        // Expected to be ADD, DEL or MOD. The value is not checked here.
        myCommand = command;
        myStatus = status;
    }

    /**
     * Returns the command to execute
     * @return the command to execute
     */
    public int getCommand()
    {
        return myCommand;
    }

    /**
     * Get the current adapters status
     * @return the current adapters status
     */
    public int getStatus()
    {
        return myStatus;
    }
    
    /**
     * Set the adapters current status
     * @param status the current adapters status
     */
    public void setStatus(int status)
    {
    	myStatus = status;
    }
    
    /**
     * Returns the adapters configuration
     * @return the adapters configuration
     */
    public fDriverConfig getConfig()
    {
        return myConfig;
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#readExternal(fEventInputStream)
     */
    public void readExternal(fEventInputStream input) throws IOException
    {
        super.readExternal(input);
        // Order is config, then command, then status, matching writeExternal. The config format
        // belongs entirely to fStreamHelper.
        myConfig = fStreamHelper.read(input);
        myCommand = input.readInt();
        myStatus = input.readInt();
    }
    
    /**
     * @see com.zalvavio.nirvana.nAdmin.events.nSynchronousAdmin#writeExternal(fEventOutputStream)
     */    
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        super.writeExternal(output);
        // fStreamHelper must be able to read back whatever config is written here.
        fStreamHelper.write(myConfig, output);
        output.writeInt(myCommand);
        output.writeInt(myStatus);
    }

    /**
     * Get event name
     * @return the event name
     */
    public String getEventName()
    {
        return "Add/Del/Mod Adapter";
    }
}
