package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This class is used to start or stop adapters from a remote host
 */
public class nControlAdapters extends nSynchronousAdmin
{
    /**
     * Name of the target adapter. The default constructor leaves it null.
     */
    private String myName;
    private int myCommand;

    // These are the available commands which can be sent to the adapters
    public static final int STOP = 0;
    /**
     * Command codes carried in myCommand. The receiver interprets them; this class does not check
     * the range.
     */
    public static final int START = 1;
    public static final int PAUSE = 2;
    public static final int RESUME = 3;
    public static final int ERROR = 4;

    /**
     * Construct an empty event with no adapter name/command
     */
    public nControlAdapters()
    {
        super(81);
    }

    /**
     * Construct an event for starting/stopping an adapter
     * 
     * @param aName The name of the adapter to start/stop/pause/resume.
     * @param aCommand The command to send: START, STOP, PAUSE, RESUME, ERROR
     */
    public nControlAdapters(String aName, int aCommand)
    {
        super(81);
        this.myName = aName;
        this.myCommand = aCommand;
    }

    /**
     * Get the adapter name that the command is being sent to.
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Returns the command that has been sent to start/stop an adapter
     */
    public int getCommand()
    {
        return myCommand;
    }

    /**
     * Set the command to be sent to the adapter
     */
    public void setCommand(int aCommand)
    {
        this.myCommand = aCommand;
    }

    /**
     * Order is super fields, adapter name, then command. It must match writeExternal.
     */
    public void readExternal(fEventInputStream stream) throws IOException
    {
        super.readExternal(stream);
        myName = stream.readString();
        myCommand = stream.readInt();
    }

    public void writeExternal(fEventOutputStream stream) throws IOException
    {
        // The name is written before the command, so readExternal must read them in that order.
        super.writeExternal(stream);
        stream.writeString(myName);
        stream.writeInt(myCommand);
    }

    public String getEventName()
    {
        return "Start/Stop Adapter";
    }
}
