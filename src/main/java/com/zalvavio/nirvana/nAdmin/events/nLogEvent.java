package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This class logs a message to the users own log
 */
public class nLogEvent extends nEventAdmin
{
    /** the message to log */
    private String myMessage;
    /** true if its a log request false otherwise */
    private boolean request; 
    /**
     * Constructor
     */
    public nLogEvent()
    {
        // All three constructors share event id 77. Each one sets only one field, so the other
        // keeps its default.
        super(77);
    }

    /**
     * Constructor
     * @param v the message to log
     */
    public nLogEvent(String v)
    {
        super(77);
        this.myMessage = v;
    }
    
    /**
     * Constructor - used to ADD & DELETE log listeners
     * @param add the log type to add "true" or delete "false"
     */
    public nLogEvent(boolean add)
    {
        super(77);
        request = add;
    }

    /**
     * @exclude
     */
    public String getMessage()
    {
        return myMessage;
    }
    
    /**
     * @exclude
     */
    public boolean addListener()
    {
        return request;
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
     * @exclude
     */    
    public String getEventName()
    {
        return "Log Message";
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performRead(fEventInputStream)
     * @exclude
     */    
    public void performRead(fEventInputStream input) throws IOException
    {
        // Both fields are always on the wire whichever constructor was used. A message event
        // therefore sends request=false, and a listener event sends a null message.
        myMessage = input.readString();
        request = input.readBoolean();
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performWrite(fEventOutputStream)
     * @exclude
     */    
    public void performWrite(fEventOutputStream output) throws IOException
    {
        output.writeString(myMessage);
        output.writeBoolean(request);
    }
}
